package com.amplifyframework.auth.cognito;

/**
 * Stand-in (stubs/, see README): the token AuthCategory issues at sign-in.
 */
public final class AWSCognitoUserPoolTokens {
    private final String idToken;

    public AWSCognitoUserPoolTokens(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
