package com.lannodor.identify.utilitary;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lannodor.identify.R;

public class UtilMetodos {

    /**
     * Shows fragment in HomeActivity's container. Back returns to the screen it replaced.
     */
    public static void setFragment(FragmentActivity fragmentActivity, Fragment fragment, Bundle bundle) {
        replace(fragmentActivity, R.id.home_container, fragment, bundle);
    }

    /**
     * Shows fragment in the launcher's container.
     */
    public static void setFragmentStart(FragmentActivity fragmentActivity, Fragment fragment, Bundle bundle) {
        replace(fragmentActivity, R.id.start_container, fragment, bundle);
    }

    /**
     * A null bundle keeps the arguments set by newInstance. The first fragment of a container is
     * not put on the back stack, so back never leaves the container empty.
     */
    private static void replace(FragmentActivity fragmentActivity, int container, Fragment fragment, Bundle bundle) {
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(container, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (fragmentManager.findFragmentById(container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public static DisplayMetrics getDeviceMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * The app's folder for its media.
     */
    public static String getDirApp() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Identify";
    }
}
