/*
 * Shows the signed-in user's full name, organization name and app version, read from the
 * "IDENTIFY" shared preferences and the package info. The security entry opens
 * ChangePasswordFragment. The close entry asks for confirmation and then signs out through
 * Amplify. After a successful sign-out, all stored preferences are cleared, LoginActivity starts
 * and the current activity finishes.
 */
package com.lannodor.identify.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.amplifyframework.core.Amplify;
import com.lannodor.identify.R;
import com.lannodor.identify.ui.activity.LoginActivity;
import com.lannodor.identify.utilitary.UtilMetodos;

public class MenuFragment extends Fragment implements View.OnClickListener {

    private SharedPreferences sharedPreferences;
    private TextView txtFullName, txtOrganization, txtVersion;
    private LinearLayout lnlSeguridad, lnlClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        sharedPreferences = getActivity().getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE);

        txtFullName = view.findViewById(R.id.txtFullName);
        txtOrganization = view.findViewById(R.id.txtOrganization);
        txtVersion = view.findViewById(R.id.txtVersion);

        lnlSeguridad = view.findViewById(R.id.lnlSeguridad);
        lnlClose = view.findViewById(R.id.lnlClose);
        lnlSeguridad.setOnClickListener(this);
        lnlClose.setOnClickListener(this);

        loadDataUser();
    }

    private void loadDataUser() {
        String name = sharedPreferences.getString("name", "");
        String paternalSurname = sharedPreferences.getString("paternalSurname", "");
        String maternalSurname = sharedPreferences.getString("maternalSurname", "");
        // Uses the organizationName key, unlike CollaboratorFragment, which labels its screen from
        // the spinner or from locationName.
        String organizationName = sharedPreferences.getString("organizationName", "");

        txtFullName.setText(name + " " + paternalSurname + " " + maternalSurname);
        txtOrganization.setText(organizationName);

        try {
            // The label reads "Identify v" followed by the installed versionName. If the package
            // lookup throws NameNotFoundException, the label keeps its layout text.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            txtVersion.setText("Identify v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Preferences are cleared only in the success callback. If sign-out fails, only the error is
     * logged, and both the stored data and the screen stay as they were.
     */
    private void signOutApp() {
        Amplify.Auth.signOut(
                () -> {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    editor.apply();
                    Log.i("AuthQuickstart", "Signed out successfully");

                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                },
                error -> Log.e("AuthQuickstart", error.toString())
        );
    }

    private void showModalClose() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_close_app, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(view);

        Button btnCancel = view.findViewById(R.id.cancel_button);
        Button btnClose = view.findViewById(R.id.close_button);

        AlertDialog dialogSuccess = builder.create();
        dialogSuccess.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogSuccess.show();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSuccess.dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // signOutApp is asynchronous, so the dialog closes at once and navigation happens
                // later in the callback.
                signOutApp();
                dialogSuccess.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, because this fragment is the click listener for
        // both menu rows.
        switch (v.getId()) {
            case R.id.lnlSeguridad:
                UtilMetodos.setFragment(getActivity(), new ChangePasswordFragment(), null);
                break;
            case R.id.lnlClose:
                showModalClose();
                break;

        }
    }
}
