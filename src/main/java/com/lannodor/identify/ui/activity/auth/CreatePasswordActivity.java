/*
 * Lets a user set a new password to finish a pending Amplify sign-in, then signs them in, saves
 * their session data and opens HomeActivity. A tap on btnCrear runs the field checks and then the
 * rule checks. Only if both pass does it start a chain of Amplify calls, each started from the
 * previous call's success callback: confirmSignIn, then signIn, then fetchAuthSession, then
 * fetchUserAttributes. The order is therefore fixed. The shared editor collects the ID token and
 * the attributes, and the commit at the end of the chain writes them together. A failure at any
 * step stops the chain, and the user stays on this screen.
 */
package com.lannodor.identify.ui.activity.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProvider;

import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lannodor.identify.R;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.utilitary.BaseActivity;
import com.lannodor.identify.utilitary.emun.AttributesUser;
import com.lannodor.identify.viewModel.ColaboradorViewModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pantalla para poder crear una contraseña cuando el usuario inicie sesion por primera vez.
 */
public class CreatePasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The layouts show the field error texts. The edit texts below hold the typed values.
     */
    private TextInputLayout tilPassword, tilPasswordRest;
    private TextInputEditText tietPassword, tietPasswordRest;
    private Button btnCrear;
    private ColaboradorViewModel viewModel;
    private SharedPreferences sharedPreferences;
    /**
     * Opened once in onCreate and reused across the async callbacks. Values put in isInitSesion
     * stay pending until fetchUserAttributes commits.
     */
    private SharedPreferences.Editor editor;
    /**
     * Taken from the launching intent's "username" extra and used for the second sign-in. It is
     * null if the extra is absent.
     */
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setToolbar and the view lookups below rely on the layout from getLayoutResourceId
        // already being in place after this call.
        super.onCreate(savedInstanceState);

        setToolbar();
        username = getIntent().getStringExtra("username");
        viewModel = new ViewModelProvider(this).get(ColaboradorViewModel.class);
        // This private preferences file receives the ID token and user attributes at the end of
        // the flow.
        sharedPreferences = getSharedPreferences("IDENTIFY", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        btnCrear = findViewById(R.id.btnCrear);
        tilPassword = findViewById(R.id.tilPassword);
        tilPasswordRest = findViewById(R.id.tilPasswordRest);
        tietPassword = findViewById(R.id.tietPassword);
        tietPasswordRest = findViewById(R.id.tietPasswordRest);
        btnCrear.setOnClickListener(this);
    }

    /**
     * Runs five checks in order and stops at the first failure: first field not empty, second not
     * empty, first at least 8 chars, second at least 8 chars, both equal. A failure sets an error
     * on the matching layout and moves focus there. All checks use trimmed text. Example: "abc" in
     * both fields fails the third check and shows "No tiene 8 caracteres minimos" on tilPassword.
     * Passing all five hands off to validarPasssword, which reports with toasts instead.
     */
    private boolean validarCampos() {

        if (!tietPassword.getText().toString().trim().isEmpty()) {
            if (!tietPasswordRest.getText().toString().trim().isEmpty()) {
                if (tietPassword.getText().toString().trim().length() >= 8) {
                    if (tietPasswordRest.getText().toString().trim().length() >= 8) {
                        // Compares trimmed values, so "Abcdef1! " and "Abcdef1!" count as equal.
                        if (tietPassword.getText().toString().trim().equals(tietPasswordRest.getText().toString().trim())) {
                            if (validarPasssword()) {
                                return true;
                            }

                        } else {
                            tilPasswordRest.setError("Contraseñas no coinciden");
                            tilPasswordRest.requestFocus();
                        }

                    } else {
                        tilPasswordRest.setError("No tiene 8 caracteres minimos");
                        tietPasswordRest.requestFocus();
                    }

                } else {
                    tilPassword.setError("No tiene 8 caracteres minimos");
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
        return false;
    }


    /**
     * Checks the trimmed first field for length, then an uppercase letter, a lowercase letter, a
     * digit and a symbol, in that order. The first missing class shows a toast and returns false.
     * Each pattern is wrapped in .* and matched against the whole string, so the class may appear
     * anywhere. Example: "Abcdefg1" passes the first four checks and fails the symbol check.
     * Called from validarCampos, the length branch cannot fire, because length was already checked
     * there.
     */
    private Boolean validarPasssword() {
        String password = tietPassword.getText().toString().trim();

        if (password.length() < 8) {
            Toast.makeText(this, "La contraseña debe contener mayor a 8 caracteres", Toast.LENGTH_SHORT).show();

            return false;
        } else {
            // The ranges are ASCII only, so accented letters such as "Ñ" satisfy neither the
            // uppercase nor the lowercase rule.
            Pattern patternMayus = Pattern.compile(".*[A-Z].*");
            Matcher Mayus = patternMayus.matcher(password);
            if (!Mayus.matches()) {
                Toast.makeText(this, "Debe contener al menos una letra mayúscula", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                Pattern patternMinus = Pattern.compile(".*[a-z].*");
                Matcher Minus = patternMinus.matcher(password);
                if (!Minus.matches()) {
                    Toast.makeText(this, "Debe contener  al menos una letra minúscula", Toast.LENGTH_SHORT).show();
                    return false;

                } else {
                    Pattern patternNumber = Pattern.compile(".*[0-9].*");
                    Matcher Number = patternNumber.matcher(password);
                    if (!Number.matches()) {
                        Toast.makeText(this, "Debe contener al menos un número", Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        Pattern patternSymbol = Pattern.compile(".*[\\[\\]{}%=\\+@':;_#$&/<>^~|()"
                                + "?\\u00BF!\\u00A1\\\\\\-`.,\\\"*].*");

                        Matcher Symbol = patternSymbol.matcher(password);
                        if (!Symbol.matches()) {
                            Toast.makeText(this, "Debe contener al menos un símbolo: = + - ^ $ * . [ ] { } ( ) ? \" ! @ # % & / \\ , > < ' : ; | _ ~ `", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Actualiza la contraseña del usuario cuando ingresa por primera vez.
     *
     * @param password nueva contraseña
     */
    private void updatePassword(String password) {

        // The dialog stays up through the whole chain. Each failure branch and the SUCCESS branch
        // of isInitSesion hide it.
        showAlertDialog("Actualizando contraseña");
        // Answers the pending sign-in step with the new password as the challenge response.
        Amplify.Auth.confirmSignIn(
                password,
                signInResult -> {
                    Log.i("AuthQuickstart", signInResult.getNextStep().toString());
                    // The step is compared by its name as a string. Any step other than "DONE"
                    // hides the dialog and only logs, so the user gets no message.
                    if (signInResult.getNextStep().getSignInStep().toString().equals("DONE")) {
                        // Signs in again with the intent's username and the new password so that a
                        // full session can be fetched afterwards.
                        loginApp(username,password);
                    } else {
                        hideAlertDialog();
                        Log.i("AuthQuickstart", signInResult.getNextStep().toString());
                    }
                },
                error -> {
                    hideAlertDialog();
                    Log.e("AuthQuickstart", error.toString());
                }
        );
    }


    /**
     * If isSignInComplete is false, the flow ends with only a log line. If it is true, the session
     * fetch follows.
     */
    private void loginApp(String username, String contrasenna) {
        Amplify.Auth.signIn(
                username,
                contrasenna,
                result -> {
                    Log.w("AuthQuickstart", "loginApp: is success login" + result.toString());
                    if (result.isSignInComplete()) {
                        Log.w("AuthQuickstart", "loginApp: is success login" + result.toString());
                        isInitSesion();
                    } else {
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
     * METODO
     * Se inicia sesion con la libreria de AWS -Cognito y se optiene el token de autenticación
     */
    private void isInitSesion() {
        Amplify.Auth.fetchAuthSession(
                result -> {
                    // The cast needs the Cognito plugin to supply the session. Any other session
                    // class throws ClassCastException here.
                    AWSCognitoAuthSession cognitoAuthSession = (AWSCognitoAuthSession) result;

                    // SUCCESS stages the user pool ID token under the key "accessTokenLannodor"
                    // and continues. FAILURE only logs the cause. Any other type falls through
                    // both cases and does nothing.
                    switch (cognitoAuthSession.getIdentityId().getType()) {
                        case SUCCESS:
                            hideAlertDialog();
                            //Se guarda del token de authorizacion de AWS-Cognito.
                            editor.putString("accessTokenLannodor", cognitoAuthSession.getUserPoolTokens().getValue().getIdToken());
                            // At this point the token is only staged in the editor. It reaches
                            // disk with the commit in fetchUserAttributes.
                            fetchUserAttributes();
                            break;
                        case FAILURE:
                            hideAlertDialog();
                            Log.i("AuthQuickStart", "IdentityId not present because: " + cognitoAuthSession.getIdentityId().getError().toString());
                            break;
                    }
                },
                error -> {
                    hideAlertDialog();
                    runOnUiThread(() -> Toast.makeText(this, "No se pudo iniciar sesión, intenta nuevamente", Toast.LENGTH_SHORT).show());
                    Log.e("AuthQuickStart", error.toString());
                }
        );
    }

    /**
     * Guarda los parametros del usuario autencticado. esto no afectar el AWS
     */
    private void fetchUserAttributes() {
        // Maps each attribute's key string through AttributesUser.obtener and stores the value
        // under the preference key chosen by the switch. A null result skips that attribute. A
        // repeated key overwrites the earlier value in the editor. The progress dialog was already
        // hidden in isInitSesion, so the error branch only shows a toast.
        Amplify.Auth.fetchUserAttributes(
                attributes -> {
                    for (AuthUserAttribute authUserAttribute : attributes) {
                        Log.e("TAG", "fetchUserAttributes: " + authUserAttribute.getKey() + authUserAttribute.getValue());
                        AttributesUser attribute = AttributesUser.obtener(
                                authUserAttribute.getKey().getKeyString());

                        if (attribute != null) {
                            switch (attribute) {
                                case NATIONAL_TYPE:
                                    editor.putString("nationalType", authUserAttribute.getValue());
                                    break;
                                case IDENTIFY_TYPE:
                                    editor.putString("identityType", authUserAttribute.getValue());
                                    break;
                                case IDENTITY_NUMBER:
                                    editor.putString("identityNumber", authUserAttribute.getValue());
                                    break;
                                case NAME:
                                    editor.putString("name", authUserAttribute.getValue());
                                    break;
                                case PATERNAL_SURNAME:
                                    editor.putString("paternalSurname", authUserAttribute.getValue());
                                    break;
                                case MATERNAL_SURNAME:
                                    editor.putString("maternalSurname", authUserAttribute.getValue());
                                    break;
                                case PROFILE:
                                    editor.putString("profile", authUserAttribute.getValue());
                                    break;
                                case ORGANIZATION:
                                    editor.putString("organization", authUserAttribute.getValue());
                                    break;
                                case ORGANIZATION_NAME:
                                    editor.putString("organizationName", authUserAttribute.getValue());
                                    break;
                                case ORGANIZATION_CODE:
                                    editor.putString("organizationCode", authUserAttribute.getValue());
                                    break;
                                case LOCATION_NAME:
                                    editor.putString("locationName", authUserAttribute.getValue());
                                    break;
                                case JOB_TITLE:
                                    editor.putString("jobTitle", authUserAttribute.getValue());
                                    break;
                                case EMAIL:
                                    editor.putString("email", authUserAttribute.getValue());
                                    break;
                                case EMAIL_VERIFIED:
                                    editor.putString("email_verified", authUserAttribute.getValue());
                                    break;
                                case PHONE_NUMBER:
                                    editor.putString("phone_number", authUserAttribute.getValue());
                                    break;
                            }
                        }
                    }
                    // commit() writes synchronously, so the token and attributes are stored before
                    // HomeActivity starts. If the attribute fetch fails, nothing staged in this
                    // flow is saved and a toast tells the user.
                    editor.commit();
                    // Runs after the synchronous commit, so HomeActivity can read the stored
                    // values as soon as it starts.
                    runAutenticateToken();


                },
                error -> {
                    runOnUiThread(() -> Toast.makeText(this, "No se pudo iniciar sesión, intenta nuevamente", Toast.LENGTH_SHORT).show());
                    Log.e("AuthDemo", "Failed to fetch user attributes.", error);
                }
        );
    }

    /**
     * Pasa a la pantalla principal una vez autenticado el usuario.
     */
    private void runAutenticateToken() {
        // CLEAR_TOP removes any activities above an existing HomeActivity in the task. finish()
        // removes this screen, so Back from HomeActivity does not return here.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_create_password;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on btnCrear is the only event handled here.
        if (id == R.id.btnCrear) {
            if (validarCampos()) {
                // Sends the confirmation field's untrimmed text, even though validation compared
                // trimmed values. " Abcdef1! " passes the checks and is sent with its spaces.
                updatePassword(tietPasswordRest.getText().toString());
            }

        }
    }

    /**
     * Metodo configuración para la toobar
     */
    private void setToolbar() {
        // Clears the title and shows a back arrow from ic_atras, tinted with colorNegro.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_atras, null));
            DrawableCompat.setTint(drawable, getResources().getColor(R.color.colorNegro));
            actionBar.setHomeAsUpIndicator(drawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up/Home closes the screen and returns to the previous activity. The call below still
            // passes the item to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
