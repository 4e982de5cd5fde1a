/*
 * Holds one JSON reply record that Gson fills using the serialized names below. Every field is a
 * String, so Gson's String adapter also accepts JSON numbers or booleans for values such as
 * similarity or attempt and stores their text.
 */
package com.lannodor.identify.entity;

import com.google.gson.annotations.SerializedName;

public class InvokeIRResponse {

    @SerializedName("dni")
    private String dni;
    @SerializedName("similarity")
    private String similarity;
    @SerializedName("analysis")
    private String analysis;
    @SerializedName("statusCode")
    private String statusCode;
    @SerializedName("statusMessage")
    private String statusMessage;
    @SerializedName("attempt")
    private String attempt;

    /**
     * Gson uses this no-argument constructor to build an instance, so any field missing from the
     * JSON stays null.
     */
    public InvokeIRResponse() {
    }

    public String getDni() {
        return dni;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public String getSimilarity() {
        return similarity;
    }

    public void setSimilarity(String similarity) {
        this.similarity = similarity;
    }

    public String getAnalysis() {
        return analysis;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getAttempt() {
        return attempt;
    }

    public void setAttempt(String attempt) {
        this.attempt = attempt;
    }
}
