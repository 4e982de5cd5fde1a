/*
 * Tests signing in through LoginActivity and setting a password at the first sign-in through
 * CreatePasswordActivity. A normal sign-in opens HomeActivity and fills the IDENTIFY preferences,
 * while a user still on a temporary password is sent to CreatePasswordActivity with the username
 * as an extra. The validation test walks the rules in the order the screen checks them, each input
 * breaking only the next rule. Each outcome is confirmed by the activity started, the field error
 * or toast shown, or a later sign-in with the new password.
 */
package com.lannodor.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.ui.activity.LoginActivity;
import com.lannodor.identify.ui.activity.auth.CreatePasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, and the password a user sets at the first sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        // Fresh backend and cleared target/stubs per test, so a first-sign-in password set in one
        // test does not stop the next.
        Support.standIns();
    }

    @Test
    public void signInStoresTheTokenAndTheAttributesAndOpensHome() throws Exception {
        LoginActivity login = Support.login("44556677", "Identify#2024");
        assertEquals(HomeActivity.class.getName(), Support.started(login).getComponent().getClassName());

        SharedPreferences preferences = preferences();
        // The token is only checked for being non-empty; its value comes from the backend.
        assertFalse(preferences.getString("accessTokenLannodor", "").isEmpty());
        assertEquals("Lucia", preferences.getString("name", null));
        assertEquals("Torres", preferences.getString("maternalSurname", null));
        assertEquals("supervisor,reclutador", preferences.getString("profile", null));
        assertEquals("Lima Centro", preferences.getString("locationName", null));
        assertEquals("+51911111111", preferences.getString("phone_number", null));
        // The preferences hold 16 entries in all, so the count minus one is 15.
        assertEquals(15, preferences.getAll().size() - 1);
    }

    @Test
    public void signInRefusesAWrongPasswordAndMarksAnEmptyField() throws Exception {
        LoginActivity login = Support.login("44556677", "Identify#2025");
        // The refusal arrives on another thread as a toast, so it is awaited before checking that
        // nothing was started.
        Support.waitFor(() -> "Usuario o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        // An empty username is marked on the field at once, with no request to wait for.
        login = Support.login("", "Identify#2024");
        assertEquals("Campo requerido", ((TextInputLayout) login.findViewById(R.id.tilUsername)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void firstSignInSetsThePasswordAndOpensHome() throws Exception {
        // A temporary password leads to CreatePasswordActivity instead of Home, and the intent
        // carries the username.
        Intent next = Support.started(Support.login("11223344", "Temporal#01"));
        assertEquals(CreatePasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("11223344", next.getStringExtra("username"));

        // Built from that intent, so the screen knows which user to set the password for.
        CreatePasswordActivity create = Robolectric.buildActivity(CreatePasswordActivity.class, next).setup().get();
        createPassword(create, "Nueva-2025", "Nueva-2025");
        assertEquals(HomeActivity.class.getName(), Support.started(create).getComponent().getClassName());
        // Setting the password also signs the user in, filling the preferences for that user.
        assertEquals("Rosa", preferences().getString("name", null));
        assertFalse(preferences().getString("accessTokenLannodor", "").isEmpty());

        assertEquals(HomeActivity.class.getName(),
                Support.started(Support.login("11223344", "Nueva-2025")).getComponent().getClassName());
    }

    /** The rules in the order the screen checks them; the first one broken is the one shown. */
    @Test
    public void firstPasswordFollowsTheRulesInOrder() throws Exception {
        Intent next = Support.started(Support.login("11223344", "Temporal#01"));
        CreatePasswordActivity create = Robolectric.buildActivity(CreatePasswordActivity.class, next).setup().get();
        TextInputLayout password = create.findViewById(R.id.tilPassword);
        TextInputLayout repeat = create.findViewById(R.id.tilPasswordRest);

        // Field checks come first: empty password, then empty repeat, then length, then mismatch,
        // each shown on its own field.
        createPassword(create, "", "Nueva#2025");
        assertEquals("Campo requerido", password.getError().toString());
        createPassword(create, "Nueva#2025", "");
        assertEquals("Campo requerido", repeat.getError().toString());
        // Five characters, below the minimum of eight.
        createPassword(create, "Nu#25", "Nueva#2025");
        assertEquals("No tiene 8 caracteres minimos", password.getError().toString());
        createPassword(create, "Nueva#2025", "Nueva#2026");
        assertEquals("Contraseñas no coinciden", repeat.getError().toString());
        // From here the rules report through toasts: uppercase, lowercase, digit, then symbol;
        // each input passes every earlier rule and breaks only this one.
        createPassword(create, "nueva#2025", "nueva#2025");
        assertEquals("Debe contener al menos una letra mayúscula", ShadowToast.getTextOfLatestToast());
        createPassword(create, "NUEVA#2025", "NUEVA#2025");
        assertEquals("Debe contener  al menos una letra minúscula", ShadowToast.getTextOfLatestToast());
        // Has upper and lower case letters and a symbol, but no digit.
        createPassword(create, "Nueva#dos", "Nueva#dos");
        assertEquals("Debe contener al menos un número", ShadowToast.getTextOfLatestToast());
        // Has upper and lower case letters and digits, but no symbol from the listed set.
        createPassword(create, "Nueva2025", "Nueva2025");
        assertEquals("Debe contener al menos un símbolo: = + - ^ $ * . [ ] { } ( ) ? \" ! @ # % & / \\ , > < ' : ; | _ ~ `",
                ShadowToast.getTextOfLatestToast());
        // No input passed every rule, so nothing was started.
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    private static void createPassword(CreatePasswordActivity create, String password, String repeat) {
        View root = create.getWindow().getDecorView();
        Support.type(root, R.id.tietPassword, password);
        Support.type(root, R.id.tietPasswordRest, repeat);
        root.findViewById(R.id.btnCrear).performClick();
    }

    private static SharedPreferences preferences() {
        // Reads the IDENTIFY file through the application, so it sees what any activity wrote.
        return RuntimeEnvironment.getApplication().getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE);
    }
}
