package com.amplifyframework.storage;

import com.amplifyframework.core.Amplify.Consumer;
import com.amplifyframework.storage.options.StorageUploadFileOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Amplify Storage and its S3 bucket (stubs/, see README): an upload is copied to
 * target/stubs/bucket/public/&lt;key&gt; (another root with -Didentify.stubs.runtime), where the
 * backend stand-in reads it. Callbacks run on a worker thread, as the library's do, after the
 * call has returned.
 */
public class StorageCategory {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "amplify-storage");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Returns nothing and ignores the options, while the library returns a
     * StorageUploadFileOperation that can pause or cancel the transfer and applies the options'
     * access level.
     */
    public void uploadFile(String key, File local, StorageUploadFileOptions options,
                           Consumer<TransferProgress> onProgress, Consumer<UploadFileResult> onSuccess,
                           Consumer<StorageException> onError) {
        WORKER.execute(() -> {
            File target = new File(System.getProperty("identify.stubs.runtime", "target/stubs"), "bucket/public/" + key);
            long total = local.length();
            long sent = 0;
            byte[] buffer = new byte[8192];
            target.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(local); OutputStream out = new FileOutputStream(target)) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    sent += read;
                    onProgress.accept(new TransferProgress(sent, total));
                }
            } catch (IOException e) {
                onError.accept(new StorageException("Upload of " + key + " failed", e));
                return;
            }
            onSuccess.accept(new UploadFileResult(key));
        });
    }

    public static final class TransferProgress {
        private final long current, total;

        TransferProgress(long current, long total) {
            this.current = current;
            this.total = total;
        }

        public double getFractionCompleted() {
            return total == 0 ? 1 : (double) current / total;
        }
    }

    public static final class UploadFileResult {
        private final String key;

        UploadFileResult(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static class StorageException extends Exception {
        StorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
