package com.lannodor.identify.entity;

/**
 * A user's record as the backend keeps it; the password reset reads its e-mail.
 */
public class ColaboradorEntity {

    private String email;

    public String getEmail() {
        return email;
    }
}
