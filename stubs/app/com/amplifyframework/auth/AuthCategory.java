/*
 * Answers from users held in memory with their passwords in plain text, and keeps one session, one
 * sign-in awaiting a new password and one pending reset for the whole process, where Cognito
 * checks credentials on its own servers and keeps a reset code for each user.
 */
package com.amplifyframework.auth;

import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.core.Amplify.Action;
import com.amplifyframework.core.Amplify.Consumer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Amplify Auth and its Cognito user pool (stubs/, see README). Users, passwords,
 * statuses and attributes come from stubs/data/users.json (another folder with
 * -Didentify.stubs.data); changes stay in memory. A reset code is "e-mailed" as the file
 * &lt;email&gt;.txt in target/stubs/outbox (another root with -Didentify.stubs.runtime).
 * Callbacks run on a worker thread, as the library's do, after the call has returned.
 */
public class AuthCategory {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "amplify-auth");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, JsonObject> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private JsonObject signedIn, waitingNewPassword, waitingReset;
    private String idToken, resetCode;

    public AuthCategory() {
        File file = new File(System.getProperty("identify.stubs.data", "stubs/data"), "users.json");
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            for (JsonElement user : JsonParser.parseReader(reader).getAsJsonArray()) {
                users.put(text(user.getAsJsonObject(), "username"), user.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Users of the sign-in stand-in: " + file, e);
        }
    }

    public void signIn(String username, String password, Consumer<SignInResult> onSuccess,
                       Consumer<AuthException> onError) {
        WORKER.execute(() -> {
            JsonObject user = users.get(username);
            // A DISABLED user gets the same wrong-password error as a bad password here, whereas
            // Cognito answers a disabled user with "User is disabled."
            if (user == null || !password.equals(text(user, "password")) || "DISABLED".equals(text(user, "status"))) {
                onError.accept(new AuthException("Incorrect username or password."));
            } else if ("FORCE_CHANGE_PASSWORD".equals(text(user, "status"))) {
                waitingNewPassword = user;
                onSuccess.accept(new SignInResult(SignInStep.CONFIRM_SIGN_IN_WITH_NEW_PASSWORD));
            } else {
                startSession(user);
                onSuccess.accept(new SignInResult(SignInStep.DONE));
            }
        });
    }

    public void confirmSignIn(String newPassword, Consumer<SignInResult> onSuccess,
                              Consumer<AuthException> onError) {
        WORKER.execute(() -> {
            if (waitingNewPassword == null) {
                onError.accept(new AuthException("No sign-in is waiting for a new password."));
                return;
            }
            setPassword(waitingNewPassword, newPassword);
            startSession(waitingNewPassword);
            waitingNewPassword = null;
            onSuccess.accept(new SignInResult(SignInStep.DONE));
        });
    }

    public void signOut(Action onSuccess, Consumer<AuthException> onError) {
        WORKER.execute(() -> {
            signedIn = null;
            idToken = null;
            onSuccess.call();
        });
    }

    public void fetchAuthSession(Consumer<AWSCognitoAuthSession> onSuccess, Consumer<AuthException> onError) {
        WORKER.execute(() -> {
            onSuccess.accept(new AWSCognitoAuthSession(signedIn == null ? null : text(signedIn, "username"), idToken));
        });
    }

    public void fetchUserAttributes(Consumer<List<AuthUserAttribute>> onSuccess, Consumer<AuthException> onError) {
        WORKER.execute(() -> {
            if (signedIn == null) {
                onError.accept(new AuthException("No user is signed in."));
                return;
            }
            List<AuthUserAttribute> attributes = new ArrayList<>();
            for (Map.Entry<String, JsonElement> attribute : signedIn.getAsJsonObject("attributes").entrySet()) {
                attributes.add(new AuthUserAttribute(attribute.getKey(), attribute.getValue().getAsString()));
            }
            onSuccess.accept(attributes);
        });
    }

    /** Only a confirmed user can reset; the code goes to the user's e-mail (the outbox). */
    public void resetPassword(String username, Consumer<ResetPasswordResult> onSuccess,
                              Consumer<AuthException> onError) {
        WORKER.execute(() -> {
            JsonObject user = users.get(username);
            if (user == null || !"CONFIRMED".equals(text(user, "status"))) {
                onError.accept(new AuthException("User password cannot be reset in the current state."));
                return;
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            File outbox = new File(System.getProperty("identify.stubs.runtime", "target/stubs"), "outbox");
            try {
                Files.createDirectories(outbox.toPath());
                String email = text(user.getAsJsonObject("attributes"), "email");
                Files.write(new File(outbox, email + ".txt").toPath(), code.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                onError.accept(new AuthException("The code could not be sent: " + e.getMessage()));
                return;
            }
            // A new reset request, even for another user, replaces the previous user's pending
            // code, unlike Cognito, where each user's code stands on its own.
            waitingReset = user;
            resetCode = code;
            onSuccess.accept(new ResetPasswordResult(ResetPasswordStep.CONFIRM_RESET_PASSWORD_WITH_CODE));
        });
    }

    public void confirmResetPassword(String newPassword, String code, Action onSuccess,
                                     Consumer<AuthException> onError) {
        WORKER.execute(() -> {
            if (waitingReset == null || !code.equals(resetCode)) {
                onError.accept(new AuthException("Invalid verification code provided, please try again."));
                return;
            }
            setPassword(waitingReset, newPassword);
            waitingReset = null;
            resetCode = null;
            onSuccess.call();
        });
    }

    public void updatePassword(String oldPassword, String newPassword, Action onSuccess,
                               Consumer<AuthException> onError) {
        WORKER.execute(() -> {
            if (signedIn == null || !oldPassword.equals(text(signedIn, "password"))) {
                onError.accept(new AuthException("Incorrect username or password."));
                return;
            }
            setPassword(signedIn, newPassword);
            onSuccess.call();
        });
    }

    private void startSession(JsonObject user) {
        signedIn = user;
        // The ID token is a random UUID, not the signed JWT a Cognito user pool issues, so it
        // carries no claims that could be decoded.
        idToken = UUID.randomUUID().toString();
    }

    private static void setPassword(JsonObject user, String password) {
        user.addProperty("password", password);
        user.addProperty("status", "CONFIRMED");
    }

    private static String text(JsonObject object, String name) {
        return object.get(name).getAsString();
    }

    public static class AuthException extends Exception {
        public AuthException(String message) {
            super(message);
        }
    }

    public enum SignInStep { CONFIRM_SIGN_IN_WITH_NEW_PASSWORD, DONE }

    public enum ResetPasswordStep { CONFIRM_RESET_PASSWORD_WITH_CODE }

    public static final class SignInResult {
        private final NextSignInStep nextStep;

        SignInResult(SignInStep step) {
            nextStep = new NextSignInStep(step);
        }

        public boolean isSignInComplete() {
            return nextStep.step == SignInStep.DONE;
        }

        public NextSignInStep getNextStep() {
            return nextStep;
        }

        @Override
        public String toString() {
            return "SignInResult{" + nextStep + "}";
        }
    }

    public static final class NextSignInStep {
        private final SignInStep step;

        NextSignInStep(SignInStep step) {
            this.step = step;
        }

        public SignInStep getSignInStep() {
            return step;
        }

        @Override
        public String toString() {
            return "NextSignInStep{" + step + "}";
        }
    }

    public static final class ResetPasswordResult {
        private final NextResetPasswordStep nextStep;

        ResetPasswordResult(ResetPasswordStep step) {
            nextStep = new NextResetPasswordStep(step);
        }

        public NextResetPasswordStep getNextStep() {
            return nextStep;
        }
    }

    public static final class NextResetPasswordStep {
        private final ResetPasswordStep step;

        NextResetPasswordStep(ResetPasswordStep step) {
            this.step = step;
        }

        public ResetPasswordStep getResetPasswordStep() {
            return step;
        }
    }

    /** A value, or the reason there is none. */
    public static final class SessionResult<T> {
        public enum Type { SUCCESS, FAILURE }

        private final T value;
        private final AuthException error;

        private SessionResult(T value, AuthException error) {
            this.value = value;
            this.error = error;
        }

        public static <T> SessionResult<T> success(T value) {
            return new SessionResult<>(value, null);
        }

        public static <T> SessionResult<T> failure(AuthException error) {
            return new SessionResult<>(null, error);
        }

        public Type getType() {
            return error == null ? Type.SUCCESS : Type.FAILURE;
        }

        public T getValue() {
            return value;
        }

        public AuthException getError() {
            return error;
        }
    }
}
