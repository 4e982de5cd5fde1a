/*
 * A candidate parsed by Gson from the backend's JSON, with English keys mapped to Spanish field
 * names. Serializable lets the screens pass it through an Intent or Bundle. All values stay
 * strings, counts included, and the capture screen adds its own values through the setters after
 * the document reading.
 */
package com.lannodor.identify.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A candidate as the backend lists it. id and attemptIr are not sent by the list; the capture
 * screen sets them from the document reading.
 */
public class CollaboratorResponse implements Serializable {

    /**
     * Gson fills each annotated field from the key named in its annotation, so renaming a field is
     * harmless but changing an annotation breaks parsing.
     */
    @SerializedName("code")
    private String code;
    @SerializedName("names")
    private String nombre;
    @SerializedName("paternalSurname")
    private String apellidoPaterno;
    @SerializedName("maternalSurname")
    private String apellidoMaterno;
    @SerializedName("nationalId")
    private String numeroDocumento;
    @SerializedName("dateEntry")
    private String fechaIngreso;
    @SerializedName("location")
    private String ubicacion;
    @SerializedName("organization")
    private String organizacion;
    @SerializedName("identityType")
    private String tipoIdentidad;
    @SerializedName("nationalType")
    private String tipoDocumento;
    @SerializedName("status")
    private String status;
    /**
     * attempt and maxAttempt are strings, so comparing them as text goes wrong, e.g. "10" sorts
     * before "2"; parse them to numbers first.
     */
    @SerializedName("attempt")
    private String attempt;
    @SerializedName("maxAttempt")
    private String maxAttempt;
    @SerializedName("dateOfBirth")
    private String dateOfBirth;
    /**
     * No annotation, but the default Gson from GsonConverterFactory.create() would still fill
     * these from the keys "id" and "attemptIr" if a response had them.
     */
    private String id;
    private String attemptIr;

    public String getCode() {
        return code;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellidoPaterno() {
        return apellidoPaterno;
    }

    public String getApellidoMaterno() {
        return apellidoMaterno;
    }

    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    public String getFechaIngreso() {
        return fechaIngreso;
    }

    public String getUbicacion() {
        return ubicacion;
    }

    public String getOrganizacion() {
        return organizacion;
    }

    public String getTipoIdentidad() {
        return tipoIdentidad;
    }

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public String getStatus() {
        return status;
    }

    public String getAttempt() {
        return attempt;
    }

    public void setAttempt(String attempt) {
        this.attempt = attempt;
    }

    public String getMaxAttempt() {
        return maxAttempt;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAttemptIr() {
        return attemptIr;
    }

    public void setAttemptIr(String attemptIr) {
        this.attemptIr = attemptIr;
    }
}
