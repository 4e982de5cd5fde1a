package com.lannodor.identify.network.response;

/**
 * Response of APIService.responseCompare: the state of a comparison and, once it has ended, its
 * output as a JSON string.
 */
public class CompareImagesResponse {

    private Message message;

    public Message getMessage() {
        return message;
    }

    public static class Message {
        private String status;
        private String output;

        public String getStatus() {
            return status;
        }

        public String getOutput() {
            return output;
        }
    }
}
