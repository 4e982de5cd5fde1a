/*
 * Adds ResetPasswordFragment to reset_container on first creation, built with the username
 * LoginActivity put in the intent.
 */
package com.lannodor.identify.ui.activity.auth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lannodor.identify.R;
import com.lannodor.identify.ui.fragment.auth.ResetPasswordFragment;

/**
 * Holds the password reset: ResetPasswordFragment, then ChangeRestPasswordFragment.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // Skipped on recreation, because the fragment manager restores the fragment and a second
        // add would stack a copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.reset_container, ResetPasswordFragment.newInstance(getIntent().getStringExtra("username")))
                    .commit();
        }
    }
}
