/*
 * Checks the candidate list on the home screen against the IdentifyBackend that Support.standIns()
 * sets up before each test. Tests sign in through Support.signIn, wait with Support.waitFor for
 * the list to fill, then act on views. They compare the list's document numbers, read by
 * documents, and the backend's candidate records and sent emails. swipe drives the reject flow by
 * calling the list's ItemTouchHelper callback directly instead of sending touches. The 1600dp
 * height gives room for the rows these tests look up with findViewHolderForAdapterPosition.
 */
package com.lannodor.identify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lannodor.identify.network.response.CollaboratorResponse;
import com.lannodor.identify.ui.activity.HomeActivity;
import com.lannodor.identify.ui.adapter.ColaboradorAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.IdentifyBackend;

/** The candidate list: by organization or location, search, refresh, and reject by swiping. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CandidatesTest {

    /**
     * Kept so tests can change stored candidates and read the rejection emails the app sends.
     */
    private IdentifyBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = Support.standIns();
    }

    @Test
    public void supervisorListsTheCandidatesOfTheOrganizationPicked() throws Exception {
        // These supervisor credentials show the organization picker and list the first
        // organization's candidates.
        HomeActivity home = Support.signIn("44556677", "Identify#2024");
        RecyclerView list = home.findViewById(R.id.recyclerview);
        Support.waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(List.of("70112233", "70223344", "P1234567", "70556677"), documents(list));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rootOrganizacion).getVisibility());

        ((Spinner) home.findViewById(R.id.spOrganizacion)).setSelection(1);
        // Selecting another organization reloads asynchronously, so the test waits for the new
        // list rather than asserting at once.
        Support.waitFor(() -> documents(list).equals(List.of("70334455", "70445566")));
        assertEquals("Servicios del Sur", Support.text(home.getWindow().getDecorView(), R.id.txtOrganization));
        // The picked organization's code is saved under organizationCode in the IDENTIFY
        // preferences.
        assertEquals("ORG02", home.getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE).getString("organizationCode", ""));
    }

    @Test
    public void anotherProfileListsTheCandidatesOfItsLocation() throws Exception {
        // With this profile the organization picker is hidden and the list comes by location.
        HomeActivity home = Support.signIn("55667788", "Asistente#2024");
        RecyclerView list = home.findViewById(R.id.recyclerview);
        Support.waitFor(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(List.of("70334455", "70445566"), documents(list));
        assertEquals(View.GONE, home.findViewById(R.id.rootOrganizacion).getVisibility());
        // Row 0 is 70334455, and its bound view shows that candidate's name, location, company and
        // identity type.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("LUIS TORRES VEGA", Support.text(row, R.id.txtNombre));
        assertEquals("Arequipa", Support.text(row, R.id.txtUbicacion));
        assertEquals("Servicios del Sur", Support.text(row, R.id.txtEmpresa));
        assertEquals("NATIONAL", Support.text(row, R.id.txtTipoIdentidad));
    }

    @Test
    public void searchFiltersByNameAndPullToRefreshReloads() throws Exception {
        HomeActivity home = Support.signIn("44556677", "Identify#2024");
        RecyclerView list = home.findViewById(R.id.recyclerview);
        Support.waitFor(() -> list.getAdapter().getItemCount() > 0);
        View root = home.getWindow().getDecorView();

        // Filtering happens as the text changes and needs no wait; lowercase carl matching CARLOS
        // MENDOZA RIOS (70223344) shows case is ignored.
        Support.type(root, R.id.etdBuscar, "carl");
        assertEquals(List.of("70223344"), documents(list));
        // Clearing the search brings back all four rows.
        Support.type(root, R.id.etdBuscar, "");
        assertEquals(4, list.getAdapter().getItemCount());

        // C001 is marked VALIDATED before refreshing, and the refreshed list is expected to leave
        // it out, so four rows become three.
        backend.candidate("C001").addProperty("status", "VALIDATED");
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.home_container)).onRefresh();
        // Runs work posted on the main looper within two seconds of the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Support.waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void swipingLeftRejectsTheCandidateWithAReason() throws Exception {
        HomeActivity home = Support.signIn("44556677", "Identify#2024");
        RecyclerView list = home.findViewById(R.id.recyclerview);
        Support.waitFor(() -> list.getAdapter().getItemCount() > 0);

        // Row 1 is C002, document 70223344.
        swipe(list, 1);
        Dialog reject = ShadowDialog.getLatestDialog();
        EditText reason = reject.findViewById(R.id.editMessage);
        // Accepting with an empty reason sets a field error and sends nothing, so C002 stays
        // PENDING.
        reject.findViewById(R.id.btnAceptar).performClick();
        assertEquals("Campo requerido", reason.getError().toString());
        assertEquals("PENDING", backend.candidate("C002").get("status").getAsString());
        Support.type(reject.getWindow().getDecorView(), R.id.editMessage, "No se presentó");
        reject.findViewById(R.id.btnAceptar).performClick();

        // The email is awaited because the reject is sent asynchronously after the second accept.
        Support.waitFor(() -> backend.emails().size() == 1);
        assertEquals("REJECTED", backend.candidate("C002").get("status").getAsString());
        assertEquals("No se presentó", backend.candidate("C002").get("obs").getAsString());
        JsonObject email = backend.emails().get(0);
        assertEquals("No se presentó", email.get("motivoRechazo").getAsString());
        // The email names the rejected candidate by nationalId and the signed-in user as
        // auditUser.
        assertEquals("70223344", email.getAsJsonObject("usuarioRechazado").get("nationalId").getAsString());
        assertEquals("44556677", email.get("auditUser").getAsString());

        // A result dialog follows, and accepting it reloads the list without C002.
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("Candidato rechazado", Support.text(result.getWindow().getDecorView(), R.id.txtMessage));
        result.findViewById(R.id.btnAceptar).performClick();
        Support.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("70112233", "P1234567", "70556677"), documents(list));
    }

    @Test
    public void aFailedRequestShowsTheErrorModal() throws Exception {
        // Closing the backend before signing in makes the candidate list requests fail.
        backend.close();
        HomeActivity home = Support.signIn("44556677", "Identify#2024");
        // The list is asked for twice (at once, and when the spinner selects its first item); the
        // progress bar must be hidden once both have failed.
        Support.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle) != null
                && home.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        View modal = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("ERROR", Support.text(modal, R.id.txtTitle));
        assertEquals("Ocurrió un error al listar los candidatos.", Support.text(modal, R.id.txtMessage));
    }

    @Test
    public void aSupervisorWithoutOrganizationsSeesTheNoDataMessage() throws Exception {
        // The intent the login screen started is kept so the home screen can be built by hand
        // after the stored organizations are replaced.
        Intent next = Support.started(Support.login("44556677", "Identify#2024"));
        // An empty JSON array of organizations is written before the home screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE)
                .edit().putString("organization", "[]").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        View list = home.getSupportFragmentManager().findFragmentById(R.id.home_container).getView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtMessage).getVisibility());
        // The adapter exists but has no rows, and the no-data message is shown instead.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    /** Two lists at once: each row's tap reaches its own list's listener, a long press the long click one. */
    @Test
    public void eachListKeepsItsOwnClickAndLongClickListeners() {
        Context context = RuntimeEnvironment.getApplication();
        // Candidate C001's JSON is turned into the adapter's row type with Gson.
        List<CollaboratorResponse> candidates = List.of(new Gson().fromJson(backend.candidate("C001"), CollaboratorResponse.class));
        List<String> heard = new ArrayList<>();
        ColaboradorAdapter first = new ColaboradorAdapter(context, candidates);
        first.setOnItemClickListener((position, v) -> heard.add("first tap"));
        first.setOnLongClickListener((position, v) -> heard.add("first long press"));
        // The second adapter has its own tap listener, which must never hear the first adapter's
        // rows; it sets no long-press listener.
        ColaboradorAdapter second = new ColaboradorAdapter(context, candidates);
        second.setOnItemClickListener((position, v) -> heard.add("second tap"));

        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        // The holder is created and bound by hand, so no layout pass is needed to get the row.
        ColaboradorAdapter.ViewHolder holder = first.onCreateViewHolder(parent, 0);
        first.onBindViewHolder(holder, 0);
        View row = holder.itemView;
        // rootLayout is the row view that carries the listeners, the same view the other tests
        // tap.
        row.findViewById(R.id.rootLayout).performClick();
        row.findViewById(R.id.rootLayout).performLongClick();
        // Only the first adapter's listeners are heard, and in the order the row was pressed.
        assertEquals(List.of("first tap", "first long press"), heard);
    }

    /** Swipes the row through the list's ItemTouchHelper, as a finger does. */
    static void swipe(RecyclerView list, int position) throws Exception {
        // Idling first lets pending layout finish, so the row at position has a view holder.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // ItemTouchHelper keeps its callback in the private mCallback field, read here by
                // reflection so onSwiped can be called without touch events.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
                return;
            }
        }
        // Fails when no ItemTouchHelper is attached to the list.
        throw new AssertionError("The list has no swipe");
    }

    static List<String> documents(RecyclerView list) {
        ColaboradorAdapter adapter = (ColaboradorAdapter) list.getAdapter();
        List<String> documents = new ArrayList<>();
        // Document numbers are taken in adapter order, which is the order shown.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            documents.add(adapter.getColaborador(i).getNumeroDocumento());
        }
        return documents;
    }
}
