/*
 * Signs in with Amplify Auth, then fetches the session, then fetches the user attributes, each
 * step started from the previous step's callback. A single loading dialog stays up until a step
 * fails or HomeActivity opens. The ID token only goes into the editor, and fetchUserAttributes
 * commits it together with the attributes, so nothing reaches "IDENTIFY" unless every step
 * succeeds.
 */
package com.lannodor.identify.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lannodor.identify.R;
import com.lannodor.identify.ui.activity.auth.CreatePasswordActivity;
import com.lannodor.identify.ui.activity.auth.ResetPasswordActivity;
import com.lannodor.identify.utilitary.BaseActivity;
import com.lannodor.identify.utilitary.emun.AttributesUser;

/**
 * Signs the user in with the document number and password, stores the ID token and the user's
 * attributes in the "IDENTIFY" preferences and opens HomeActivity. A user who must first set a
 * password goes to CreatePasswordActivity.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextInputLayout tilUsername, tilPassword;
    private TextInputEditText tietUsername, tietPassword;
    /**
     * One editor for the whole sign-in: the puts from isInitSesion and fetchUserAttributes
     * accumulate in it until the single commit.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must match the one RetrofitBuild reads the token from.
        editor = getSharedPreferences("IDENTIFY", MODE_PRIVATE).edit();
        tilUsername = findViewById(R.id.tilUsername);
        tilPassword = findViewById(R.id.tilPassword);
        tietUsername = findViewById(R.id.tietUsername);
        tietPassword = findViewById(R.id.tietPassword);
        findViewById(R.id.btnIngresar).setOnClickListener(this);
        findViewById(R.id.btnOlvide).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_login;
    }

    /**
     * Checks trimmed text, so a field of only spaces counts as empty. On the first empty field it
     * sets the error there, focuses it and stops, so at most one new error shows per tap.
     */
    private boolean validarCampos() {
        if (tietUsername.getText().toString().trim().isEmpty()) {
            tilUsername.setError("Campo requerido");
            tietUsername.requestFocus();
            return false;
        }
        if (tietPassword.getText().toString().trim().isEmpty()) {
            tilPassword.setError("Campo requerido");
            tietPassword.requestFocus();
            return false;
        }
        return true;
    }

    private void loginApp(String username, String password) {
        // Shown before the call; each exit path below either hides it or hands it on to the next
        // step.
        showAlertDialog("Autenticando");
        Amplify.Auth.signIn(username, password,
                result -> {
                    // A complete sign-in goes straight on to the session fetch, with the dialog
                    // still showing.
                    if (result.isSignInComplete()) {
                        isInitSesion();
                    } else {
                        hideAlertDialog();
                        // Only the new-password step is handled, by sending the username to
                        // CreatePasswordActivity. Any other step ends here with the dialog hidden
                        // and no message.
                        if (result.getNextStep().getSignInStep().toString().equals("CONFIRM_SIGN_IN_WITH_NEW_PASSWORD")) {
                            startActivity(new Intent(this, CreatePasswordActivity.class).putExtra("username", username));
                        }
                    }
                },
                error -> {
                    hideAlertDialog();
                    // Any sign-in error, wrong credentials or not, shows this same message; the
                    // detail goes only to the log.
                    runOnUiThread(() -> Toast.makeText(this, "Usuario o contraseña incorrectos", Toast.LENGTH_SHORT).show());
                    Log.e("AuthQuickstart", error.toString());
                }
        );
    }

    private void isInitSesion() {
        Amplify.Auth.fetchAuthSession(
                result -> {
                    // The cast holds when Amplify Auth runs on the Cognito plugin.
                    AWSCognitoAuthSession cognitoAuthSession = (AWSCognitoAuthSession) result;
                    // On success the ID token from the user pool tokens is put in the editor,
                    // still uncommitted, and the attribute fetch follows.
                    switch (cognitoAuthSession.getIdentityId().getType()) {
                        case SUCCESS:
                            editor.putString("accessTokenLannodor", cognitoAuthSession.getUserPoolTokens().getValue().getIdToken());
                            fetchUserAttributes();
                            break;
                        case FAILURE:
                            // A failure hides the dialog and leaves the user on this screen, only
                            // logging the reason.
                            hideAlertDialog();
                            Log.i("AuthQuickStart", "IdentityId not present because: " + cognitoAuthSession.getIdentityId().getError().toString());
                            break;
                    }
                },
                error -> {
                    hideAlertDialog();
                    Log.e("AuthQuickStart", error.toString());
                }
        );
    }

    /**
     * Stores each attribute the app knows under its preference, then opens HomeActivity.
     */
    private void fetchUserAttributes() {
        Amplify.Auth.fetchUserAttributes(
                attributes -> {
                    for (AuthUserAttribute authUserAttribute : attributes) {
                        // Maps the pool's key, e.g. "custom:organizationCode", to its constant.
                        // Keys with no constant give null and are skipped.
                        AttributesUser attribute = AttributesUser.obtener(authUserAttribute.getKey().getKeyString());
                        if (attribute != null) {
                            editor.putString(attribute.getPreference(), authUserAttribute.getValue());
                        }
                    }
                    // commit writes synchronously, so the token and the attributes are stored
                    // before HomeActivity opens.
                    editor.commit();
                    hideAlertDialog();
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Finishing keeps this screen out of the way, so back from HomeActivity
                    // doesn't return to it.
                    finish();
                },
                error -> {
                    hideAlertDialog();
                    Log.e("AuthDemo", "Failed to fetch user attributes.", error);
                }
        );
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnIngresar) {
            if (validarCampos()) {
                // The username is trimmed but the password is sent exactly as typed.
                loginApp(tietUsername.getText().toString().trim(), tietPassword.getText().toString());
            }
        } else if (v.getId() == R.id.btnOlvide) {
            // The field may be empty, in which case the extra is an empty string.
            startActivity(new Intent(this, ResetPasswordActivity.class)
                    .putExtra("username", tietUsername.getText().toString().trim()));
        }
    }
}
