package com.amplifyframework.auth.cognito;

import com.amplifyframework.auth.AuthCategory.AuthException;
import com.amplifyframework.auth.AuthCategory.SessionResult;

/**
 * Stand-in (stubs/, see README): the session AuthCategory.fetchAuthSession reports. Signed out,
 * both results are FAILURE.
 */
public final class AWSCognitoAuthSession {
    private final SessionResult<String> identityId;
    private final SessionResult<AWSCognitoUserPoolTokens> userPoolTokens;

    public AWSCognitoAuthSession(String username, String idToken) {
        AuthException signedOut = new AuthException("No user is signed in");
        // The username serves as the identity ID, where Cognito returns an identity-pool ID.
        identityId = username != null ? SessionResult.success(username) : SessionResult.failure(signedOut);
        userPoolTokens = idToken != null
                ? SessionResult.success(new AWSCognitoUserPoolTokens(idToken)) : SessionResult.failure(signedOut);
    }

    public SessionResult<String> getIdentityId() {
        return identityId;
    }

    public SessionResult<AWSCognitoUserPoolTokens> getUserPoolTokens() {
        return userPoolTokens;
    }
}
