/*
 * Runs the start flow and a sign-in as a README example, printing rather than asserting. show
 * prints the text of every visible non-empty TextView, depth-first, and draws the root view into a
 * PNG under target. The qualifiers fix a 360×640 dp screen at xhdpi, twice the baseline density,
 * so the pictures are 720×1280 pixels, and native graphics mode makes drawing produce real pixels.
 */
package com.lannodor.identify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.ui.activity.MainActivity;
import com.lannodor.identify.ui.adapter.UpdateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The start example (README): starts the app under Robolectric with the stand-ins, prints what
 * the first screen shows and saves it as target/start-screen.png, then signs in as a supervisor
 * and does the same for the candidate list (target/candidates.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        Support.standIns();
        // Publishes the same version the app shows, 3.2, so the update check answers NO_UPDATE and
        // no dialog covers the first screen.
        FirebaseRemoteConfig.publish(Map.of(UpdateHelper.KEY_UPDATE_ENABLE, "true", UpdateHelper.KEY_UPDATE_VERSION, "3.2"));

        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the update check and the first fragment settle before the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        show("First screen", start.getWindow().getDecorView(), "target/start-screen.png");

        start.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Camera permission is granted before the click, so the button moves on to the next
        // activity.
        shadowOf(start.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start.findViewById(R.id.btnPermission).performClick();
        // getShortClassName gives the class name relative to the package.
        System.out.println("Next: " + shadowOf(start).getNextStartedActivity().getComponent().getShortClassName());

        HomeActivity home = Support.signIn("44556677", "Identify#2024");
        RecyclerView list = home.findViewById(R.id.recyclerview);
        // The list fills only after its request answers, so the picture is taken once it has
        // items.
        Support.waitFor(() -> list.getAdapter().getItemCount() > 0);
        show("Candidate list", home.getWindow().getDecorView(), "target/candidates.png");
    }

    private static void show(String title, View root, String png) throws IOException {
        System.out.println("== " + title);
        print(root);
        // The bitmap takes the root's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, buttons and text fields included, is printed only when it has
        // text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Children are visited in index order, so the output follows the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
