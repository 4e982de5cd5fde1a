/*
 * Lets the user change their account password through Amplify Auth. Once the view exists, it binds
 * the three input fields and the submit button and installs a toolbar with a tinted back arrow. A
 * button click runs the field checks and then the complexity checks on the new password. Only when
 * both pass are the current and new passwords sent to Amplify. The success or error callback posts
 * a result dialog to the main looper, and accepting a success dialog clears the fields and pops
 * the back stack.
 */
package com.lannodor.identify.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lannodor.identify.R;

import java.util.regex.Pattern;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {

    private TextInputLayout tilExistingPassword, tilPassword, tilPasswordRest;
    private TextInputEditText tietExistingPassword, tietPassword, tietPasswordRest;
    private Button btnCrear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onOptionsItemSelected receives the toolbar's home (up) item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        setToolbar(view);
    }

    /**
     * The fields assigned here stay null until onViewCreated runs, and validarCampos, onClick and
     * showModal all rely on them.
     */
    private void initView(View vista) {
        btnCrear = vista.findViewById(R.id.btnCrear);
        tilPassword = vista.findViewById(R.id.tilPassword);
        tilPasswordRest = vista.findViewById(R.id.tilPasswordRest);
        tietPassword = vista.findViewById(R.id.tietPassword);
        tietPasswordRest = vista.findViewById(R.id.tietPasswordRest);
        tietExistingPassword = vista.findViewById(R.id.tietExistingPassword);
        tilExistingPassword = vista.findViewById(R.id.tilExistingPassword);

        btnCrear.setOnClickListener(this);
    }

    /**
     * Runs the checks as a nested chain in a fixed order, all on trimmed text: current password
     * present and at least 8 characters, new password present, confirmation present, each of those
     * two at least 8 characters, both equal, then validarPasssword. The first failing check sets
     * its message on that field's layout, moves focus and returns false, and later checks are
     * skipped. For example, a current password of "abc" shows the length error on the
     * existing-password field only.
     */
    private boolean validarCampos() {


        if (!tietExistingPassword.getText().toString().trim().isEmpty()) {
            if (tietExistingPassword.getText().toString().trim().length() >= 8) {
                if (!tietPassword.getText().toString().trim().isEmpty()) {
                    if (!tietPasswordRest.getText().toString().trim().isEmpty()) {
                        if (tietPassword.getText().toString().trim().length() >= 8) {
                            if (tietPasswordRest.getText().toString().trim().length() >= 8) {
                                if (tietPassword.getText().toString().trim().equals(tietPasswordRest.getText().toString().trim())) {
                                    // If validarPasssword fails, it has already shown its own
                                    // toast, so control falls through to return false without
                                    // setting any field error.
                                    if (validarPasssword()) {
                                        return true;
                                    }
                                } else {
                                    tilPasswordRest.setError("Contraseñas no coinciden");
                                    tilPasswordRest.requestFocus();
                                }
                            } else {
                                tilPasswordRest.setError("Debe contener al menos 8 caracteres");
                                tietPasswordRest.requestFocus();
                            }
                        } else {
                            tilPassword.setError("Debe contener al menos 8 caracteres");
                            tietPassword.requestFocus();
                        }
                    } else {
                        tilPasswordRest.setError("Campo requerido");
                        tilPasswordRest.requestFocus();
                    }
                } else {
                    tilPassword.setError("Campo requerido");
                    tietPassword.requestFocus();
                }
            } else {
                tilExistingPassword.setError("Debe contener al menos 8 caracteres");
                tietExistingPassword.requestFocus();
            }
        } else {
            tilExistingPassword.setError("Campo requerido");
            tietExistingPassword.requestFocus();
        }

        return false;

    }

    /**
     * Tests only the trimmed new-password field, which at this point equals the confirmation.
     * Checks run in order (length, uppercase, lowercase, digit, symbol), and the first failure
     * shows its toast and returns false. For example, "password1!" passes the length check and
     * stops at the uppercase toast. When called from validarCampos, the length rule is already
     * met.
     */
    private Boolean validarPasssword() {
        String password = tietPassword.getText().toString().trim();

        // Each pattern is wrapped in .* because matches() must cover the whole string, so each
        // test means "contains at least one". The classes are ASCII ranges, so a letter such as Ñ
        // counts as neither uppercase nor lowercase.
        Pattern mayuscula = Pattern.compile(".*[A-Z].*");
        Pattern minuscula = Pattern.compile(".*[a-z].*");
        Pattern numero = Pattern.compile(".*[0-9].*");
        // At least one of the accepted symbols
        Pattern caracteres = Pattern.compile(".*[\\[\\]{}%=+@':;_#$&/<>^~|()?¿!¡\\\\\\-`.,\\\"*].*");

        if (password.length() < 8) {
            Toast.makeText(getActivity(), "La contraseña debe contener mayor a 8 caracteres",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!mayuscula.matcher(password).matches()) {
            Toast.makeText(getActivity(), "Debe contener al menos una letra mayúscula",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!minuscula.matcher(password).matches()) {
            Toast.makeText(getActivity(), "Debe contener  al menos una letra minúscula",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!numero.matcher(password).matches()) {
            Toast.makeText(getActivity(), "Debe contener al menos un número",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // The symbol class has to match every character listed in the toast. Any other character,
        // such as a space or a non-ASCII letter, does not satisfy this rule.
        if (!caracteres.matcher(password).matches()) {
            Toast.makeText(getActivity(),
                    "Debe contener al menos un símbolo: = + - ^ $ * . [ ] { } ( ) ? \" ! @ # % & / \\ , > < ' : ; | _ ~ `",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCrear) {
            if (validarCampos()) {
                // Passes the confirmation field as the new password; validarCampos has already
                // ensured it equals the new-password field.
                changePassword(tietExistingPassword.getText().toString().trim(), tietPasswordRest.getText().toString().trim());
            }
        }
    }


    /**
     * The call returns at once, and exactly one of the two callbacks reports the outcome later.
     * Every failure, whatever its cause, shows the same wrong-current-password message, and only
     * the log records the actual exception.
     */
    private void changePassword(String passwordCurrently, String newPassword) {
        // Amplify callbacks run off the main thread, so the dialog is posted to it
        Amplify.Auth.updatePassword(
                passwordCurrently,
                newPassword,
                () -> {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showModal(true, "¡ Su contraseña fue cambiada con exito !");
                        }
                    });
                    Log.i("AuthQuickstart", "Updated password successfully");
                },
                e -> {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showModal(false, "Contraseña actual ingresada es incorrecta");
                        }
                    });
                    Log.e("AuthQuickstart", e.toString());
                }
        );
    }


    /**
     * When estado is true, the dialog shows the check icon and Aceptar clears all three fields and
     * leaves the screen. When it is false, the dialog shows the error icon and Aceptar only closes
     * it, so the user can correct the input and retry. Nothing is shown once the user has left
     * the screen.
     */
    final void showModal(Boolean estado, String message) {
        if (!isAdded()) {
            return;
        }
        // The view is inflated with no parent because the AlertDialog, not the fragment's layout,
        // becomes its container.
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_change_password, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With cancel disabled, the back button and outside taps do not close the dialog, so
        // Aceptar is the only way out. On success, that guarantees the clear-and-leave branch
        // runs.
        builder.setCancelable(false);

        builder.setView(dialogLayout);
        ImageView image = dialogLayout.findViewById(R.id.image);
        TextView mensaje = dialogLayout.findViewById(R.id.txtMessage);
        Button btnAceptar = dialogLayout.findViewById(R.id.btnAceptar);
        mensaje.setText(message);

        if (estado) {
            image.setBackgroundResource(R.drawable.ic_check);
        } else {
            image.setBackgroundResource(R.drawable.ic_error);
        }

        AlertDialog dialog = builder.create();
        dialog.show();

        // The listener captures both estado and the created dialog. Setting it after show() still
        // works because the button belongs to the inflated layout that the dialog already
        // displays.
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (estado) {
                    dialog.dismiss();
                    tietPassword.setText("");
                    tietExistingPassword.setText("");
                    tietPasswordRest.setText("");
                    // Leaving the screen here relies on this fragment having been added to the
                    // back stack; otherwise the pop has nothing to remove.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow installed in setToolbar arrives as android.R.id.home and is handled by
        // popping the back stack. Other items pass straight to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The title is blanked before the toolbar becomes the activity's support action bar, so only
     * the back arrow shows.
     */
    private void setToolbar(View root) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // getSupportActionBar may return null, so the up-arrow setup is skipped in that case.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The drawable is wrapped with DrawableCompat so that setTint applies on older API
            // levels as well.
            Drawable upArrow = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_atras, null));
            DrawableCompat.setTint(upArrow, getResources().getColor(R.color.colorNegro));
            actionBar.setHomeAsUpIndicator(upArrow);
        }
    }

}
