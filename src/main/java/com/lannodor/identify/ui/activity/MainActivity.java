/*
 * Shows StartFragment in the launcher container on first creation, then fetches Remote Config and
 * runs UpdateHelper's check when the fetch completes, whether it succeeded or not. Passing the
 * activity to the listener ties it to the activity's lifecycle. The check reports through
 * onUpdateCheck.
 */
package com.lannodor.identify.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lannodor.identify.R;
import com.lannodor.identify.ui.adapter.UpdateHelper;
import com.lannodor.identify.ui.fragment.StartFragment;
import com.lannodor.identify.utilitary.UtilMetodos;

/**
 * The app's start: shows StartFragment and tells the user when a newer version is published.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Skipped on recreation: the fragment manager restores the fragment, and a second
        // setFragmentStart would replace it and push the old one onto the back stack.
        if (savedInstanceState == null) {
            UtilMetodos.setFragmentStart(this, new StartFragment(), null);
        }
        // UpdateHelper reads only activated values, so they are fetched and activated first.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(this,
                task -> UpdateHelper.with(this).onUpdateCheck(this::onUpdateCheck).check());
    }

    private void onUpdateCheck(String version) {
        // Only the string "UPDATE" opens the dialog, and any other value does nothing. Aceptar has
        // no listener, so it just closes the dialog.
        if (version.equals("UPDATE")) {
            new AlertDialog.Builder(this)
                    .setTitle("Nueva versión disponible")
                    .setMessage("Actualiza Identify para seguir usando la última versión.")
                    .setPositiveButton("Aceptar", null)
                    .show();
        }
    }
}
