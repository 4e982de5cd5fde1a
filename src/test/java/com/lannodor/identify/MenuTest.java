/*
 * Exercises the home screen's menu: the signed-in user's details, the two ways to sign out, and
 * the password change. Each test starts from a fresh backend and a HomeActivity reached by signing
 * in as one seeded user, then clicks and types through the views much as a user would. Results are
 * read from the fragment in R.id.home_container, the dialogs and toasts Robolectric recorded, the
 * IDENTIFY shared preferences, and a later sign-in with the new password. Requests answer on other
 * threads, so any step that needs an answer goes through Support.waitFor or Support.started, which
 * idle the main looper until their condition holds.
 */
package com.lannodor.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.ui.activity.LoginActivity;
import com.lannodor.identify.ui.fragment.ChangePasswordFragment;
import com.lannodor.identify.ui.fragment.CollaboratorFragment;
import com.lannodor.identify.ui.fragment.MenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu, sign-out and the password change. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The signed-in HomeActivity, rebuilt before every test by setUp; every helper reads its
     * fragment manager and views.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Must run first: it closes the previous backend, deletes target/stubs and points
        // identify.api.url at a new backend, so a password changed in one test does not carry into
        // the next.
        Support.standIns();
        // signIn waits for the login screen to start its next activity and builds HomeActivity
        // from that intent, so each test begins on the list with the IDENTIFY preferences filled.
        home = Support.signIn("44556677", "Identify#2024");
    }

    @Test
    public void menuShowsTheUserAndSignsOutAfterAsking() throws Exception {
        View root = openMenu();
        assertEquals("Lucia Ramos Torres", Support.text(root, R.id.txtFullName));
        assertEquals("Comercial Andina", Support.text(root, R.id.txtOrganization));
        assertEquals("Identify v3.2", Support.text(root, R.id.txtVersion));

        // lnlClose only asks; the confirmation is the latest dialog, and its close_button is what
        // signs out.
        root.findViewById(R.id.lnlClose).performClick();
        View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ask.findViewById(R.id.close_button).performClick();
        assertEquals(LoginActivity.class.getName(), Support.started(home).getComponent().getClassName());
        // The preferences are checked only once the activity is finishing.
        Support.waitFor(home::isFinishing);
        assertTrue(home.getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void theListsCloseButtonSignsOut() throws Exception {
        // Unlike the menu entry, no confirmation is clicked here; the button alone must lead to
        // LoginActivity.
        home.findViewById(R.id.btnClose).performClick();
        assertEquals(LoginActivity.class.getName(), Support.started(home).getComponent().getClassName());
        // A new sign-in with the same password still opens Home, so signing out leaves the account
        // usable.
        assertEquals(HomeActivity.class.getName(),
                Support.started(Support.login("44556677", "Identify#2024")).getComponent().getClassName());
    }

    @Test
    public void changePasswordNeedsTheCurrentPassword() throws Exception {
        View root = openChangePassword();
        changePassword(root, "Identify#2023", "Cambio-2025");
        // A wrong current password answers with a modal; its btnAceptar is pressed before
        // retyping, and the same root is reused because the screen stays open.
        modal("Contraseña actual ingresada es incorrecta").findViewById(R.id.btnAceptar).performClick();

        changePassword(root, "Identify#2024", "Cambio-2025");
        modal("¡ Su contraseña fue cambiada con exito !").findViewById(R.id.btnAceptar).performClick();
        // Runs the fragment transaction queued when the success modal is accepted, so the
        // container holds the menu again before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof MenuFragment);
        assertEquals(HomeActivity.class.getName(),
                Support.started(Support.login("44556677", "Cambio-2025")).getComponent().getClassName());
    }

    @Test
    public void aPasswordChangeThatAnswersAfterTheUserLeftShowsNothing() throws Exception {
        changePassword(openChangePassword(), "Identify#2024", "Cambio-2025");
        // Leaves the change-password screen before the request answers; the sign-in below then
        // waits until the change has reached the backend.
        home.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(HomeActivity.class.getName(),
                Support.started(Support.login("44556677", "Cambio-2025")).getComponent().getClassName());
        // Every dialog shown in the test is searched; those without txtMessage give null and are
        // skipped, so only a success message shown after leaving fails the check.
        assertTrue(ShadowDialog.getShownDialogs().stream().map(shown -> (TextView) shown.findViewById(R.id.txtMessage))
                .noneMatch(message -> message != null && message.getText().toString().contains("contraseña fue cambiada")));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof MenuFragment);
    }

    /** The current password is checked first, then the new one as at the first sign-in. */
    @Test
    public void changePasswordChecksTheFieldsInOrder() throws Exception {
        View root = openChangePassword();
        TextInputLayout existing = root.findViewById(R.id.tilExistingPassword);
        // An empty current password is rejected first, on the existing-password field.
        changePassword(root, "", "Cambio#2025");
        assertEquals("Campo requerido", existing.getError().toString());
        // Seven characters, one short of the minimum of eight, so the length rule fires on the
        // same field.
        changePassword(root, "Ident#1", "Cambio#2025");
        assertEquals("Debe contener al menos 8 caracteres", existing.getError().toString());
        // A repeat that differs puts the error on the repeat field, not the new one.
        changePassword(root, "Identify#2024", "Cambio#2025", "Cambio#2026");
        assertEquals("Contraseñas no coinciden", ((TextInputLayout) root.findViewById(R.id.tilPasswordRest)).getError().toString());
        // The uppercase rule reports through a toast rather than a field error.
        changePassword(root, "Identify#2024", "cambio#2025");
        assertEquals("Debe contener al menos una letra mayúscula", ShadowToast.getTextOfLatestToast());
        // None of the four cases passed every check, so the screen never left.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof ChangePasswordFragment);
    }

    private View openMenu() {
        // Asserts the list is showing, so openMenu only works straight after setUp.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof CollaboratorFragment);
        home.findViewById(R.id.btnMenu).performClick();
        // Idling runs the fragment replace before the container's view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container).getView();
    }

    private View openChangePassword() {
        openMenu().findViewById(R.id.lnlSeguridad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container).getView();
    }

    /**
     * Repeats the new password, so only the current password and the new one's rules decide the
     * outcome.
     */
    private static void changePassword(View root, String current, String newPassword) {
        changePassword(root, current, newPassword, newPassword);
    }

    private static void changePassword(View root, String current, String newPassword, String repeat) {
        Support.type(root, R.id.tietExistingPassword, current);
        Support.type(root, R.id.tietPassword, newPassword);
        Support.type(root, R.id.tietPasswordRest, repeat);
        // The checks run on this click, in the order the test above relies on.
        root.findViewById(R.id.btnCrear).performClick();
    }

    /** Waits for the modal with the message, and returns it. */
    private static View modal(String message) throws InterruptedException {
        // Matches the latest dialog's txtMessage exactly; while another message shows, it keeps
        // waiting, for up to 20 s.
        Support.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && message.equals(Support.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtMessage)));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
