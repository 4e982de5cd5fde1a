/*
 * Shows CollaboratorFragment in home_container on first creation. The menu button replaces it with
 * MenuFragment through UtilMetodos.setFragment, which puts the list on the back stack so that back
 * returns to it.
 */
package com.lannodor.identify.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lannodor.identify.R;
import com.lannodor.identify.ui.fragment.CollaboratorFragment;
import com.lannodor.identify.ui.fragment.MenuFragment;
import com.lannodor.identify.utilitary.UtilMetodos;

/**
 * The signed-in user's screen: the candidate list, and the menu below it.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // On recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            UtilMetodos.setFragment(this, new CollaboratorFragment(), null);
        }
        findViewById(R.id.btnMenu).setOnClickListener(v -> UtilMetodos.setFragment(this, new MenuFragment(), null));
    }
}
