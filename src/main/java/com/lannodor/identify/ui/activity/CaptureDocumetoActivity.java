/*
 * Shows a back-camera preview and draws a graphic over each face the detector tracks; a button
 * then takes a picture and returns where it was stored. The camera source is built only once
 * camera permission is held, started in onResume, stopped in onPause and released in onDestroy. On
 * capture, the JPEG bytes are written to the app's internal files directory under a time-based
 * name. The path goes back to the caller as the pathImage extra with RESULT_OK, and the activity
 * finishes. Cancelling, or refusing the permission, finishes with no result set, which the caller
 * receives as RESULT_CANCELED.
 */
package com.lannodor.identify.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.material.snackbar.Snackbar;
import com.lannodor.identify.R;
import com.lannodor.identify.vision.camara.CameraSourcePreview;
import com.lannodor.identify.vision.camara.GraphicOverlay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureDocumetoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "FaceTracker";

    /**
     * Null until createCameraSource runs with permission held, and set back to null when starting
     * the preview fails; startCameraSource and onDestroy both check for null.
     */
    private CameraSource mCameraSource = null;

    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;

    /**
     * Request code handed to the Play services error dialog that startCameraSource shows.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Request code for the camera permission; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private Button btnCapturar, btnCancelar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_documeto);

        initView();

        mPreview = findViewById(R.id.facePreview);
        mPreview.setDrawingCacheEnabled(true);
        mGraphicOverlay = findViewById(R.id.faceOverlay);
        mGraphicOverlay.setDrawingCacheEnabled(true);
        // Without permission the source is built later, in onRequestPermissionsResult, once the
        // user grants it.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            requestCameraPermission();
        }
    }

    private void initView() {
        btnCapturar = findViewById(R.id.btnCapturar);
        btnCancelar = findViewById(R.id.btnCancelar);

        btnCapturar.setOnClickListener(this);
        btnCancelar.setOnClickListener(this);
    }

    /**
     * Needs mCameraSource to be built, which happens only after camera permission is held; the
     * callback runs later, once the camera delivers the JPEG.
     */
    private void capturarImagen() {
        // The null first argument means no shutter callback; only the JPEG callback is registered.
        mCameraSource.takePicture(null, new CameraSource.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data) {
                Log.e("FaceTracker", "onPictureTaken - jpeg");
                Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // Ajustar el tamaño de imagen
                Bitmap scaled = Bitmap.createScaledBitmap(mBitmap, 120, 120, false);
                // Must run before sendImagenBitmap, which reads captureFile. If the write fails,
                // captureFile is null and no result is set, so the user can capture again.
                capturePic(data, mBitmap);
                if (captureFile == null) {
                    return;
                }
                // Only the saved file's path reaches the caller; the scaled bitmap does not go
                // into the result.
                sendImagenBitmap(captureFile.getAbsolutePath(), scaled);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.PNG, 100, baos);
                baos.toByteArray();
                scaled.recycle();
            }
        });
    }

    /**
     * Set by capturePic to the file it wrote, or to null when writing failed; onPictureTaken
     * checks it right after that call.
     */
    File captureFile;

    /**
     * Writes the camera's JPEG bytes unchanged, not the decoded bitmap, to the app's internal
     * files directory, named from getPhotoTime. FileOutputStream truncates an existing file, so a
     * second capture within the same second replaces the first. try-with-resources closes the
     * stream even when write throws, and any IOException, from opening or writing, leaves
     * captureFile null.
     */
    private void capturePic(byte[] data, Bitmap bitmap) {
        Log.e("FaceTracker", "capturePic: entro a capturaPic");
        try {

            captureFile = new File(getApplicationContext().getFilesDir(), getPhotoTime() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(captureFile)) {
                fos.write(data);
                fos.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
            captureFile = null;
        }
    }

    /**
     * Puts the path in the pathImage extra, sets RESULT_OK and finishes, so the activity that
     * started this one gets the path.
     */
    private void sendImagenBitmap(String pathImagen, Bitmap bitmap) {
        Log.e("FaceTracker", "capturePic:" + pathImagen);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("pathImage", pathImagen);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @SuppressLint("SimpleDateFormat")
    private String getPhotoTime() {
        // One-second resolution on a 24-hour clock: only two captures in the same second share a
        // file name.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy_HHmmss");
        return sdf.format(new Date());
    }

    @SuppressLint("InlinedApi")
    private void createCameraSource() {
        Context context = getApplicationContext();
        FaceDetector detector = new FaceDetector.Builder(context).setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).build();
        detector.setProcessor(new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory()).build());
        // Only logs: the camera source is still built and the preview runs, but no faces are
        // reported while the detector isn't operational.
        if (!detector.isOperational()) {
            Log.w(TAG, "Face detector dependencies are not yet available.");
        }
        // Requests a 640x480 preview at 30 fps from the back camera with autofocus; CameraSource
        // uses the closest size and rate the device supports.
        mCameraSource = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(640, 480)
                .setAutoFocusEnabled(true)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(30.0f)
                .build();
    }

    /**
     * When no rationale is needed, asks at once. Otherwise it shows an indefinite snackbar, and
     * only its OK action makes the same request. Either way the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;
        View.OnClickListener listener = v -> ActivityCompat.requestPermissions(thisActivity, permissions,
                RC_HANDLE_CAMERA_PERM);
        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();

    }

    /**
     * The MultiProcessor calls create once for each newly seen face, and every tracker draws on
     * the same shared overlay.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }

    /**
     * Keeps one FaceGraphic for the whole time a face is tracked, showing and hiding it on the
     * overlay as the face comes and goes.
     */
    private class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;
        private FaceGraphic mFaceGraphic;

        GraphicFaceTracker(GraphicOverlay overlay) {
            mOverlay = overlay;
            mFaceGraphic = new FaceGraphic(overlay);
        }

        @Override
        public void onNewItem(int faceId, Face item) {
            mFaceGraphic.setId(faceId);
        }

        /**
         * Adding on every update puts the graphic back after onMissing removed it, then moves it
         * to the face's new position.
         */
        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            mOverlay.add(mFaceGraphic);
            mFaceGraphic.updateFace(face);
        }

        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            mOverlay.remove(mFaceGraphic);
        }

        @Override
        public void onDone() {
            mOverlay.remove(mFaceGraphic);
        }
    }

    /**
     * Shows Play services' error dialog when the services are unavailable, but still tries to
     * start the preview. If starting fails, the source is released and set to null, so later
     * resumes skip starting it and onDestroy skips releasing it again.
     */
    private void startCameraSource() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            return;
        }
        // An empty result, as from a cancelled request, counts as a denial and finishes the
        // activity with no result set.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            finish();
        }
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mPreview != null) {
            // Stopping first means every resume starts the source from a stopped preview.
            mPreview.stop();
        }
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // mPreview is assigned in onCreate, so it is not null here.
        mPreview.stop();
    }

    /**
     * Releases the camera source.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when the source was never built or was already released after a failed start.
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCapturar:
                capturarImagen();
                break;
            case R.id.btnCancelar:
                // Finishes without setResult, so the caller receives RESULT_CANCELED.
                finish();
                break;
        }

    }
}
