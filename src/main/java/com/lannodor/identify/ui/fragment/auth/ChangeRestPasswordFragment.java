/*
 * Completes a password reset: the user enters the emailed code and the new password twice, the
 * input is checked locally, and Amplify confirms the reset. On success the fragment signs in with
 * the username given to newInstance and the new password. It then fetches the auth session to
 * store the ID token, saves the user's attributes into the "IDENTIFY" shared preferences and opens
 * HomeActivity. Each Amplify step starts the next from its success callback, so the order is
 * fixed: confirm, sign in, session, attributes, commit, navigate. One loading-dialog field and one
 * preferences editor are shared across these callbacks.
 */
package com.lannodor.identify.ui.fragment.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lannodor.identify.R;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.utilitary.emun.AttributesUser;
import com.lannodor.identify.viewModel.ColaboradorViewModel;

import java.util.regex.Pattern;

public class ChangeRestPasswordFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys under which newInstance stores the username and email, and from which onCreate
     * reads them back.
     */
    private static final String USER_NAME = "username";
    private static final String USER_CORRREO = "correo";

    private TextInputLayout tilCode, tilNewPassword, tilConfirmPassword;

    private TextInputEditText tietCode, tietNewPassword, tietConfirmPassword;

    private Button btnSave;

    private ColaboradorViewModel viewModel;

    /**
     * Most recently shown loading dialog: showAlertDialog sets it and hideAlertDialog dismisses
     * it.
     */
    private AlertDialog dialog;

    /**
     * Set from the arguments in onCreate. username is used for sign-in, and correo only in the
     * message text. Without arguments both stay null.
     */
    private String username, correo;

    private TextView txtMessage;

    private SharedPreferences sharedPreferences;
    /**
     * One editor is shared by isInitSesion and fetchUserAttributes, so the token and the attribute
     * writes are all saved by the single commit in fetchUserAttributes.
     */
    private SharedPreferences.Editor editor;

    public ChangeRestPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments bundle, which the framework restores when it recreates the
     * fragment; constructor parameters would be lost.
     */
    public static ChangeRestPasswordFragment newInstance(String username, String correo) {
        ChangeRestPasswordFragment fragment = new ChangeRestPasswordFragment();
        Bundle args = new Bundle();
        args.putString(USER_NAME, username);
        args.putString(USER_CORRREO, correo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the toolbar's Up item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            username = getArguments().getString(USER_NAME);
            correo = getArguments().getString(USER_CORRREO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_rest_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        setToolbar(view);
    }

    private void initView(View view) {
        viewModel = new ViewModelProvider(this).get(ColaboradorViewModel.class);
        // Private preferences file "IDENTIFY". The keys written later include
        // "accessTokenLannodor", "email" and "name".
        sharedPreferences = getActivity().getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        txtMessage = view.findViewById(R.id.txtMessage);
        tilCode = view.findViewById(R.id.tilCode);
        tietCode = view.findViewById(R.id.tietCode);
        tilNewPassword = view.findViewById(R.id.tilNewPassword);
        tilConfirmPassword = view.findViewById(R.id.tilConfirmPassword);
        tietConfirmPassword = view.findViewById(R.id.tietConfirmPassword);
        tietNewPassword = view.findViewById(R.id.tietNewPassword);

        btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        // Shows the email received from newInstance, so the user knows where the code was sent.
        txtMessage.setText("Te hemos enviado un código de segridad al siguiente correo : " + correo);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. That failure sets the error text
     * on its own field and focuses it, so an empty code is reported before any password problem.
     * All values are trimmed first, so "  Abc1!xyz  " counts as 8 characters. Only when every
     * field check passes does validarPasssword apply the character-class rules.
     */
    private boolean validarCampos() {
        if (tietCode.getText().toString().trim().isEmpty()) {
            tilCode.setError("Campo requerido");
            tietCode.requestFocus();
            return false;
        }
        if (tietNewPassword.getText().toString().trim().isEmpty()) {
            tilNewPassword.setError("Campo requerido");
            tietNewPassword.requestFocus();
            return false;
        }
        if (tietConfirmPassword.getText().toString().trim().isEmpty()) {
            tilConfirmPassword.setError("Campo requerido");
            tietConfirmPassword.requestFocus();
            return false;
        }
        if (tietNewPassword.getText().toString().trim().length() < 8) {
            tilNewPassword.setError("No tiene 8 caracteres minimos");
            tietNewPassword.requestFocus();
            return false;
        }
        if (tietConfirmPassword.getText().toString().trim().length() < 8) {
            tilConfirmPassword.setError("No tiene 8 caracteres minimos");
            tietConfirmPassword.requestFocus();
            return false;
        }

        if (!tietNewPassword.getText().toString().trim().equals(tietConfirmPassword.getText().toString().trim())) {
            tilConfirmPassword.setError("Contraseñas no coinciden");
            tietConfirmPassword.requestFocus();
            return false;
        }

        if (!validarPasssword()) {
            return false;
        }

        return true;

    }

    /**
     * Checks the trimmed new password and shows a toast for the first rule it breaks. The rules
     * are: at least 8 characters, then an upper-case letter, a lower-case letter, a digit and one
     * of the listed symbols. Example: "abcdefg1" passes the length check but fails the upper-case
     * one, while "Abc1!xyz" passes all five.
     */
    private Boolean validarPasssword() {
        String password = tietNewPassword.getText().toString().trim();
        if (password.length() < 8) {
            Toast.makeText(getActivity(), "La contraseña debe contener mayor a 8 caracteres", Toast.LENGTH_SHORT).show();
            return false;
        }
        // matches() must cover the whole string, so the leading and trailing .* let the required
        // character appear anywhere.
        if (!Pattern.compile(".*[A-Z].*").matcher(password).matches()) {
            Toast.makeText(getActivity(), "Debe contener al menos una letra mayúscula", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!Pattern.compile(".*[a-z].*").matcher(password).matches()) {
            Toast.makeText(getActivity(), "Debe contener  al menos una letra minúscula", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!Pattern.compile(".*[0-9].*").matcher(password).matches()) {
            Toast.makeText(getActivity(), "Debe contener al menos un número", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The character class includes the symbols named in the toast, with regex metacharacters
        // such as [ ] \ and - escaped. At least one of them must appear.
        if (!Pattern.compile(".*[\\[\\]{}%=+@':;_#$&/<>^~|()?¿!¡\\\\\\-`.,\\\"*].*").matcher(password).matches()) {
            Toast.makeText(getActivity(), "Debe contener al menos un símbolo: = + - ^ $ * . [ ] { } ( ) ? \" ! @ # % & / \\ , > < ' : ; | _ ~ `", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only btnSave is registered with this listener. An invalid form makes no network call.
        switch (view.getId()) {
            case R.id.btnSave:
                if (validarCampos()) {
                    changePassword();
                }
                break;
        }
    }

    private void changePassword() {
        showAlertDialog("Validando código");
        Log.e("TAG", "changePassword: "+username );

        // The new password and code are sent trimmed. On error, the loading dialog closes, a
        // toast tells the user, and the user stays on this screen.
        Amplify.Auth.confirmResetPassword(
                tietNewPassword.getText().toString().trim(),
                tietCode.getText().toString().trim(),
                () -> {
                    hideAlertDialog();
                    Log.i("AuthQuickstart", "New password confirmed");
                    // The confirm callback does not return the password, so it is read again from
                    // the field, trimmed the same way, and paired with the username from the
                    // arguments. loginApp opens a dialog, so the call is posted to the UI thread.
                    requireActivity().runOnUiThread(() -> loginApp(username, tietNewPassword.getText().toString().trim()));
                },
                error -> {
                    hideAlertDialog();
                    requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Código incorrecto o contraseña no válida, intenta nuevamente", Toast.LENGTH_SHORT).show());
                    Log.e("AuthQuickstart", error.toString());
                }
        );
    }

    /**
     * Signs in with the new credentials. A complete sign-in keeps the "Autenticando" dialog open
     * and hands off to isInitSesion. An incomplete sign-in or an error closes the dialog and only
     * logs, leaving the user on this screen.
     */
    private void loginApp(String username, String password) {
        showAlertDialog("Autenticando");
        Amplify.Auth.signIn(username, password, result -> {
                    if (result.isSignInComplete())
                    {
                        Log.w("AuthQuickstart", "loginApp: is success login"+result.toString());
                        isInitSesion();
                    }else {
                        hideAlertDialog();
                        Log.w("AuthQuickstart", "loginApp: is error login");
                    }
                },
                error -> {
                    hideAlertDialog();
                    Log.e("AuthQuickstart", error.toString());
                }
        );
    }

    /**
     * The loading dialog opened in loginApp stays up until a SUCCESS or FAILURE identity result,
     * or the error callback. Other result types leave it as it is.
     */
    private void isInitSesion()
    {
        Amplify.Auth.fetchAuthSession(
                session -> {
                    // The cast relies on the Cognito auth plugin being the configured provider. It
                    // gives access to the identity ID result and the user-pool tokens.
                    AWSCognitoAuthSession cognitoAuthSession = (AWSCognitoAuthSession) session;
                    switch(cognitoAuthSession.getIdentityId().getType())
                    {
                        case SUCCESS:
                            hideAlertDialog();
                            // The ID token is stored under the key "accessTokenLannodor". It is
                            // not persisted until the commit in fetchUserAttributes, so if that
                            // fetch fails the token is never written.
                            editor.putString("accessTokenLannodor", cognitoAuthSession.getUserPoolTokens().getValue().getIdToken());
                            Log.e("accessTokenLannodor", "token stored");
                            // Attributes are fetched only on SUCCESS, so reaching HomeActivity
                            // also requires an identity ID to be present.
                            fetchUserAttributes();
                            break;
                        case FAILURE:
                            hideAlertDialog();
                            Log.i("AuthQuickStart", "IdentityId not present because: " + cognitoAuthSession.getIdentityId().getError().toString());
                            break;
                        default:
                            break;
                    }
                },
                error -> {
                    hideAlertDialog();
                    requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "No se pudo iniciar sesión, intenta nuevamente", Toast.LENGTH_SHORT).show());
                    Log.e("AuthQuickStart", error.toString());
                }
        );
    }

    /**
     * Maps each returned attribute to a preference key, then saves and navigates.
     * AttributesUser.obtener turns the attribute's key string into an enum value; a null result
     * means the key is not recognised, and that attribute is skipped. Recognised values are stored
     * as text under fixed names: for example, EMAIL is written under "email" and PHONE_NUMBER
     * under "phone_number".
     */
    private void fetchUserAttributes()
    {
        Amplify.Auth.fetchUserAttributes(
                attributes -> {
                    for(AuthUserAttribute attribute : attributes)
                    {
                        Log.e("TAG", "fetchUserAttributes: "+ attribute.getKey()+attribute.getValue());
                        AttributesUser key =  AttributesUser.obtener(attribute.getKey().getKeyString());
                        if(key != null)
                        {
                            switch (key)
                            {
                                case JOB_TITLE:
                                    editor.putString("jobTitle", attribute.getValue());
                                    break;
                                case EMAIL:
                                    editor.putString("email", attribute.getValue());
                                    break;
                                case PATERNAL_SURNAME:
                                    editor.putString("paternalSurname", attribute.getValue());
                                    break;
                                case MATERNAL_SURNAME:
                                    editor.putString("maternalSurname", attribute.getValue());
                                    break;
                                case NAME:
                                    editor.putString("name", attribute.getValue());
                                    break;
                                case PROFILE:
                                    editor.putString("profile", attribute.getValue());
                                    break;
				                case EMAIL_VERIFIED:
                                    editor.putString("email_verified", attribute.getValue());
                                    break;
                                case ORGANIZATION:
                                    editor.putString("organization", attribute.getValue());
                                    break;

                                case IDENTIFY_TYPE:
                                    editor.putString("identityType", attribute.getValue());
                                    break;
                                case IDENTITY_NUMBER:
                                    editor.putString("identityNumber", attribute.getValue());
                                    break;

                                case LOCATION_NAME:
                                    editor.putString("locationName", attribute.getValue());
                                    break;

                                case NATIONAL_TYPE:
                                    editor.putString("nationalType", attribute.getValue());
                                    break;

                                case ORGANIZATION_CODE:
                                    editor.putString("organizationCode", attribute.getValue());
                                    break;

                                case ORGANIZATION_NAME:
                                    editor.putString("organizationName", attribute.getValue());
                                    break;
                                case PHONE_NUMBER:
                                    editor.putString("phone_number", attribute.getValue());
                                    break;

                            }

                        }
                    }
                    // commit writes synchronously, so the token and the attributes are on disk
                    // before HomeActivity is started.
                    editor.commit();
                    runAutenticateToken();
                },
                error -> {
                    // On failure nothing is committed and no navigation happens. The user only
                    // sees a toast.
                    requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "No se pudo iniciar sesión, intenta nuevamente", Toast.LENGTH_SHORT).show());
                    Log.e("AuthDemo", "Failed to fetch user attributes.", error);
                });

    }

    /**
     * Opens HomeActivity. With FLAG_ACTIVITY_CLEAR_TOP, if a HomeActivity is already in the task,
     * the activities above it are closed and it is brought forward instead of a new one being
     * stacked.
     */
    private void runAutenticateToken()
    {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up pops the back stack, returning to the screen that added this fragment with
        // addToBackStack, such as the setFragment call in ResetPasswordFragment.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Installs the layout's toolbar as the action bar, with an empty title and a back arrow tinted
     * with R.color.colorNegro. The host must be an AppCompatActivity for the casts to succeed.
     */
    private void setToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            Drawable upArrow = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_atras, null);
            // The drawable is wrapped before tinting so DrawableCompat can tint it on older API
            // levels as well.
            Drawable wrappedDrawable = DrawableCompat.wrap(upArrow);
            DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.colorNegro));
            actionBar.setHomeAsUpIndicator(wrappedDrawable);
        }
    }

    /**
     * Builds a non-cancelable loading dialog showing message, so the user cannot dismiss it while
     * a request runs. The new dialog is stored in the dialog field that hideAlertDialog uses.
     */
    protected void showAlertDialog(String message) {
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setView(view);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        txtMessage.setText(message);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing when no dialog has been shown yet or it is already closed, so every callback
     * can call it unconditionally.
     */
    public void hideAlertDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
