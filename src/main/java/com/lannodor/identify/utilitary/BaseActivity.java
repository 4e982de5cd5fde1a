/*
 * Subclasses supply a layout id, and onCreate sets it so that their own onCreate can find views
 * right after calling super. showAlertDialog and hideAlertDialog bracket a long call with a
 * non-cancelable loading dialog.
 */
package com.lannodor.identify.utilitary;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lannodor.identify.R;

/**
 * Sets getLayoutResourceId() as the content view and shows the loading dialog the screens share.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private AlertDialog dialog;

    protected abstract int getLayoutResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
    }

    protected void showAlertDialog(String message) {
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back presses and outside taps can't close it; only hideAlertDialog does.
        builder.setCancelable(false);
        builder.setView(view);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        txtMessage.setText(message);
        // Each call builds a new dialog and keeps only that one, so hideAlertDialog closes the
        // most recent; pair each show with a hide.
        dialog = builder.create();
        dialog.show();
    }

    public void hideAlertDialog() {
        // Does nothing when no dialog was ever shown or the last one is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
