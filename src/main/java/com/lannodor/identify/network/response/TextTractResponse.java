package com.lannodor.identify.network.response;

import com.lannodor.identify.entity.AnalysisObject;

/**
 * Response of APIService.textract: the data read from the ID card, or only message when the
 * reading was refused.
 */
public class TextTractResponse {

    private String message;
    private AnalysisObject analysisIR;
    private String id;
    private String attempt;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public AnalysisObject getAnalysisIR() {
        return analysisIR;
    }

    public String getId() {
        return id;
    }

    public String getAttempt() {
        return attempt;
    }
}
