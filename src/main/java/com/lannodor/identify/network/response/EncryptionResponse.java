package com.lannodor.identify.network.response;

/**
 * A response whose content comes encrypted in data; APIService.encryption decrypts it.
 */
public class EncryptionResponse {

    private String data;

    public String getData() {
        return data;
    }
}
