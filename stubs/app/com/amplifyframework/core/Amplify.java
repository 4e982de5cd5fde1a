package com.amplifyframework.core;

import com.amplifyframework.auth.AuthCategory;
import com.amplifyframework.storage.StorageCategory;

/**
 * Stand-in for the Amplify library (stubs/, see README): sign-in (Cognito) and file storage (S3)
 * can't be had here, so both categories are small local replacements that call back on the
 * caller's thread.
 */
public final class Amplify {
    public static AuthCategory Auth = new AuthCategory();
    public static StorageCategory Storage = new StorageCategory();

    private Amplify() {
    }

    public interface Action {
        void call();
    }

    public interface Consumer<T> {
        void accept(T value);
    }
}
