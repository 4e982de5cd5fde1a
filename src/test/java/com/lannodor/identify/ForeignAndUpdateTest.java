/*
 * Checks the foreign candidate screen reached from the home list, and CollaboratorUpdateActivity,
 * which shows a candidate's stored data beside the data read from their ID card.
 * openForeignCandidate signs in as the supervisor and taps row 2, document P1234567. openUpdate
 * builds the update screen directly from a backend candidate and that document's reading in
 * stubs/data/documents.json. Tests then press buttons and check the dialogs shown and the
 * backend's candidate status and emails.
 */
package com.lannodor.identify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannodor.identify.entity.AnalysisObject;
import com.lannodor.identify.network.response.CollaboratorResponse;
import com.lannodor.identify.ui.activity.CollaboratorUpdateActivity;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.ui.fragment.CollaboratorForeingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.IdentifyBackend;

/** A foreign candidate processed or rejected, and a candidate's data updated from the document. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ForeignAndUpdateTest {

    private IdentifyBackend backend;

    @Before
    public void setUp() throws Exception {
        // Each test works on the backend that Support.standIns() sets up here.
        backend = Support.standIns();
    }

    @Test
    public void foreignCandidateIsProcessedUntilTheComparisonSucceeds() throws Exception {
        HomeActivity home = openForeignCandidate();
        home.findViewById(R.id.btnProcesar).performClick();

        // Both the stored status and a titled dialog must appear before the dialog's message is
        // read.
        Support.waitFor(() -> "VALIDATED".equals(backend.candidate("C003").get("status").getAsString())
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle) != null);
        assertEquals("El proceso se realizó correctamente",
                Support.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtMessage));
    }

    @Test
    public void foreignCandidateIsRejectedWithAReason() throws Exception {
        HomeActivity home = openForeignCandidate();
        // Rechazar opens the reason dialog, and the reason typed is what the email carries.
        home.findViewById(R.id.btnRechazar).performClick();
        View reject = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Support.type(reject, R.id.editMessage, "Documento vencido");
        reject.findViewById(R.id.btnAceptar).performClick();

        // The email is awaited because the reject is sent asynchronously.
        Support.waitFor(() -> backend.emails().size() == 1);
        assertEquals("REJECTED", backend.candidate("C003").get("status").getAsString());
        assertEquals("Documento vencido", backend.emails().get(0).get("motivoRechazo").getAsString());
    }

    @Test
    public void updateSendsOnlyTheTickedFields() throws Exception {
        CollaboratorUpdateActivity update = openUpdate("C002", "70223344");
        View root = update.getWindow().getDecorView();
        // C002's stored name and the name read from the card differ, so both are shown.
        assertEquals("CARLOS MENDOZA RIOS", Support.text(root, R.id.nombrePass));
        assertEquals("CARLOS ALBERTO MENDOZA RIOS", Support.text(root, R.id.nombreNew));
        assertEquals("1990-08-03", Support.text(root, R.id.txtFechaNew));
        // The birth date row is visible because the card's date, 1990-08-03, differs from the
        // stored 1990-08-30.
        assertEquals(View.VISIBLE, root.findViewById(R.id.lnlFechaNacimiento).getVisibility());

        // Only the name box is ticked, so the card's date is not sent and the backend keeps
        // 1990-08-30.
        root.findViewById(R.id.checkboxName).performClick();
        root.findViewById(R.id.btNext).performClick();
        Support.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // One ticked name box updates three fields, and the dialog lists them.
        assertEquals("Datos del candidato actualizados: names, paternalSurname, maternalSurname",
                Support.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtMessage));
        // names gets the given names from the card's full name, CARLOS ALBERTO MENDOZA RIOS.
        assertEquals("CARLOS ALBERTO", backend.candidate("C002").get("names").getAsString());
        assertEquals("1990-08-30", backend.candidate("C002").get("dateOfBirth").getAsString());

        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar).performClick();
        // Accepting the result dialog starts the home screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateScreenRejectsTheCandidateWithAReason() throws Exception {
        CollaboratorUpdateActivity update = openUpdate("C002", "70223344");
        update.findViewById(R.id.btnRechazar).performClick();
        View reject = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Support.type(reject, R.id.editMessage, "Datos falsos");
        reject.findViewById(R.id.btnAceptar).performClick();

        Support.waitFor(() -> backend.emails().size() == 1);
        assertEquals("REJECTED", backend.candidate("C002").get("status").getAsString());
        assertEquals("Datos falsos", backend.candidate("C002").get("obs").getAsString());
        assertEquals("Datos falsos", backend.emails().get(0).get("motivoRechazo").getAsString());
        // The same result message is shown as when rejecting from the list.
        assertEquals("Candidato rechazado", Support.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtMessage));
    }

    @Test
    public void updateShowsDataThatDidNotChangeAsSuch() throws Exception {
        // C001's card matches the stored data, so the rows for changes are hidden and the data is
        // shown once.
        View root = openUpdate("C001", "70112233").getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.lnlNombres).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.lnlFechaNacimiento).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.txtTitleDatos).getVisibility());
        assertEquals("ANA MARIA PEREZ LOPEZ", Support.text(root, R.id.txtnombres));
        assertEquals("1995-04-12", Support.text(root, R.id.txtFecha));
    }

    private HomeActivity openForeignCandidate() throws Exception {
        HomeActivity home = Support.signIn("44556677", "Identify#2024");
        RecyclerView list = home.findViewById(R.id.recyclerview);
        Support.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Row 2 may be laid out after the adapter fills, so its view holder is awaited separately.
        Support.waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rootLayout).performClick();
        // Tapping the row replaces the fragment in home_container, and the test waits for that.
        Support.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof CollaboratorForeingFragment);
        assertEquals("P1234567", Support.text(home.getWindow().getDecorView(), R.id.txtNroDocumento));
        return home;
    }

    /** The update screen for a candidate, with what that candidate's card reads in stubs/data. */
    private CollaboratorUpdateActivity openUpdate(String code, String document) throws Exception {
        // The screen is opened here without signing in, so the access token the app reads is
        // written into the IDENTIFY preferences by hand.
        RuntimeEnvironment.getApplication().getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE)
                .edit().putString("accessTokenLannodor", "token").commit();
        Gson gson = new Gson();
        // The path is relative to the working directory, and readings are keyed by document
        // number.
        JsonObject readings = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/documents.json")), "UTF-8")).getAsJsonObject();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollaboratorUpdateActivity.class)
                .putExtra("objectColaborador", gson.fromJson(backend.candidate(code), CollaboratorResponse.class))
                .putExtra("analysisObject", gson.fromJson(readings.get(document), AnalysisObject.class));
        return Robolectric.buildActivity(CollaboratorUpdateActivity.class, intent).setup().get();
    }
}
