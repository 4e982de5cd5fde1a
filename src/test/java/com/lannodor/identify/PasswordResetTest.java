/*
 * Tests the forgot-password flow from the login screen. openReset builds ResetPasswordActivity
 * from the intent that btnOlvide starts and submits a document number; the lookup then shows
 * either ChangeRestPasswordFragment in reset_container or a refusal modal. To complete a reset,
 * the code the backend wrote to a file under target/stubs/outbox is read back, and a later sign-in
 * with the new password proves it took. The backend field lets a test check the notices it
 * recorded.
 */
package com.lannodor.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.ui.activity.LoginActivity;
import com.lannodor.identify.ui.activity.auth.ResetPasswordActivity;
import com.lannodor.identify.ui.fragment.auth.ChangeRestPasswordFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.IdentifyBackend;

/** The password reset: the user looked up, the code e-mailed and confirmed, or the notice when refused. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /**
     * Returned by Support.standIns and replaced before every test; read only for its recorded
     * notices.
     */
    private IdentifyBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = Support.standIns();
    }

    @Test
    public void resetSendsACodeToTheUsersEmailAndTheCodeSetsTheNewPassword() throws Exception {
        ResetPasswordActivity reset = openReset("44556677");
        // The code screen appears only after the lookup answers, so the test waits for that
        // fragment rather than reading views at once.
        Support.waitFor(() -> shown(reset) instanceof ChangeRestPasswordFragment);
        View root = reset.getWindow().getDecorView();
        // The message ends with the address the code was sent to.
        assertTrue(Support.text(root, R.id.txtMessage).endsWith("lucia.ramos@identify.test"));

        // An empty code is caught on the field before any request.
        enterCode(root, "", "Nueva#2025");
        assertEquals("Campo requerido", ((TextInputLayout) root.findViewById(R.id.tilCode)).getError().toString());
        // A wrong code answers with a toast, and no activity is started.
        enterCode(root, "000000", "Nueva#2025");
        Support.waitFor(() -> "Código incorrecto o contraseña no válida, intenta nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(reset).getNextStartedActivity());

        // The outbox file named after the address holds the code as sent; its whole content is
        // typed as the code.
        enterCode(root, new String(Files.readAllBytes(Paths.get("target/stubs/outbox/lucia.ramos@identify.test.txt"))), "Nueva#2025");
        assertEquals(HomeActivity.class.getName(), Support.started(reset).getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(),
                Support.started(Support.login("44556677", "Nueva#2025")).getComponent().getClassName());
    }

    @Test
    public void aRefusedResetIsNotifiedAndShown() throws Exception {
        ResetPasswordActivity reset = openReset("11223344");
        // Both conditions are awaited: the backend's notice naming the document, and a dialog that
        // carries txtdocumento, since the modal appears only after the refusal arrives.
        Support.waitFor(() -> backend.notices().contains("11223344") && ShadowDialog.getLatestDialog().findViewById(R.id.txtdocumento) != null);
        View modal = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("11223344", Support.text(modal, R.id.txtdocumento));
        assertTrue(Support.text(modal, R.id.txtMessage).contains("rosa.quispe@identify.test"));

        modal.findViewById(R.id.btnAceptar).performClick();
        // Accepting the refusal closes the reset screen.
        assertTrue(reset.isFinishing());
    }

    @Test
    public void resetMarksAnEmptyDocument() throws Exception {
        ResetPasswordActivity reset = openReset("");
        assertEquals("Campo requerido", ((TextInputLayout) reset.findViewById(R.id.tilUsername)).getError().toString());
        // An empty document is caught before any request, so no notice reaches the backend.
        assertTrue(backend.notices().isEmpty());
    }

    /** Opens the reset from the login screen and asks for the document's code. */
    private static ResetPasswordActivity openReset(String documento) {
        // The login screen is built only for the intent btnOlvide starts; building the reset
        // activity from that intent keeps any extras it carries.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnOlvide).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        Support.type(reset.getWindow().getDecorView(), R.id.tietUsername, documento);
        // Sends the document and returns at once; callers wait for the answer themselves.
        reset.findViewById(R.id.btNext).performClick();
        return reset;
    }

    private static Fragment shown(ResetPasswordActivity reset) {
        return reset.getSupportFragmentManager().findFragmentById(R.id.reset_container);
    }

    private static void enterCode(View root, String code, String password) {
        Support.type(root, R.id.tietCode, code);
        Support.type(root, R.id.tietNewPassword, password);
        // The confirmation always repeats the new password, so only the code decides the outcome.
        Support.type(root, R.id.tietConfirmPassword, password);
        root.findViewById(R.id.btnSave).performClick();
    }
}
