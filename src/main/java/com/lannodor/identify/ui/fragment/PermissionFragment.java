/*
 * The button checks the camera permission and opens LoginActivity at once if it is granted.
 * Otherwise it asks, and onRequestPermissionsResult opens login on a grant. A denial only shows
 * the rationale toast, leaving the button to be tapped again.
 */
package com.lannodor.identify.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lannodor.identify.R;
import com.lannodor.identify.ui.activity.LoginActivity;

/**
 * Asks for the camera, which the captures need, and then moves on to sign-in.
 */
public class PermissionFragment extends Fragment {

    /**
     * Identifies this request in onRequestPermissionsResult; a result with any other code goes to
     * the toast.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btnPermission).setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openLogin();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is empty when the request was interrupted, which also falls to the toast.
        // Only the first result is read, since only one permission is asked.
        if (requestCode == RC_HANDLE_CAMERA_PERM && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openLogin();
        } else {
            Toast.makeText(getActivity(), R.string.permission_camera_rationale, Toast.LENGTH_LONG).show();
        }
    }

    private void openLogin() {
        startActivity(new Intent(getActivity(), LoginActivity.class));
        // Finishing the host means back from login leaves the app instead of returning here.
        requireActivity().finish();
    }
}
