/*
 * Tests MainActivity's start flow and the update check against values published to
 * FirebaseRemoteConfig before each test runs. The flow goes from the start fragment to
 * PermissionFragment in start_container, then to LoginActivity once the camera permission is
 * granted. Whether the start screen shows the new-version dialog depends on the published enable
 * flag and on whether the published version differs from the app's own 3.2. UpdateHelper is also
 * called directly, with its answers collected in a list.
 */
package com.lannodor.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lannodor.identify.ui.activity.LoginActivity;
import com.lannodor.identify.ui.activity.MainActivity;
import com.lannodor.identify.ui.adapter.UpdateHelper;
import com.lannodor.identify.ui.fragment.PermissionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLeadsThroughThePermissionToSignIn() {
        // An empty configuration must not bring up the update dialog, as checked at the end.
        FirebaseRemoteConfig.publish(Map.of());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the fragment replace that btnNext queued.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.start_container) instanceof PermissionFragment);

        // Granting first lets the button go straight on to sign-in.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btnPermission).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startTellsOfAPublishedVersionOtherThanTheApps() {
        // Version 3.3 differs from the app's 3.2 with the check enabled, so the dialog must
        // appear.
        FirebaseRemoteConfig.publish(Map.of(UpdateHelper.KEY_UPDATE_ENABLE, "true", UpdateHelper.KEY_UPDATE_VERSION, "3.3"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog is shown only after the check completes on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from appcompat's alertTitle view inside the alert dialog.
        assertEquals("Nueva versión disponible", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    /** Equal versions, and a disabled check, answer NO_UPDATE. */
    @Test
    public void updateCheckAnswersNoUpdateForTheSameVersionOrWhenDisabled() {
        List<String> answers = new ArrayList<>();
        FirebaseRemoteConfig.publish(Map.of(UpdateHelper.KEY_UPDATE_ENABLE, "true", UpdateHelper.KEY_UPDATE_VERSION, "3.2"));
        // Activating makes the published values the ones getInstance serves to the check below.
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        UpdateHelper.with(RuntimeEnvironment.getApplication()).onUpdateCheck(answers::add).check();

        // The version differs here too, yet the disabled flag alone must give NO_UPDATE.
        FirebaseRemoteConfig.publish(Map.of(UpdateHelper.KEY_UPDATE_ENABLE, "false", UpdateHelper.KEY_UPDATE_VERSION, "1.0"));
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        UpdateHelper.with(RuntimeEnvironment.getApplication()).onUpdateCheck(answers::add).check();

        // Both checks appended to the same list, in the order they ran.
        assertEquals(List.of("NO_UPDATE", "NO_UPDATE"), answers);
    }
}
