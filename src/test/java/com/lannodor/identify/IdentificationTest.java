/*
 * Checks the national candidate flow, in which a candidate is picked from the home list, the ID
 * card is photographed and sent, and then the face is photographed and compared. captureCard and
 * verifyFace drive the two steps. takePictureFor answers each Capturar request by running
 * CaptureDocumetoActivity through CaptureTest.takePicture. The static CameraDevice.frame colour
 * decides the face photo: light grey matches and dark grey does not. Outcomes are read from the
 * dialog shown and the backend's records. Each test creates its own backend, some several times in
 * turn.
 */
package com.lannodor.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodor.identify.entity.AnalysisObject;
import com.lannodor.identify.ui.activity.CollaboratorUpdateActivity;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.ui.fragment.CollaboratorCaptureFragment;
import com.lannodor.identify.ui.fragment.CollaboratorCompareFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;

import standin.CameraDevice;
import standin.IdentifyBackend;

/** A national candidate: the ID card read, then the face compared with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = CameraDevice.class)
public class IdentificationTest {

    private IdentifyBackend backend;
    private HomeActivity home;

    @After
    public void tearDown() {
        // frame is static, so it is reset to light grey for any later test.
        CameraDevice.frame = Color.LIGHT_GRAY;
    }

    @Test
    public void theCardIsUploadedAndReadThenTheFaceIsCaptured() throws Exception {
        // The backend is set up inside each test because some tests need several in turn, or one
        // made by standIns(1).
        backend = Support.standIns();
        captureCard("44556677", "Identify#2024", 0);
        Support.waitFor(() -> shown() instanceof CollaboratorCompareFragment);
        // Sending the card for C001 sets its attempt to 1.
        assertEquals("1", backend.candidate("C001").get("attempt").getAsString());
        // The card image is stored under a folder named by the document number, with the
        // person-id-card_ prefix, exactly once.
        assertEquals(1, new File("target/stubs/bucket/public/70112233").list((dir, name) -> name.startsWith("person-id-card_")).length);
        // Verificar stays disabled until a face has been photographed.
        assertFalse(shown().getView().findViewById(R.id.btnVerificar).isEnabled());
    }

    @Test
    public void aFaceWhoseCardDataDifferOpensTheUpdate() throws Exception {
        backend = Support.standIns();
        // Row 1 is C002, whose card data differ from the stored data, so the update screen is
        // started with the card's reading.
        identify("44556677", "Identify#2024", 1);
        Intent update = shadowOf(home).getNextStartedActivity();
        assertEquals(CollaboratorUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("CARLOS ALBERTO", ((AnalysisObject) update.getSerializableExtra("analysisObject")).getNames());
        assertEquals("VALIDATED", backend.candidate("C002").get("status").getAsString());
    }

    /** 200 and 406 show the service's message; 201 the attempts left; 409 the reject form. */
    @Test
    public void theComparisonsOtherAnswers() throws Exception {
        backend = Support.standIns();
        // Row 0 for the supervisor is C001, whose comparison is validated.
        identify("44556677", "Identify#2024", 0);
        assertEquals("Identidad validada", message());

        backend = Support.standIns();
        // The assistant's row 0 is document 70334455, for which the comparison reports a document
        // mismatch.
        identify("55667788", "Asistente#2024", 0);
        assertEquals("El documento no corresponde al candidato", message());

        backend = Support.standIns();
        captureCard("44556677", "Identify#2024", 0);
        // The frame turns dark grey only after the card is sent, so only the face photo fails to
        // match.
        CameraDevice.frame = Color.DARK_GRAY;
        verifyFace(() -> { });
        assertEquals("Intentos restantes 3", Support.text(latest(R.id.txtTitle), R.id.txtTitle));

        backend = Support.standIns();
        CameraDevice.frame = Color.LIGHT_GRAY;
        // With attempt set to 2 before the card is sent, the failed comparison leaves none, and
        // the reject form appears.
        backend.candidate("C001").addProperty("attempt", "2");
        captureCard("44556677", "Identify#2024", 0);
        CameraDevice.frame = Color.DARK_GRAY;
        verifyFace(() -> { });
        View reject = latest(R.id.txtMessageApiIntercord);
        assertEquals("El rostro no coincide con el documento y no quedan intentos", Support.text(reject, R.id.txtMessageApiIntercord));
        Support.type(reject, R.id.editMessage, "Suplantación");
        reject.findViewById(R.id.btnAceptar).performClick();
        Support.waitFor(() -> backend.emails().size() == 1);
        assertEquals("REJECTED", backend.candidate("C001").get("status").getAsString());
    }

    /** A comparison that fails, runs out of time or is cancelled says so. */
    @Test
    public void aComparisonThatDoesNotEndWellSaysHow() throws Exception {
        backend = Support.standIns();
        captureCard("44556677", "Identify#2024", 0);
        // The stored face photo is deleted while the comparison runs, after waiting for it to be
        // uploaded, so processing fails.
        verifyFace(() -> {
            File folder = new File("target/stubs/bucket/public/70112233");
            Support.waitFor(() -> folder.listFiles((dir, name) -> name.startsWith("person-face_")).length > 0);
            folder.listFiles((dir, name) -> name.startsWith("person-face_"))[0].delete();
        });
        assertEquals("Ocurrió un error al procesar la información", message());

        backend = Support.standIns(1);
        captureCard("44556677", "Identify#2024", 0);
        verifyFace(() -> { });
        assertEquals("Tiempo de espera agotado para el proceso de validación", message());

        backend = Support.standIns();
        captureCard("44556677", "Identify#2024", 0);
        // Rejecting C001 while the comparison runs makes it report cancellation.
        verifyFace(() -> backend.candidate("C001").addProperty("status", "REJECTED"));
        assertEquals("El proceso de validación fue cancelado", message());
    }

    /** The card is refused with the service's message, or shown again when its number can't be read. */
    @Test
    public void aCardThatCannotBeUsedIsShown() throws Exception {
        backend = Support.standIns();
        // Row 3 is refused, and the service's message says the maximum number of attempts was
        // exceeded.
        captureCard("44556677", "Identify#2024", 3);
        View modal = latest(R.id.txtTitle);
        assertEquals("Ocurrió un error", Support.text(modal, R.id.txtTitle));
        assertEquals("El candidato superó el número máximo de intentos", Support.text(modal, R.id.txtMessage));

        backend = Support.standIns();
        // The assistant's row 1 card cannot be read. The card view shows the document and birth
        // date fields without the name, and the capture screen stays.
        captureCard("55667788", "Asistente#2024", 1);
        View card = latest(R.id.imagenDocumento);
        assertEquals(View.VISIBLE, card.findViewById(R.id.txtDocumento).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.txtFechaNacimiento).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.txtNombre).getVisibility());
        assertTrue(shown() instanceof CollaboratorCaptureFragment);
    }

    /** Signs in, taps the candidate's row, photographs the card and sends it. */
    private void captureCard(String username, String password, int row) throws Exception {
        home = Support.signIn(username, password);
        RecyclerView list = home.findViewById(R.id.recyclerview);
        // Waits until the row exists and has a laid-out view holder before tapping it.
        Support.waitFor(() -> list.getAdapter().getItemCount() > row && list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rootLayout).performClick();
        // Idling lets the fragment change from the tap take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof CollaboratorCaptureFragment);

        Button procesar = takePictureFor(shown(), R.id.btnProcesar);
        assertEquals("Continuar", procesar.getText().toString());
        procesar.performClick();
        // The dialog shown by Continuar is the loading one, and its dismissal marks the answer as
        // handled.
        Dialog loading = ShadowDialog.getLatestDialog();
        Support.waitFor(() -> !loading.isShowing());
    }

    /** Photographs the face, presses Verificar, runs what is given, and waits for the answer. */
    private void verifyFace(Meanwhile meanwhile) throws Exception {
        Support.waitFor(() -> shown() instanceof CollaboratorCompareFragment);
        Button verificar = takePictureFor(shown(), R.id.btnVerificar);
        verificar.performClick();
        // The loading dialog is taken before meanwhile runs, so the wait follows this dialog, not
        // one opened later.
        Dialog loading = ShadowDialog.getLatestDialog();
        meanwhile.run();
        Support.waitFor(() -> !loading.isShowing());
    }

    private void identify(String username, String password, int row) throws Exception {
        captureCard(username, password, row);
        verifyFace(() -> { });
    }

    /** Presses the screen's Capturar, takes the picture, and returns the button the picture enables. */
    private Button takePictureFor(Fragment screen, int enabled) {
        screen.getView().findViewById(R.id.btnCapturar).performClick();
        // The capture request is read so its result can be returned.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // The same start is also removed from the plain started list, so a later
        // getNextStartedActivity sees only later starts, such as the update screen.
        shadowOf(home).getNextStartedActivity();
        // The result from a real capture run, holding pathImage, is fed back as the screen's
        // activity result.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, CaptureTest.takePicture(request.intent));
        shadowOf(Looper.getMainLooper()).idle();
        Button button = screen.getView().findViewById(enabled);
        assertTrue(button.isEnabled());
        return button;
    }

    private interface Meanwhile {
        void run() throws Exception;
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    private static boolean latestHas(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog does not count, even if it has the view.
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    private static View latest(int id) {
        assertTrue(latestHas(id));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String message() {
        return Support.text(latest(R.id.txtMessage), R.id.txtMessage);
    }
}
