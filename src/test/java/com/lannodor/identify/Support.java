package com.lannodor.identify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amplifyframework.auth.AuthCategory;
import com.amplifyframework.core.Amplify;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.ui.activity.LoginActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.IdentifyBackend;

/**
 * Starts the stand-ins afresh for a test, and drives the app the way a user does.
 */
final class Support {

    private static IdentifyBackend backend;

    private Support() {
    }

    /** A new backend stand-in, with the app pointed at it, and a new sign-in stand-in. */
    static IdentifyBackend standIns() throws Exception {
        return standIns(60_000);
    }

    static IdentifyBackend standIns(long executionTimeoutMillis) throws Exception {
        if (backend != null) {
            backend.close();
        }
        deleteAll(new File("target/stubs"));
        backend = new IdentifyBackend(new File("stubs/data"), new File("target/stubs/bucket"), executionTimeoutMillis);
        System.setProperty("identify.api.url", backend.url());
        System.setProperty("identify.api.key", "identify-test-key");
        Amplify.Auth = new AuthCategory();
        return backend;
    }

    private static void deleteAll(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            deleteAll(inside[i]);
        }
        file.delete();
    }

    /** Runs the main looper until the condition holds; requests answer on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in 20 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Fills in and sends the login screen. */
    static LoginActivity login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        type(root, R.id.tietUsername, username);
        type(root, R.id.tietPassword, password);
        root.findViewById(R.id.btnIngresar).performClick();
        return login;
    }

    /** Signs in and returns the HomeActivity the login screen opens. */
    static HomeActivity signIn(String username, String password) throws InterruptedException {
        return Robolectric.buildActivity(HomeActivity.class, started(login(username, password))).setup().get();
    }

    /** Waits until the activity starts another one, and returns the intent it started. */
    static Intent started(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
