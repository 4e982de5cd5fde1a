/*
 * Shows one foreign collaborator's record and lets the user either process it or reject it.
 * Processing sends the record's fields through the view model's startCompare. It then takes the
 * returned execution ARN and polls responseCompare: each poll sleeps 3 s on a worker thread, hops
 * back to the main thread through a Handler, and starts the next poll only while the status is
 * RUNNING. Rejecting asks for a reason, sends an update and, once that succeeds, sends an email.
 * The record must arrive through newInstance before initView reads it. The shared dialog field
 * holds either the loading dialog or the reject dialog, whichever was created last.
 */
package com.lannodor.identify.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.lannodor.identify.R;
import com.lannodor.identify.entity.ResultService;
import com.lannodor.identify.network.response.CollaboratorResponse;
import com.lannodor.identify.network.response.CompareImagesResponse;
import com.lannodor.identify.network.response.CompareResponse;
import com.lannodor.identify.utilitary.UtilMetodos;
import com.lannodor.identify.viewModel.ColaboradorViewModel;

import java.util.Date;
import java.util.HashMap;

public class CollaboratorForeingFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "CollaboratorForeingFragment";

    private SharedPreferences sharedPreferences;
    private ColaboradorViewModel viewModel;
    private TextView txtNombre, txtNroDocumento, txtFecha,
            txtUbicacion, txtEmpresa, txtTipoIdentidad;
    private Button btnProcesar, btnRechazar;
    /**
     * Holds the last dialog created by showAlertDialog or showModalRechazar; hideAlertDialog and
     * the reject callback dismiss whatever it holds at that moment.
     */
    private AlertDialog dialog;
    /**
     * Polls made since the last press of Procesar; the worker thread reads it before sleeping and
     * the main thread increments it inside the posted runnable.
     */
    private int countPeticion = 0;

    /**
     * Read from the arguments in onCreate and used without a null check by initView, processing
     * and rejection, so the fragment needs a non-null record under the "object" key.
     */
    private CollaboratorResponse objectColaborador;

    public CollaboratorForeingFragment() {
    }

    /**
     * Stores the record under "object", the key onCreate reads back, so the record is restored
     * from the arguments whenever the fragment is recreated.
     */
    public static CollaboratorForeingFragment newInstance(CollaboratorResponse object) {
        CollaboratorForeingFragment fragment = new CollaboratorForeingFragment();
        Bundle args = new Bundle();
        args.putSerializable("object",object);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never receives onOptionsItemSelected, so the toolbar's up
        // arrow would not pop the back stack.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            objectColaborador = (CollaboratorResponse) getArguments().getSerializable("object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collaborator_foreing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        setToolbar(view);
    }

    private void initView(View view){
        // Scoped to this fragment, so every call in this class goes through the same view model
        // instance.
        viewModel = new ViewModelProvider(this).get(ColaboradorViewModel.class);
        // The "IDENTIFY" preferences supply identityNumber for the audit fields and
        // organizationCode for the email; missing keys become empty strings.
        sharedPreferences = getActivity().getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE);
        btnRechazar = view.findViewById(R.id.btnRechazar);
        btnProcesar = view.findViewById(R.id.btnProcesar);
        btnRechazar.setOnClickListener(this);
        btnProcesar.setOnClickListener(this);

        txtNombre = view.findViewById(R.id.txtNombre);
        txtNroDocumento = view.findViewById(R.id.txtNroDocumento);
        txtFecha = view.findViewById(R.id.txtFecha);
        txtUbicacion = view.findViewById(R.id.txtUbicacion);
        txtEmpresa = view.findViewById(R.id.txtEmpresa);
        txtTipoIdentidad = view.findViewById(R.id.txtTipoIdentidad);

        // The "Fecha" field shows the entry date and the "Empresa" field shows the organization.
        txtNombre.setText(objectColaborador.getNombre());
        txtNroDocumento.setText(objectColaborador.getNumeroDocumento());
        txtFecha.setText(objectColaborador.getFechaIngreso());
        txtUbicacion.setText(objectColaborador.getUbicacion());
        txtEmpresa.setText(objectColaborador.getOrganizacion());
        txtTipoIdentidad.setText(objectColaborador.getTipoIdentidad());
    }

    private void proccessCollaratorForeign(){
        showAlertDialog("Procesando...");
        // Each press of Procesar gets its own 20 polls.
        countPeticion = 0;

        // Each part is trimmed and joined with single spaces, e.g. " Ana ", "Ruiz", "Soto " gives
        // "Ana Ruiz Soto".
        String completeName = String.format("%s %s %s",
                objectColaborador.getNombre().trim(),
                objectColaborador.getApellidoPaterno().trim(),
                objectColaborador.getApellidoMaterno().trim());

        HashMap<String,Object> params = new HashMap<>();
        params.put("code",objectColaborador.getCode());//código del colaborador
        // auditUser and user both carry the signed-in user's identityNumber.
        params.put("auditUser",sharedPreferences.getString("identityNumber",""));
        params.put("person-id-card","");
        params.put("person-face","");
        // dni and nationalId both carry the collaborator's document number.
        params.put("dni",objectColaborador.getNumeroDocumento());
        params.put("user",sharedPreferences.getString("identityNumber",""));
        params.put("name",completeName);
        params.put("nationalType",objectColaborador.getTipoDocumento());
        params.put("identityType",objectColaborador.getTipoIdentidad());
        params.put("bucket","identify-prod");//nombre fijo
        params.put("maxAttempt",objectColaborador.getMaxAttempt());
        params.put("attempt",objectColaborador.getAttempt());
        params.put("nationalId",objectColaborador.getNumeroDocumento());//documento del colaborador
        params.put("sede",objectColaborador.getUbicacion());
        params.put("empresa",objectColaborador.getOrganizacion());

        // Observed with the view lifecycle owner, so no callback runs after the view is destroyed;
        // a null reply closes the loading dialog and only logs, with no message shown to the user.
        viewModel.startCompare(params, getContext()).observe(getViewLifecycleOwner(), new Observer<CompareResponse>() {
            @Override
            public void onChanged(CompareResponse resultado) {
                if (resultado != null) {
                    // countPeticion was just reset to 0, so this first poll goes out with no
                    // delay.
                    runResponseCompare(resultado.getExecutionArn());
                } else {
                    hideAlertDialog();
                    Log.e("TAG", "onChanged: Ocurrió un error compareImages");
                }
            }
        });
    }

    // Consulta el estado de la ejecución; reintenta cada 3 s mientras siga en curso, hasta 20 peticiones
    private void runResponseCompare(final String executionArn){
        // Built again on each poll and holds only the ARN of the execution being watched.
        final HashMap<String,Object> params = new HashMap<>();
        params.put("executionArn",executionArn);
        // Created on the calling thread, which here is the main thread inside an observer
        // callback, so runnables posted to it run on the main thread where the view model and
        // dialogs are used.
        final Handler handler = new Handler();
        // Each poll starts its own thread so the 3-second sleep never blocks the UI thread.
        new Thread(new Runnable() {
            public void run() {
                // countPeticion is reset by each press of Procesar, so the cap of 20 counts the
                // polls of one press. Only its first poll goes out without the 3-second wait.
                if (countPeticion > 0){
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed, and the poll then goes ahead without the
                        // full wait.
                        e.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    public void run() {
                        // Trace: the first run takes the counter from 0 to 1 and requests; each
                        // RUNNING reply sleeps and increments again. The 21st run sees 21 and
                        // stops, so there are at most 20 requests with 19 waits of 3 s between
                        // them.
                        countPeticion += 1;
                        // Once the counter passes 20, no further request is made and the wait is
                        // reported as timed out.
                        if (countPeticion > 20) {
                            hideAlertDialog();
                            showModal("Información","Tiempo de espera agotado para el proceso de validación");
                        } else {
                            viewModel.responseCompare(params,getContext()).observe(getViewLifecycleOwner(), new Observer<CompareImagesResponse>() {
                                @Override
                                public void onChanged(CompareImagesResponse result) {
                                    if (result!=null){
                                        // The status is matched without regard to case; a status
                                        // other than the five handled here stops polling and
                                        // leaves the loading dialog open.
                                        if (result.getMessage().getStatus().equalsIgnoreCase("SUCCEEDED")){
                                            hideAlertDialog();
                                            showModal("Información","El proceso se realizó correctamente");

                                        }else if (result.getMessage().getStatus().equalsIgnoreCase("RUNNING")){
                                            // This is the only branch that continues polling; each
                                            // recursion starts a fresh thread and counts one more
                                            // request.
                                            runResponseCompare(executionArn);
                                        }else if (result.getMessage().getStatus().equalsIgnoreCase("FAILED")){
                                            hideAlertDialog();
                                            showModal("Información","Ocurrió un error al procesar la información");
                                        }else if (result.getMessage().getStatus().equalsIgnoreCase("TIMED_OUT")){
                                            hideAlertDialog();
                                            showModal("Información","Tiempo de espera agotado para el proceso de validación");
                                        }else if (result.getMessage().getStatus().equalsIgnoreCase("ABORTED")){
                                            hideAlertDialog();
                                            showModal("Información","El proceso de validación fue cancelado");
                                        }
                                    }else {
                                        // A null reply ends polling and shows a short toast
                                        // instead of the result dialog.
                                        hideAlertDialog();
                                        Toast.makeText(getActivity(),"Error al procesar la información, intente nuevamente por favor.",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Builds a non-cancelable result dialog kept in a local variable rather than in the shared
     * field; every final processing outcome ends here.
     */
    private void showModal(String title, String message){
        View view = getLayoutInflater().inflate(R.layout.dialog_success,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(view);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        Button btnAceptar = view.findViewById(R.id.btnAceptar);
        txtMessage.setText(message);
        txtTitle.setText(title);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // After the user acknowledges the result, the fragment leaves the screen by
                // popping the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Replaces the shared dialog field with the reject dialog; its Aceptar only submits when the
     * reason is not blank.
     */
    private void showModalRechazar() {
        View view = getLayoutInflater().inflate(R.layout.rechazar_colaborador, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(view);
        EditText editMessage = view.findViewById(R.id.editMessage);
        Button btnCancelar = view.findViewById(R.id.btnCancelar);
        Button btnAceptar = view.findViewById(R.id.btnAceptar);
        dialog = builder.create();

        int alto = UtilMetodos.getDeviceMetrics(getContext()).heightPixels;

        // Sets the window height attribute to 80% of the device height before the dialog is shown,
        // e.g. 2000 px gives 1600, with the int cast truncating any fraction.
        dialog.getWindow().getAttributes().height = (int) (alto * 0.8);

        dialog.show();

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank check uses the trimmed text, but the untrimmed text is sent, so "
                // late " goes out with its spaces.
                if (!editMessage.getText().toString().trim().equals("")) {
                    // The reject dialog stays open until the update answers, and its callback then
                    // dismisses it.
                    rejectCandidate(editMessage.getText().toString(), objectColaborador);
                } else {
                    editMessage.requestFocus();
                    editMessage.setError("Campo requerido");
                }
            }
        });
    }

    /**
     * Sends a put request on the candidate path through updateColaborador. It is observed with the
     * fragment itself as owner, not its view. Either reply closes the reject dialog, but only a
     * non-null reply goes on to the email.
     */
    private void rejectCandidate(String motivoRechazo, CollaboratorResponse requestColaborador) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", requestColaborador.getCode());
        params.put("obs", motivoRechazo);
        // auditUser is the stored identityNumber of the signed-in user, as in processing and in the
        // email.
        params.put("auditUser", sharedPreferences.getString("identityNumber",""));
        params.put("method", "put");
        params.put("intercorpPath", "/irdghr/hiring/v1/candidate");

        viewModel.updateColaborador(params,getContext()).observe(this, new Observer<ResultService>() {
            @Override
            public void onChanged(ResultService resultService) {
                if (resultService !=null){
                    dialog.dismiss();
                    sendEmail(motivoRechazo, requestColaborador);
                }else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Copies the rejected collaborator's data into a nested map and adds the reason, the current
     * date and the organization code. The reply is observed with the activity as owner, so it can
     * still arrive after this fragment has been popped, and it is only logged.
     */
    private void sendEmail(String motivoRechazo, CollaboratorResponse requestColaborador) {
        //parametros para el envio de correo a colaborador q ha sido rechazado
        HashMap<String,Object> usuarioRechazado = new HashMap<>();
        usuarioRechazado.put("code",requestColaborador.getCode());
        usuarioRechazado.put("names",requestColaborador.getNombre());
        usuarioRechazado.put("maternalSurname",requestColaborador.getApellidoMaterno());
        usuarioRechazado.put("paternalSurname",requestColaborador.getApellidoPaterno());
        usuarioRechazado.put("status",requestColaborador.getStatus());
        usuarioRechazado.put("location",requestColaborador.getUbicacion());
        usuarioRechazado.put("dateEntry",requestColaborador.getFechaIngreso());
        usuarioRechazado.put("nationalId",requestColaborador.getNumeroDocumento());
        usuarioRechazado.put("nationalType",requestColaborador.getTipoDocumento());
        usuarioRechazado.put("identityType",requestColaborador.getTipoIdentidad());
        usuarioRechazado.put("organization",requestColaborador.getOrganizacion());
        usuarioRechazado.put("attempt",requestColaborador.getAttempt());
        usuarioRechazado.put("dateOfBirth",requestColaborador.getDateOfBirth());
        usuarioRechazado.put("maxAttempt",requestColaborador.getMaxAttempt());
        usuarioRechazado.put("companyCode",sharedPreferences.getString("organizationCode",""));

        HashMap<String,Object> paramsEmail = new HashMap<>();
        paramsEmail.put("userPoolId","YOUR_USER_POOL_ID");
        paramsEmail.put("auditUser",sharedPreferences.getString("identityNumber",""));
        paramsEmail.put("usuarioRechazado",usuarioRechazado);
        paramsEmail.put("motivoRechazo",motivoRechazo);
        paramsEmail.put("fechaRechazo",new Date());
        paramsEmail.put("asunto","Candidato Rechazado");

        viewModel.sendEmail(paramsEmail,getContext()).observe(getActivity(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // 200 and any other value, including null, take different branches, but both only
                // write a log line.
                if (integer != null && integer == 200){
                    Log.e(TAG, "onChanged: result OK : "+200);
                }else {
                    Log.e(TAG, "onChanged: result OK : "+integer);
                }
            }
        });
    }

    /**
     * Each call creates a new loading dialog and overwrites the shared field, so hideAlertDialog
     * then targets this one.
     */
    protected void showAlertDialog(String mensaje) {
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setView(view);
        TextView txtMensaje = view.findViewById(R.id.txtMessage);
        txtMensaje.setText(mensaje);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing when no dialog exists or the current one is already hidden, so it is safe to
     * call from every outcome branch.
     */
    public void hideAlertDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The casts assume the host activity is an AppCompatActivity. The layout's toolbar becomes the
     * action bar with an empty title and a back arrow tinted with colorNegro.
     */
    private void setToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            Drawable upArrow = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_atras, null));
            DrawableCompat.setTint(upArrow, getResources().getColor(R.color.colorNegro));
            actionBar.setHomeAsUpIndicator(upArrow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow pops this fragment off the back stack, and the item is then still passed to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Processing and rejection start only from these two buttons; any other view id is
        // ignored.
        switch (v.getId()){
            case R.id.btnProcesar:
                proccessCollaratorForeign();
                break;
            case R.id.btnRechazar:
                showModalRechazar();
                break;
            default:
                break;
        }
    }
}
