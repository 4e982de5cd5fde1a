/*
 * Shows a collaborator's stored data next to the data read by an analysis, both passed in the
 * starting intent, and lets the user push chosen fields to the server or reject the candidate.
 * compareObject decides, field by field, whether to show a before-and-after row with a checkbox or
 * a plain unchanged row. Checkbox clicks set flags that updateCandidateData reads to choose which
 * analysed values it sends. Rejection asks for a reason, sends it through the view model and then
 * requests an e-mail. Each server reply opens a modal whose button goes back to HomeActivity.
 */
package com.lannodor.identify.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.lannodor.identify.R;
import com.lannodor.identify.entity.AnalysisObject;
import com.lannodor.identify.entity.ResultService;
import com.lannodor.identify.network.response.CollaboratorResponse;
import com.lannodor.identify.viewModel.ColaboradorViewModel;

import java.util.Date;
import java.util.HashMap;

public class CollaboratorUpdateActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * In a changed row the *Pass views show the stored collaborator value and the *New views the
     * analysed value; txtnombres and txtFecha show a value that did not change.
     */
    TextView txtnombres, documentoPass, nombreNew, txtDocumento, txtFecha, txtFechaPass,
            txtFechaNew, nombrePass, documentoNew;
    LinearLayout lnLDocumento, lnlNombres, lnlFechaNacimiento;
    private ColaboradorViewModel viewModel;
    Button btNext, btnRechazar;
    /**
     * The rejection dialog, kept as a field so the reply observer in rejectCandidate can dismiss
     * it.
     */
    private AlertDialog dialog;
    /**
     * Read from the intent extras in onCreate; compareObject and the request builders dereference
     * both, so the starting activity must supply them.
     */
    CollaboratorResponse collaboratorResponse;
    AnalysisObject analysisObject;
    CheckBox checkboxName, checkboxDocumento, checkboxFecha;

    private LinearLayout lnlFechaNoUpdate, lnlDocuNoUpdate, lnlNombreNoUpdate;
    private TextView txtTitleDatos;
    /**
     * Set from the checkboxes in onClick and false until a box is ticked, so by default
     * updateCandidateData sends empty strings for the names and the date.
     */
    Boolean nombresCheck = false, documentoCheck = false, fechaCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collaborator_update);
        // The extras must be Serializable instances of these exact classes or the cast throws; a
        // missing key gives null.
        collaboratorResponse = (CollaboratorResponse) getIntent().getSerializableExtra("objectColaborador");
        analysisObject = (AnalysisObject) getIntent().getSerializableExtra("analysisObject");
        // Both extras are read before initView, because compareObject, which it calls, uses them.
        setToolbar();
        initView();
    }

    private void initView() {
        // ViewModelProvider scopes the view model to this activity, so it survives configuration
        // changes.
        viewModel = new ViewModelProvider(this).get(ColaboradorViewModel.class);

        txtTitleDatos = findViewById(R.id.txtTitleDatos);
        lnlFechaNoUpdate = findViewById(R.id.lnlFechaNoUpdate);
        lnlDocuNoUpdate = findViewById(R.id.lnlDocuNoUpdate);
        lnlNombreNoUpdate = findViewById(R.id.lnlNombreNoUpdate);
        btNext = findViewById(R.id.btNext);
        btnRechazar = findViewById(R.id.btnRechazar);
        btnRechazar.setOnClickListener(this);

        txtnombres = findViewById(R.id.txtnombres);
        txtDocumento = findViewById(R.id.txtDocumento);
        txtFecha = findViewById(R.id.txtFecha);

        checkboxName = findViewById(R.id.checkboxName);
        checkboxName.setOnClickListener(this);
        lnlNombres = findViewById(R.id.lnlNombres);
        nombrePass = findViewById(R.id.nombrePass);
        nombreNew = findViewById(R.id.nombreNew);
        checkboxDocumento = findViewById(R.id.checkboxDocumento);
        checkboxDocumento.setOnClickListener(this);
        lnLDocumento = findViewById(R.id.lnLDocumento);
        documentoPass = findViewById(R.id.documentoPass);
        documentoNew = findViewById(R.id.documentoNew);
        checkboxFecha = findViewById(R.id.checkboxFecha);
        checkboxFecha.setOnClickListener(this);
        lnlFechaNacimiento = findViewById(R.id.lnlFechaNacimiento);
        txtFechaPass = findViewById(R.id.txtFechaPass);
        txtFechaNew = findViewById(R.id.txtFechaNew);
        // Runs only after every view is found, because it sets their text and visibility.
        compareObject();

        // btNext has its own listener, so the activity's onClick never sees it.
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCandidateData();
            }
        });
    }

    private void setToolbar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Activar el botón de regreso
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // Cambiar el color del icono de regreso
            Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_atras, null);
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon, getResources().getColor(R.color.colorNegro));
            actionBar.setHomeAsUpIndicator(icon);
        }
    }

    /**
     * Compares the names as names, paternal and maternal surname, each part trimmed, joined by
     * single spaces and compared ignoring case. For example, parts "a", "b", "c" against "A", "B",
     * "C" give "a b c" and "A B C", which match, so the unchanged row is shown.
     */
    private void compareObject() {
        // Obtener datos del collaborator
        String nameCollaborator = collaboratorResponse.getNombre().trim() + " " + collaboratorResponse.getApellidoPaterno().trim() + " " + collaboratorResponse.getApellidoMaterno().trim();
        // Obtener datos del analysisObject
        String nameAnalysis = analysisObject.getNames().trim() + " " + analysisObject.getPaternalSurname().trim() + " " + analysisObject.getMaternalSurname().trim();


        // An analysed name with all three parts empty joins to two spaces, which trim to "", so it
        // counts as no change and the stored name is shown.
        if (!nameAnalysis.trim().equals("") && !nameCollaborator.equalsIgnoreCase(nameAnalysis)) {
            lnlNombres.setVisibility(View.VISIBLE);
            nombrePass.setText(nameCollaborator);
            nombreNew.setText(nameAnalysis);
            txtnombres.setVisibility(View.GONE);
            lnlNombreNoUpdate.setVisibility(View.GONE);
        } else {
            // txtTitleDatos is made visible as soon as any field is unchanged and is never hidden
            // in this method.
            txtTitleDatos.setVisibility(View.VISIBLE);
            lnlNombres.setVisibility(View.GONE);
            txtnombres.setText(nameCollaborator);
            lnlNombreNoUpdate.setVisibility(View.VISIBLE);
        }

        // Dates are compared as plain strings ignoring case, with no parsing, so the same date
        // written in two formats shows as changed. An empty analysed date is handled like an equal
        // one: the stored date is shown as unchanged.
        if (!analysisObject.getDateOfBirth().equals("")) {
            if(!collaboratorResponse.getDateOfBirth().equalsIgnoreCase(analysisObject.getDateOfBirth())){
                lnlFechaNacimiento.setVisibility(View.VISIBLE);
                txtFechaPass.setText(collaboratorResponse.getDateOfBirth());
                txtFechaNew.setText(analysisObject.getDateOfBirth());

                txtFecha.setVisibility(View.GONE);
                lnlFechaNoUpdate.setVisibility(View.GONE);

            }else{
                txtTitleDatos.setVisibility(View.VISIBLE);
                lnlFechaNacimiento.setVisibility(View.GONE);
                txtFecha.setText(collaboratorResponse.getDateOfBirth());
                lnlFechaNoUpdate.setVisibility(View.VISIBLE);

            }
        } else {
            txtTitleDatos.setVisibility(View.VISIBLE);
            lnlFechaNacimiento.setVisibility(View.GONE);
            txtFecha.setText(collaboratorResponse.getDateOfBirth());
            lnlFechaNoUpdate.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the patch body. Unticked fields go as empty strings and ticked ones carry the
     * analysed values; code identifies the candidate, and method and intercorpPath are passed to
     * the view model with the rest. With no box ticked, the request still goes out with every data
     * field empty.
     */
    private void updateCandidateData() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("code", collaboratorResponse.getCode());
        param.put("paternalSurname", nombresCheck ? analysisObject.getPaternalSurname() : "");
        param.put("maternalSurname", nombresCheck ? analysisObject.getMaternalSurname() : "");
        param.put("names", nombresCheck ? analysisObject.getNames() : "");
        param.put("dateOfBirth", fechaCheck ? analysisObject.getDateOfBirth() : "");
        // auditUser is sent empty here, while rejectCandidate sends the stored identityNumber.
        param.put("auditUser", "");
        param.put("method", "patch");
        param.put("intercorpPath", "/irdghr/hiring/v1/candidate");


        // observe ties the reply to this activity's lifecycle. A null result is shown as a
        // connection error, and any other result's message as information. Each tap on btNext
        // makes a new call with a new observer.
        viewModel.updateColaborador(param, getApplicationContext()).observe(this, new Observer<ResultService>() {
            @Override
            public void onChanged(ResultService result) {
                if (result != null) {
                    showModal("Informaci\u00f3n", result.getMessage());
                } else {
                    showModal("ERROR", "Ocurri\u00f3 un error de conexi\u00f3n");
                }
            }
        });
    }

    /**
     * Asks for the reason of the rejection; Aceptar rejects the candidate once a reason is written.
     */
    private void showModalRechazar() {
        View view = getLayoutInflater().inflate(R.layout.rechazar_colaborador, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the two buttons close it.
        builder.setCancelable(false);
        builder.setView(view);
        EditText editMessage = view.findViewById(R.id.editMessage);
        dialog = builder.create();
        dialog.show();
        view.findViewById(R.id.btnCancelar).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btnAceptar).setOnClickListener(v -> {
            // A reason made only of spaces is refused; an accepted reason is sent exactly as
            // typed, without trimming. The dialog stays open while the request runs.
            if (!editMessage.getText().toString().trim().equals("")) {
                rejectCandidate(editMessage.getText().toString());
            } else {
                editMessage.requestFocus();
                editMessage.setError("Campo requerido");
            }
        });
    }

    /**
     * Rejects the candidate with the reason, then e-mails the rejection. The audit user is the
     * signed-in user's stored identityNumber.
     */
    private void rejectCandidate(String motivo) {
        // Same private preferences file the rest of this class reads; a missing key gives "".
        SharedPreferences sharedPreferences = getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE);
        HashMap<String, Object> param = new HashMap<>();
        param.put("code", collaboratorResponse.getCode());
        param.put("obs", motivo);
        param.put("auditUser", sharedPreferences.getString("identityNumber", ""));
        // method is put here, against patch for the data update, on the same intercorpPath.
        param.put("method", "put");
        param.put("intercorpPath", "/irdghr/hiring/v1/candidate");

        viewModel.updateColaborador(param, getApplicationContext()).observe(this, new Observer<ResultService>() {
            @Override
            public void onChanged(ResultService result) {
                // Closes the reason dialog before any modal is shown, success or not.
                dialog.dismiss();
                if (result != null) {
                    // The e-mail is requested only when a result came back, before the modal
                    // opens, and its outcome is not awaited.
                    sendEmail(motivo, sharedPreferences);
                    showModal("Informaci\u00f3n", result.getMessage());
                } else {
                    showModal("ERROR", "Ocurri\u00f3 un error de conexi\u00f3n");
                }
            }
        });
    }

    /**
     * Builds the e-mail body from the stored collaborator data, not the analysed values, plus the
     * organizationCode and identityNumber kept in preferences; a missing key gives "".
     */
    private void sendEmail(String motivo, SharedPreferences sharedPreferences) {
        HashMap<String, String> usuarioRechazado = new HashMap<>();
        usuarioRechazado.put("code", collaboratorResponse.getCode());
        usuarioRechazado.put("names", collaboratorResponse.getNombre());
        usuarioRechazado.put("maternalSurname", collaboratorResponse.getApellidoMaterno());
        usuarioRechazado.put("paternalSurname", collaboratorResponse.getApellidoPaterno());
        usuarioRechazado.put("status", collaboratorResponse.getStatus());
        usuarioRechazado.put("location", collaboratorResponse.getUbicacion());
        usuarioRechazado.put("dateEntry", collaboratorResponse.getFechaIngreso());
        usuarioRechazado.put("nationalId", collaboratorResponse.getNumeroDocumento());
        usuarioRechazado.put("nationalType", collaboratorResponse.getTipoDocumento());
        usuarioRechazado.put("identityType", collaboratorResponse.getTipoIdentidad());
        usuarioRechazado.put("organization", collaboratorResponse.getOrganizacion());
        usuarioRechazado.put("attempt", collaboratorResponse.getAttempt());
        usuarioRechazado.put("dateOfBirth", collaboratorResponse.getDateOfBirth());
        usuarioRechazado.put("maxAttempt", collaboratorResponse.getMaxAttempt());
        usuarioRechazado.put("companyCode", sharedPreferences.getString("organizationCode", ""));

        HashMap<String, Object> request = new HashMap<>();
        request.put("userPoolId", "YOUR_USER_POOL_ID");
        request.put("auditUser", sharedPreferences.getString("identityNumber", ""));
        request.put("usuarioRechazado", usuarioRechazado);
        request.put("motivoRechazo", motivo);
        request.put("fechaRechazo", new Date());
        request.put("asunto", "Candidato Rechazado");
        // Only sent; as in the other screens, its outcome changes nothing for the user.
        viewModel.sendEmail(request, getApplicationContext());
    }

    /**
     * Every modal, information or error, leads back to HomeActivity. With FLAG_ACTIVITY_CLEAR_TOP,
     * if HomeActivity is already in the task, the activities above it, this one included, are
     * closed.
     */
    private void showModal(String title, String message) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_success, null);
        AlertDialog.Builder message_dialog = new AlertDialog.Builder(this);
        message_dialog.setCancelable(false);
        message_dialog.setView(dialogView);
        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtMessage = dialogView.findViewById(R.id.txtMessage);
        Button btnAceptar = dialogView.findViewById(R.id.btnAceptar);
        txtMessage.setText(message);
        txtTitle.setText(title);

        // A local dialog, separate from the rejection dialog field, so dismissing it leaves that
        // field alone.
        AlertDialog dialog = message_dialog.create();
        dialog.show();
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent i = new Intent(CollaboratorUpdateActivity.this, HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }


    /**
     * Each checkbox click stores the box's new checked state; the name and date flags are read
     * only when btNext is tapped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkboxName:
                nombresCheck = ((CheckBox) v).isChecked();
                break;
            case R.id.checkboxDocumento:
                documentoCheck = ((CheckBox) v).isChecked();
                break;
            case R.id.checkboxFecha:
                fechaCheck = ((CheckBox) v).isChecked();
                break;
            case R.id.btnRechazar:
                showModalRechazar();
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the call to the superclass still runs
        // afterwards for every item.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }


}
