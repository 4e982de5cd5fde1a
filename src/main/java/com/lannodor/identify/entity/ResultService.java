/*
 * Pairs an integer result code with a message. updateColaborador fills it with the HTTP status and
 * the String body of a successful reply. Either field may be null when built with the empty
 * constructor.
 */
package com.lannodor.identify.entity;

public class ResultService {

    private Integer codeResult;
    private String message;

    public ResultService() {

    }

    public ResultService(Integer codeResult, String message) {
        this.codeResult = codeResult;
        this.message = message;
    }

    public Integer getCodeResult() {
        return codeResult;
    }

    public void setCodeResult(Integer codeResult) {
        this.codeResult = codeResult;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
