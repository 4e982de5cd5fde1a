/*
 * Shows the signed-in user's list of candidates and lets the user open one or reject one by
 * swiping it left. initView reads the profile from the "IDENTIFY" shared preferences and picks the
 * source. Supervisors and recruiters choose an organization from a spinner built from stored JSON
 * and load candidates by company code; everyone else loads by the stored location name. Every load
 * goes through the view model and then encryptionData, which decrypts the payload, refills the
 * shared list `lista` and hands it to the adapter. A rejection posts a reason and then sends an
 * email, and the result dialog reloads through loadCandidatesList, which reuses the supervisor
 * flag and the stored organization code.
 */
package com.lannodor.identify.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amplifyframework.core.Amplify;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lannodor.identify.R;
import com.lannodor.identify.entity.OrganizacionEntity;
import com.lannodor.identify.entity.ResultService;
import com.lannodor.identify.network.response.CollaboratorResponse;
import com.lannodor.identify.network.response.EncryptionResponse;
import com.lannodor.identify.ui.activity.LoginActivity;
import com.lannodor.identify.ui.adapter.ColaboradorAdapter;
import com.lannodor.identify.utilitary.UtilMetodos;
import com.lannodor.identify.utilitary.helper.RecycleItemTouchHelperInspeccion;
import com.lannodor.identify.utilitary.helper.RecycleItemTouchHelperListenerInspeccion;
import com.lannodor.identify.viewModel.ColaboradorViewModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollaboratorFragment extends Fragment implements RecycleItemTouchHelperListenerInspeccion, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText etdBuscar;
    private ImageButton btnClose;
    private TextView txtPerfil, txtMessage, txtFullName, txtOrganization;
    private RecyclerView recyclerView;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ColaboradorViewModel viewModel;
    private ProgressBar progressBar;
    /**
     * Full, unfiltered candidate list. The adapter is built over this same object, the search
     * filter always reads from it, and encryptionData replaces its contents in place rather than
     * the reference.
     */
    private List<CollaboratorResponse> lista;
    private ColaboradorAdapter adaptador;
    private LinearLayoutManager linearLayout;
    private Spinner spOrganizacion;
    private List<OrganizacionEntity> organizacionEntityList;
    /**
     * Rejection dialog kept in a field so the observer in rejectCandidate can dismiss it after the
     * update answers.
     */
    private AlertDialog dialog;
    /**
     * Set once by loadColaborador from the profile. loadCandidatesList reads it later for
     * refreshes and for reloads after a dialog.
     */
    private Boolean supervisor = false;
    private RelativeLayout rootOrganizacion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collaborator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * Order matters here: the list, adapter and views must exist before loadColaborador starts
     * calls whose callbacks write into them, and onClickTable needs the adapter already created.
     */
    private void initView(View view) {
        viewModel = new ViewModelProvider(this).get(ColaboradorViewModel.class);
        sharedPreferences = getActivity().getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        etdBuscar = view.findViewById(R.id.etdBuscar);
        btnClose = view.findViewById(R.id.btnClose);
        progressBar = view.findViewById(R.id.progressBar);
        txtMessage = view.findViewById(R.id.txtMessage);
        txtPerfil = view.findViewById(R.id.txtPerfil);
        rootOrganizacion = view.findViewById(R.id.rootOrganizacion);
        txtFullName = view.findViewById(R.id.txtFullName);
        txtOrganization = view.findViewById(R.id.txtOrganization);

        recyclerView = view.findViewById(R.id.recyclerview);
        spOrganizacion = view.findViewById(R.id.spOrganizacion);

        linearLayout = new LinearLayoutManager(getContext());

        lista = new ArrayList<>();
        recyclerView.setLayoutManager(linearLayout);
        adaptador = new ColaboradorAdapter(getContext(), lista);
        recyclerView.setAdapter(adaptador);

        btnClose.setOnClickListener(this);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorSecundary, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Zero drag flags and LEFT only, so rows cannot be dragged and only a left swipe reaches
        // onSwiped.
        RecycleItemTouchHelperInspeccion itemTouchHelperCallback = new RecycleItemTouchHelperInspeccion(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        // The profile may be a comma-separated list, for example "supervisor,reclutador", which is
        // shown as "SUPERVISOR,RECLUTADOR".
        String perfil = sharedPreferences.getString("profile", "");
        txtPerfil.setText(perfil.toUpperCase());

        loadDataUser();
        loadColaborador();
        filtrarLista();
        onClickTable();
    }

    private void filtrarLista() {
        etdBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering always starts from the full `lista`, not from what is on screen, so
                // deleting characters widens the results again. A blank or whitespace-only query
                // restores the full list.
                String query = s.toString().trim();
                if (!query.equals("")) {
                    ArrayList<CollaboratorResponse> listaCopia = new ArrayList<>();
                    Log.e("zieLsita", "" + lista.size());
                    for (CollaboratorResponse trabajadorRequest : lista) {
                        // Case-insensitive substring match on the name only; for example "ana"
                        // matches "Mariana".
                        if (trabajadorRequest.getNombre().toLowerCase().contains(query.toLowerCase())) {
                            listaCopia.add(trabajadorRequest);
                        }
                    }
                    adaptador.setFilter(listaCopia);
                } else {
                    adaptador.setLista(lista);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void loadDataUser() {
        String name = sharedPreferences.getString("name", "");
        String paternalSurname = sharedPreferences.getString("paternalSurname", "");
        String maternalSurname = sharedPreferences.getString("maternalSurname", "");

        txtFullName.setText(name + " " + paternalSurname + " " + maternalSurname);
    }

    /**
     * Decides the role from the stored profile. With commas, each part is compared ignoring case,
     * so "cajero,Supervisor" sets supervisor to true. Without commas, the whole string must equal
     * one of the two roles.
     */
    private void loadColaborador() {
        String perfiles = sharedPreferences.getString("profile", "");


        if (perfiles.contains(",")) {
            String[] per = perfiles.split(",");
            for (int i = 0; i < per.length; i++) {
                if (per[i].equalsIgnoreCase("supervisor") || per[i].equalsIgnoreCase("reclutador")) {
                    supervisor = true;
                }
            }
            if (supervisor) {
                loadOrganization();
            } else {
                //carga colaboradores segun location code
                String locationCode = sharedPreferences.getString("locationName", "");
                cantidateLocation(locationCode);
            }
        } else {
            if (perfiles.equalsIgnoreCase("reclutador") || perfiles.equalsIgnoreCase("supervisor")) {
                supervisor = true;
            } else {
                supervisor = false;
            }
            if (supervisor) {
                loadOrganization();
            } else {
                //carga colaboradores segun location code
                String locationCode = sharedPreferences.getString("locationName", "");
                cantidateLocation(locationCode);
            }
        }

        // The organization selector row is visible only to supervisors and recruiters.
        rootOrganizacion.setVisibility(supervisor ? View.VISIBLE : View.GONE);
    }


    private void loadOrganizacionAsistente() {
        String name = sharedPreferences.getString("locationName", "");
        txtOrganization.setText(name);
    }

    /**
     * The stored organization list is JSON written with single quotes. Replacing every ' with "
     * lets Gson parse it; for example {'a':'b'} becomes {"a":"b"}.
     */
    private void loadOrganization() {
        String organization = sharedPreferences.getString("organization", "");
        String search = "'";
        String replace = "\"";
        String newString = organization.replace(search, replace);

        Type type = new TypeToken<ArrayList<OrganizacionEntity>>() {
        }.getType();
        organizacionEntityList = new Gson().fromJson(newString, type);
        // ArrayAdapter renders each OrganizacionEntity in the spinner through its toString.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_text, organizacionEntityList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOrganizacion.setAdapter(adapter);
        spOrganizacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                OrganizacionEntity item = (OrganizacionEntity) parent.getSelectedItem();
                getCantidateCompany(item.getOrganizationCode());
                txtOrganization.setText(item.getOrganizationName());

                editor.putString("organizationCode", item.getOrganizationCode());
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Right after setAdapter the spinner holds its first item, so the first organization is
        // loaded directly. The result is null only when the parsed list has no entries.
        OrganizacionEntity item = (OrganizacionEntity) spOrganizacion.getSelectedItem();
        if (item == null) {
            // No organization to list: the no-data message is shown.
            txtMessage.setVisibility(View.VISIBLE);
            return;
        }
        getCantidateCompany(item.getOrganizationCode());
        txtOrganization.setText(item.getOrganizationName());

        editor.putString("organizationCode", item.getOrganizationCode());
        editor.apply();

    }

    /**
     * Refresh path used after a pull-to-refresh and after accepting a dialog with finish set. It
     * does not reread the profile; it relies on the supervisor flag from loadColaborador and, for
     * supervisors, on the organizationCode saved by the spinner.
     */
    private void loadCandidatesList() {
        if (supervisor) {
            String code = sharedPreferences.getString("organizationCode", "");
            getCantidateCompany(code);
        } else {
            //carga colaboradores segun location code
            String locationCode = sharedPreferences.getString("locationName", "");
            cantidateLocation(locationCode);
        }
    }

    /**
     * The response body is encrypted. encryptionData makes a second call to decrypt it, and the
     * progress bar stays visible until that call answers. Observers use this fragment's view as
     * lifecycle owner, so they end when another screen replaces the list.
     */
    private void getCantidateCompany(String company) {

        // The progress bar is hidden here only on failure. On success it stays visible until
        // encryptionData receives its answer.
        progressBar.setVisibility(View.VISIBLE);
        Map<String, Object> map = new HashMap<>();
        map.put("company", company);
        map.put("method", "GET");
        // The company code is appended to the path; for example "C01" gives
        // "/irdghr/hiring/v1/candidate/company/C01".
        map.put("intercorpPath", "/irdghr/hiring/v1/candidate/company/" + company);
        viewModel.cantidateCompany(map, getContext()).observe(getViewLifecycleOwner(), new Observer<EncryptionResponse>() {
            @Override
            public void onChanged(EncryptionResponse encryptionResponse) {
                if (encryptionResponse != null) {
                    encryptionData(encryptionResponse.getData());
                } else {
                    progressBar.setVisibility(View.GONE);
                    showModal("ERROR", "Ocurrió un error al listar los candidatos.", false);
                    Log.e("CollaboratorFragment", "onChanged: Algo salio mal");
                }
            }
        });
    }

    private void cantidateLocation(String location) {
        // Puts the location name into the organization label, so non-supervisors see their
        // location where supervisors see the chosen organization.
        loadOrganizacionAsistente();
        progressBar.setVisibility(View.VISIBLE);
        Map<String, Object> map = new HashMap<>();
        map.put("location", location);
        map.put("method", "GET");
        // The stored location name is used as-is as the last path segment.
        map.put("intercorpPath", "/irdghr/hiring/v1/candidate/location/" + location);
        viewModel.cantidateLocation(map, getContext()).observe(getViewLifecycleOwner(), new Observer<EncryptionResponse>() {
            @Override
            public void onChanged(EncryptionResponse encryptionResponse) {
                if (encryptionResponse != null) {
                    Log.e("CollaboratorFragment", "onChanged: todo veruy good ");
                    encryptionData(encryptionResponse.getData());
                } else {
                    progressBar.setVisibility(View.GONE);
                    showModal("ERROR", "Ocurrió un error al listar los candidatos.", false);
                    Log.e("CollaboratorFragment", "onChanged: Algo salio mal");
                }
            }
        });
    }

    /**
     * Sends a "decrypt" operation with the encrypted body and expects a JSON array of
     * CollaboratorResponse back. The progress bar is hidden on both outcomes. Text already in the
     * search box is not reapplied, so the full list shows until the next keystroke.
     */
    private void encryptionData(String data) {
        Map<String, Object> map = new HashMap<>();
        map.put("operation", "decrypt");
        map.put("data", data);
        viewModel.encryption(map).observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String result) {
                if (result != null) {
                    progressBar.setVisibility(View.GONE);

                    Type todosObjetosListType = new TypeToken<List<CollaboratorResponse>>() {
                    }.getType();
                    List<CollaboratorResponse> datalist = new Gson().fromJson(result, todosObjetosListType);
                    Log.e("data lista", "" + datalist.size());

                    // Refilling in place keeps the filter and the adapter pointing at the current
                    // data.
                    lista.clear();
                    lista.addAll(datalist);

                    adaptador.setLista(datalist);
                    // The no-data message shows for an empty list and also when decryption fails.
                    txtMessage.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
                } else {
                    txtMessage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    Log.e("TAG", "onChanged: Algo salio mal");
                }
            }
        });
    }

    private void onClickTable() {
        adaptador.setOnItemClickListener((position, v) -> {
            // Only clicks on a row's rootLayout navigate. An identity type of "NATIONAL" in any
            // case opens the capture screen; any other value opens the foreign screen.
            if (v.getId() == R.id.rootLayout) {
                if (!adaptador.getColaborador(position).getTipoIdentidad().equalsIgnoreCase("NATIONAL")) {
                    UtilMetodos.setFragment(getActivity(), CollaboratorForeingFragment.newInstance(adaptador.getColaborador(position)), null);
                } else {
                    UtilMetodos.setFragment(getActivity(), CollaboratorCaptureFragment.newInstance(adaptador.getColaborador(position)), null);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnClose) {
            signOutApp();
        }
    }

    /**
     * Unlike MenuFragment, this sign-out does not clear the shared preferences. On error it only
     * logs, and the user stays on this screen.
     */
    private void signOutApp() {
        Amplify.Auth.signOut(
                () -> {
                    Log.i("AuthQuickstart", "Signed out successfully");

                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                },
                error -> Log.e("AuthQuickstart", error.toString())
        );
    }


    /**
     * Opens a non-cancelable dialog that asks for a rejection reason for the swiped row. Its
     * height is 80% of the screen height; for example, 2000 px gives 1600.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        CollaboratorResponse collaboratorResponse = adaptador.getColaborador(position);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View vista = inflater.inflate(R.layout.rechazar_colaborador, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(vista);

        EditText editMesage = vista.findViewById(R.id.editMessage);
        Button btnCancelar = vista.findViewById(R.id.btnCancelar);
        Button btnAceptar = vista.findViewById(R.id.btnAceptar);

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().height = (int) (UtilMetodos.getDeviceMetrics(getContext()).heightPixels * 0.8);
        dialog.show();

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Redraws the list so the row that ItemTouchHelper swiped away reappears in its
                // place.
                adaptador.notifyDataSetChanged();
            }
        });


        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason must be non-blank after trimming, but the untrimmed text is what gets
                // sent.
                if (!editMesage.getText().toString().trim().equals("")) {
                    rejectCandidate(editMesage.getText().toString(), collaboratorResponse);
                } else {
                    editMesage.requestFocus();
                    editMesage.setError("Campo requerido");
                }

            }
        });
    }

    /**
     * auditUser is the signed-in user's number, as in the email that sendEmail sends.
     */
    private void rejectCandidate(String motivo, CollaboratorResponse collaboratorResponse) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", collaboratorResponse.getCode());
        map.put("obs", motivo);
        map.put("auditUser", sharedPreferences.getString("identityNumber", ""));
        map.put("method", "put");
        map.put("intercorpPath", "/irdghr/hiring/v1/candidate");
        // This observer uses the fragment itself as lifecycle owner, not the view. Both outcomes
        // show a modal with finish set, so pressing Accept reloads the list.
        viewModel.updateColaborador(map, getContext()).observe(this, new Observer<ResultService>() {
            @Override
            public void onChanged(ResultService resultService) {
                if (resultService != null) {
                    dialog.dismiss();
                    showModal("Información", resultService.getMessage(), true);
                    // The email is sent only after the update succeeds, using the same reason and
                    // candidate.
                    sendEmail(motivo, collaboratorResponse);

                } else {
                    dialog.dismiss();
                    showModal("Error", "Ocurrió un error de conexión", true);
                }
            }
        });
    }

    /**
     * Copies the rejected candidate's fields into usuarioRechazado and adds the reason and the
     * rejection time. The observer is bound to the activity.
     */
    private void sendEmail(String motivo, CollaboratorResponse collaboratorRequest) {
        //usuario que rechazo
        String numeroDocumento = sharedPreferences.getString("identityNumber", "");

        // Only supervisors have an organization spinner with items
        OrganizacionEntity item = (OrganizacionEntity) spOrganizacion.getSelectedItem();

        Map<String, Object> usuarioRechazado = new HashMap<>();
        usuarioRechazado.put("code", collaboratorRequest.getCode());
        usuarioRechazado.put("names", collaboratorRequest.getNombre());
        usuarioRechazado.put("maternalSurname", collaboratorRequest.getApellidoMaterno());
        usuarioRechazado.put("paternalSurname", collaboratorRequest.getApellidoPaterno());
        usuarioRechazado.put("status", collaboratorRequest.getStatus());
        usuarioRechazado.put("location", collaboratorRequest.getUbicacion());
        usuarioRechazado.put("dateEntry", collaboratorRequest.getFechaIngreso());
        usuarioRechazado.put("nationalId", collaboratorRequest.getNumeroDocumento());
        usuarioRechazado.put("nationalType", collaboratorRequest.getTipoDocumento());
        usuarioRechazado.put("identityType", collaboratorRequest.getTipoIdentidad());
        usuarioRechazado.put("attempt", collaboratorRequest.getAttempt());
        usuarioRechazado.put("dateOfBirth", collaboratorRequest.getDateOfBirth());
        usuarioRechazado.put("maxAttempt", collaboratorRequest.getMaxAttempt());
        // Non-supervisors have no spinner item, so companyCode is sent as null for them.
        usuarioRechazado.put("companyCode", item != null ? item.getOrganizationCode() : null);
        usuarioRechazado.put("organization", collaboratorRequest.getOrganizacion());


        Map<String, Object> mapEmail = new HashMap<>();
        mapEmail.put("userPoolId", "YOUR_USER_POOL_ID");
        mapEmail.put("auditUser", numeroDocumento);
        mapEmail.put("usuarioRechazado", usuarioRechazado);
        mapEmail.put("motivoRechazo", motivo);
        mapEmail.put("fechaRechazo", new Date());
        mapEmail.put("asunto", "Candidato Rechazado");

        viewModel.sendEmail(mapEmail, getContext()).observe(getActivity(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // Only a code of 200 counts as success. Any other code or null shows an error
                // modal whose Accept also reloads the list.
                if (integer != null && integer == 200) {
                    Log.e("TAG", "onChanged: result OK : 200");
                } else {
                    showModal("ERROR", "Ocurrió un error al enviar el correo.", true);
                    Log.e("TAG", "onChanged: result OK : " + integer);
                }
            }
        });
    }

    /**
     * With finish true, Accept reloads the list before dismissing. Load failures pass false, so a
     * failed load does not start another load when the user presses Accept.
     */
    private void showModal(String titulo, String mensaje, boolean finish) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_success, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(view);

        TextView txtTitulo = view.findViewById(R.id.txtTitle);
        // This local txtMessage is the dialog's own text view and shadows the fragment's field of
        // the same name.
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        Button btnAceptar = view.findViewById(R.id.btnAceptar);

        txtMessage.setText(mensaje);
        txtTitulo.setText(titulo);

        AlertDialog dialogMessage = builder.create();
        dialogMessage.getWindow().getAttributes().height = (int) (UtilMetodos.getDeviceMetrics(getContext()).heightPixels * 0.8);
        dialogMessage.show();

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finish) {
                    loadCandidatesList();
                }
                dialogMessage.dismiss();
            }
        });
    }


    @Override
    public void onRefresh() {
        // Handler() binds to the calling thread's looper, here the main thread. After 2000 ms it
        // starts a reload and stops the spinner at once, without waiting for the data to arrive.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCandidatesList();
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 2000);
    }
}
