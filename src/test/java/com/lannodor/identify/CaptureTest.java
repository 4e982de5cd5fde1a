/*
 * Checks CaptureDocumetoActivity with the CameraDevice shadow providing the camera. A picture is
 * saved as a JPEG in the app's files directory and its path returned in the pathImage extra.
 * Cancel returns RESULT_CANCELED with no data, a denied camera permission is requested, and a
 * failed save leaves the activity open. startPreview fires the preview SurfaceView's callbacks by
 * hand, and shoot presses Capturar after it. takePicture is also used by IdentificationTest to
 * answer the capture requests of the identification screens.
 */
package com.lannodor.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lannodor.identify.ui.activity.CaptureDocumetoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import standin.CameraDevice;

/** The photo capture with the camera device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevice.class)
public class CaptureTest {

    @Test
    public void captureSavesTheJpegAndReturnsItsPath() {
        Intent result = takePicture(new Intent(RuntimeEnvironment.getApplication(), CaptureDocumetoActivity.class));
        File picture = new File(result.getStringExtra("pathImage"));
        // The picture must sit directly in getFilesDir, not in a subfolder.
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), picture.getParentFile());
        assertTrue(picture.getName().endsWith(".jpg") && picture.length() > 0);
    }

    @Test
    public void cancelFinishesWithoutAPicture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureDocumetoActivity capture = Robolectric.buildActivity(CaptureDocumetoActivity.class).setup().get();
        capture.findViewById(R.id.btnCancelar).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        // Cancelling sets no result intent at all.
        assertNull(shadowOf(capture).getResultIntent());
    }

    @Test
    public void captureAsksForTheCameraAndTakesThePictureOnceItIsAllowed() {
        addBackCamera();
        // Denying first makes the activity ask for the camera as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<CaptureDocumetoActivity> controller = Robolectric.buildActivity(CaptureDocumetoActivity.class).setup();
        CaptureDocumetoActivity capture = controller.get();
        String[] asked = shadowOf(capture).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is delivered by hand, and the pause and resume then rerun the
        // activity's resume path now that the camera is allowed.
        capture.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        assertNotNull(shoot(capture).getStringExtra("pathImage"));
    }

    @Test
    public void aPictureThatCannotBeSavedIsNotReturned() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Replacing the files directory with a plain file makes saving the picture into it fail.
        assertTrue(files.delete() && files.createNewFile());
        addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureDocumetoActivity capture = Robolectric.buildActivity(CaptureDocumetoActivity.class).setup().get();
        startPreview(capture);
        capture.findViewById(R.id.btnCapturar).performClick();
        // A failed save neither finishes the activity nor sets a result.
        assertFalse(capture.isFinishing());
        assertNull(shadowOf(capture).getResultIntent());
    }

    /**
     * Runs the capture activity the intent asks for on a device with a back camera: the preview's
     * surface comes up, Capturar is pressed, and the activity's result comes back.
     */
    static Intent takePicture(Intent request) {
        addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return shoot(Robolectric.buildActivity(CaptureDocumetoActivity.class, request).setup().get());
    }

    private static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera index 0 as facing back before the activity looks for a camera.
        ShadowCamera.addCameraInfo(0, back);
    }

    private static void startPreview(CaptureDocumetoActivity capture) {
        // Expects the preview SurfaceView to be the first child of facePreview.
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(R.id.facePreview)).getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder records the callbacks the activity registered; calling surfaceCreated on
        // each starts the preview as a real surface would.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static Intent shoot(CaptureDocumetoActivity capture) {
        startPreview(capture);
        capture.findViewById(R.id.btnCapturar).performClick();
        // The capture must finish the activity within the click, or these assertions fail.
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return shadowOf(capture).getResultIntent();
    }
}
