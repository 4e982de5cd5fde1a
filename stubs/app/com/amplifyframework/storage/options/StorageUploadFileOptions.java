package com.amplifyframework.storage.options;

/**
 * Stand-in (stubs/, see README): upload options; the stand-in has only the default, public access.
 */
public final class StorageUploadFileOptions {
    private static final StorageUploadFileOptions DEFAULT = new StorageUploadFileOptions();

    private StorageUploadFileOptions() {
    }

    public static StorageUploadFileOptions defaultInstance() {
        return DEFAULT;
    }
}
