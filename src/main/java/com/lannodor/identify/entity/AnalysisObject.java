/*
 * Holds the fields of TextTractResponse.analysisIR. It has no setters, so values come only from
 * Gson's reflective parsing, and Serializable lets it travel in an Intent or Bundle.
 */
package com.lannodor.identify.entity;

import java.io.Serializable;

/**
 * The personal data read from a candidate's ID card.
 */
public class AnalysisObject implements Serializable {

    private String names;
    private String paternalSurname;
    private String maternalSurname;
    private String nationalId;
    /**
     * Kept as the text the backend sent; nothing here parses it into a date.
     */
    private String dateOfBirth;

    public String getNames() {
        return names;
    }

    public String getPaternalSurname() {
        return paternalSurname;
    }

    public String getMaternalSurname() {
        return maternalSurname;
    }

    public String getNationalId() {
        return nationalId;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }
}
