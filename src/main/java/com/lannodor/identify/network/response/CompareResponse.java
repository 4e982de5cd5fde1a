/*
 * Holds the executionArn string that the start-execution endpoint returns, for reading back
 * through its getter.
 */
package com.lannodor.identify.network.response;

public class CompareResponse {

    private String executionArn;

    public String getExecutionArn() {
        return executionArn;
    }

    public void setExecutionArn(String executionArn) {
        this.executionArn = executionArn;
    }
}
