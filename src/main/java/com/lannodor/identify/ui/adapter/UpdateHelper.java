/*
 * Compares a Firebase Remote Config version string with the installed app's versionName after
 * stripping its letters. It reports "UPDATE" or "NO_UPDATE" through the listener. The builder
 * collects a context and a listener, and Builder.check builds and runs the check in one call.
 * check reads the values the shared Remote Config instance currently holds and does not fetch or
 * activate new ones.
 */
package com.lannodor.identify.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class UpdateHelper {
    /**
     * These are the Remote Config parameter names read by check. KEY_UPDATE_URL is not read in
     * this class.
     */
    public static String KEY_UPDATE_ENABLE = "isUpdate";
    public static String KEY_UPDATE_VERSION = "version";
    public static String KEY_UPDATE_URL = "url_app";

    private Context context;
    private OnUpdateCheckListener onUpdateCheckListener;

    public static Builder with(Context context){
        return new Builder(context);
    }

    public UpdateHelper(Context context,
                         OnUpdateCheckListener onUpdateCheckListener) {
        this.onUpdateCheckListener = onUpdateCheckListener;
        this.context = context;
    }

    public interface OnUpdateCheckListener {
        void onUpdateCheckListener(String version);
    }

    public void check () {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Log.e("KEY_UPDATE_ENABLE : ",""+mFirebaseRemoteConfig.getBoolean(KEY_UPDATE_ENABLE));
        Log.e("KEY_UPDATE_VERSION : ",""+mFirebaseRemoteConfig.getString(KEY_UPDATE_VERSION));
        // When the flag is false, the result is "NO_UPDATE" whatever the versions are.
        if (mFirebaseRemoteConfig.getBoolean(KEY_UPDATE_ENABLE)) {
            String currentVersion = mFirebaseRemoteConfig.getString(KEY_UPDATE_VERSION);
            String appVersion = getAppVersion(context);
             Log.e("appVersion : ","currentVersion"+currentVersion+" == appVersion "+appVersion);
            // Uses plain string equality, not version ordering, so any difference counts,
            // including an older remote version. Example: app "1.0.3-beta" is stripped to
            // "1.0.3-", which differs from config "1.0.3", so the result is "UPDATE".
            if (!TextUtils.equals(currentVersion,appVersion) && onUpdateCheckListener != null ) {
                onUpdateCheckListener.onUpdateCheckListener("UPDATE");
            }else{
                onUpdateCheckListener.onUpdateCheckListener("NO_UPDATE");
            }
        }else{
            onUpdateCheckListener.onUpdateCheckListener("NO_UPDATE");
        }


    }

    private String getAppVersion(Context context){
        String result = "";

        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
            // Removes only ASCII letters. Digits, dots and hyphens remain.
            result = result.replaceAll("[a-zA-Z]","");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static class Builder {
        private Context context;
        private OnUpdateCheckListener onUpdateCheckListener;

        public Builder(Context context) {
            this.context = context;
        }

        public UpdateHelper.Builder onUpdateCheck(OnUpdateCheckListener onUpdateCheckListener) {
            this.onUpdateCheckListener = onUpdateCheckListener;
            return this;
        }

        public UpdateHelper build() {
            return new UpdateHelper(context,onUpdateCheckListener);
        }

        /**
         * Returns the helper so the caller can run check again later without rebuilding it.
         */
        public UpdateHelper check() {
            UpdateHelper updateHelper = build();
            updateHelper.check();
            return updateHelper;
        }
    }
}
