/*
 * Shows a collaborator's stored document image next to a face photo taken in a capture screen,
 * then runs a remote identity comparison between the two. The flow runs in order: the capture
 * result enables the verify button, the face file is uploaded with Amplify Storage, its key starts
 * the comparison through the view model, and the returned execution id is polled every 3 seconds
 * for at most 20 checks. The final status code decides whether the fragment shows a message, opens
 * the update screen or opens a rejection dialog that updates the record and sends an email. The
 * fields countPeticion, dialog and txtMessage are shared across these asynchronous callbacks.
 */
package com.lannodor.identify.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.options.StorageUploadFileOptions;
import com.google.gson.Gson;
import com.lannodor.identify.R;
import com.lannodor.identify.entity.AnalysisObject;
import com.lannodor.identify.entity.InvokeIRResponse;
import com.lannodor.identify.entity.ResultService;
import com.lannodor.identify.network.response.CollaboratorResponse;
import com.lannodor.identify.network.response.CompareImagesResponse;
import com.lannodor.identify.network.response.CompareResponse;
import com.lannodor.identify.ui.activity.CaptureDocumetoActivity;
import com.lannodor.identify.ui.activity.CollaboratorUpdateActivity;
import com.lannodor.identify.utilitary.UtilMetodos;
import com.lannodor.identify.viewModel.ColaboradorViewModel;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * Fragment that drives one capture, upload, compare and poll cycle per tap of the verify button;
 * it listens for clicks on both of its buttons itself.
 */
public class CollaboratorCompareFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "CollaboratorCompare";
    /**
     * Number of status checks made for the current verification. It is reset in compareImages and
     * incremented only on the main thread inside runResponseCompare.
     */
    private int countPeticion = 0;
    private String pathCapture;
    private String documentCaptureKeyAWS;
    private Button btnCapturar, btnVerificar;
    /**
     * Pairs the startActivityForResult call in onClick with the check in onActivityResult; another
     * request code is ignored there.
     */
    private static final int RECOGNITION_ACTIVITY_REQUEST_CODE = 90;
    private ImageView imagenFoto;
    private ImageView imagenDocumento;
    /**
     * Face image path returned by the capture screen. It stays null until a RESULT_OK arrives,
     * which is why the verify button starts disabled.
     */
    private String urlPath;
    private ColaboradorViewModel viewModel;
    private SharedPreferences sharedPreferences;
    private Integer codeUser;
    /**
     * Text view inside the loading dialog most recently built by showAlertDialog. Upload progress
     * and the polling step write into it, so the loading dialog must be created before they run.
     */
    TextView txtMessage;
    /**
     * Holds whichever dialog was created last, the loading one or the rejection one.
     * hideAlertDialog and the rejection callbacks dismiss whatever it holds at that moment.
     */
    private AlertDialog dialog;
    /**
     * Collaborator record from the arguments. Its fields build the storage key, the comparison
     * request, the rejection request and the email payload.
     */
    private CollaboratorResponse objectColaborador;

    public CollaboratorCompareFragment() {
    }

    /**
     * pathCapture is the local path of the document image shown on screen. documentCaptureKeyAWS is
     * the storage key of that document, sent to the comparison with a "public/" prefix.
     */
    public static CollaboratorCompareFragment newInstance(String pathCapture, String documentCaptureKeyAWS, CollaboratorResponse objectColaborador) {
        CollaboratorCompareFragment fragment = new CollaboratorCompareFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate; the Bundle keeps them when the
        // system recreates the fragment.
        args.putString("pathCapture", pathCapture);
        args.putString("documentCaptureKeyAWS", documentCaptureKeyAWS);
        args.putSerializable("objectColaborador",objectColaborador);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the toolbar's home button.
        setHasOptionsMenu(true);
        // With no arguments, as when the empty constructor is used directly, the three fields stay
        // null.
        if (getArguments() != null) {
            pathCapture = getArguments().getString("pathCapture");
            documentCaptureKeyAWS = getArguments().getString("documentCaptureKeyAWS");
            objectColaborador = (CollaboratorResponse) getArguments().getSerializable("objectColaborador");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collaborator_compare, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbar(view);
        initView(view);
    }

    private void initView(View view) {
        // The provider is scoped to this fragment, so the view model lives as long as the fragment
        // does.
        viewModel = new ViewModelProvider(this).get(ColaboradorViewModel.class);
        // The "IDENTIFY" preferences supply identityNumber and organizationCode for the later
        // requests; a missing key reads as an empty string.
        sharedPreferences = getActivity().getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE);

        imagenFoto = view.findViewById(R.id.imagenFoto);
        imagenDocumento = view.findViewById(R.id.imagenDocumento);

        // The document preview is decoded downsampled, with the same sizing rule as the face
        // photo.
        imagenDocumento.setImageBitmap(obtenerRutaDocumento(pathCapture));

        btnVerificar = view.findViewById(R.id.btnVerificar);
        btnCapturar = view.findViewById(R.id.btnCapturar);
        btnCapturar.setOnClickListener(this);
        btnVerificar.setOnClickListener(this);
        // Verification cannot start before a face image path exists; onActivityResult enables and
        // tints the button.
        btnVerificar.setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RECOGNITION_ACTIVITY_REQUEST_CODE) {
            // A cancelled capture leaves urlPath and the button as they were.
            if (resultCode == Activity.RESULT_OK) {
                urlPath = data.getStringExtra("pathImage");
                obtenerRutaRostro(urlPath);
                btnVerificar.setEnabled(true);
                btnVerificar.getBackground().setTint(getContext().getResources().getColor(R.color.colorSecundary));
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the loop then doubles the sample
     * size while both halved sides stay at least 200, and the second pass decodes at that size.
     * For 4000x3000 the factor goes 1, 2, 4, 8 and stops because 3000/8/2 = 187, so the photo is
     * decoded at about 500x375. If the bounds cannot be read, outWidth is -1, the loop never runs
     * and the factor stays 1.
     */
    private void obtenerRutaRostro(String path) {
        File imagenRutaRostro = new File(path);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        int scaleFactor = 1;
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagenRutaRostro.getAbsolutePath(), bmOptions);
        while (bmOptions.outWidth / scaleFactor / 2 >= 200 &&
                bmOptions.outHeight / scaleFactor / 2 >= 200) {
            scaleFactor *= 2;
        }
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inJustDecodeBounds = false;
        imagenFoto.setImageBitmap(BitmapFactory.decodeFile(imagenRutaRostro.getAbsolutePath(), bmOptions));
    }

    /**
     * Same two-pass sampling as obtenerRutaRostro, but the bitmap is returned to the caller
     * instead of being set on a view.
     */
    private Bitmap obtenerRutaDocumento(String path) {
        File imagenRutaDocumento = new File(path);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        int scaleFactor = 1;
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagenRutaDocumento.getAbsolutePath(), bmOptions);
        while (bmOptions.outWidth / scaleFactor / 2 >= 200 &&
                bmOptions.outHeight / scaleFactor / 2 >= 200) {
            scaleFactor *= 2;
        }
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagenRutaDocumento.getAbsolutePath(), bmOptions);
    }

    /**
     * Returns a bitmap turned to match the file's EXIF orientation, and writes nothing back to the
     * file. Unreadable EXIF gives ORIENTATION_UNDEFINED. That, NORMAL and the mirrored values all
     * keep an identity matrix, so the result keeps the original layout.
     */
    public static Bitmap rotarImagenAndSave(File file, Bitmap bitmap) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no readable EXIF the orientation falls back to UNDEFINED, so the switch leaves the
        // identity matrix.
        int orientation = exifInterface != null
                ? exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                : ExifInterface.ORIENTATION_UNDEFINED;

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
        }
        // A new filtered bitmap is always created. For 90 and 270 degrees its width and height are
        // swapped compared with the input.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home pops this fragment off the activity's back stack. The super call still runs and
            // its result is returned.
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The title is cleared before the toolbar becomes the action bar, so no text shows beside
        // the back arrow.
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The back icon is wrapped with DrawableCompat so the tint can be set on it, then it
            // replaces the default up indicator.
            Drawable upArrow = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_atras, null));
            DrawableCompat.setTint(upArrow, getResources().getColor(R.color.colorNegro));
            actionBar.setHomeAsUpIndicator(upArrow);
        }
    }

    private void uploadFile(String path) {
        // The loading dialog is shown first because the progress callback writes into the
        // txtMessage it creates.
        showAlertDialog("Analizando imagenes");
        File file = new File(path);
        long time = new Date().getTime();
        // The key is the document number, "/person-face_", the current epoch milliseconds and
        // ".jpg". Document number "123" at time 1000 gives "123/person-face_1000.jpg", so each
        // upload gets a distinct key.
        String pathAws = objectColaborador.getNumeroDocumento() + "/person-face"+ "_" + time + ".jpg";
        Amplify.Storage.uploadFile(
                pathAws,
                file,
                StorageUploadFileOptions.defaultInstance(),
                progress -> {
                    // Puedes obtener el porcentaje de progreso de la operación de carga aquí. Storage
                    // callbacks run on a worker thread, so views are touched on the main one.
                    requireActivity().runOnUiThread(() -> txtMessage.setText("Cargando imagen "+(int)(progress.getFractionCompleted()*100)+"%"));
                    Log.e("MyAmplifyApp", "Fraction completed: " + progress.getFractionCompleted());
                },
                result -> {
                    // La operación de carga ha sido exitosa, puedes obtener la clave del objeto subido aquí.
                    Log.i("MyAmplifyApp", "Successfully uploaded: " + result.getKey());
                    // The uploaded key is handed to compareImages on the main thread, where it
                    // gets the "public/" prefix.
                    requireActivity().runOnUiThread(() -> compareImages(result.getKey()));
                },
                error -> {
                    // Ha ocurrido un error durante la carga del archivo
                    hideAlertDialog();
                    // On failure the dialog is closed and only a log entry is written; no message
                    // is shown to the user.
                    Log.e("MyAmplifyApp", "Upload failed", error);
                }
        );
    }

    private void compareImages(String pathAwsPersonCardId) {
        // Joins the trimmed first name and both surnames with single spaces.
        String name = objectColaborador.getNombre().trim() + " " + objectColaborador.getApellidoPaterno().trim() + " " + objectColaborador.getApellidoMaterno().trim();
        HashMap<String, String> request = new HashMap<>();
        request.put("id", objectColaborador.getId());
        request.put("code", objectColaborador.getCode());
        // auditUser and user are both the stored identityNumber, or an empty string when none is
        // saved.
        request.put("auditUser",sharedPreferences.getString("identityNumber",""));
        // Both image keys receive the "public/" prefix, the document key from the arguments and
        // the face key from the upload.
        request.put("person-id-card", "public/" + documentCaptureKeyAWS);
        request.put("person-face", "public/" + pathAwsPersonCardId);
        request.put("dni", objectColaborador.getNumeroDocumento());
        request.put("user", sharedPreferences.getString("identityNumber",""));
        request.put("name", name);
        request.put("nationalType", objectColaborador.getTipoDocumento());
        request.put("identityType", objectColaborador.getTipoIdentidad());
        request.put("bucket", "identify-prod");
        // Attempt counters are passed as the strings held in the record; the 201 branch later
        // parses maxAttempt as an integer.
        request.put("maxAttempt",objectColaborador.getMaxAttempt());
        request.put("attempt",objectColaborador.getAttempt());
        request.put("attemptIr",objectColaborador.getAttemptIr());
        request.put("nationalId",objectColaborador.getNumeroDocumento());
        request.put("sede",objectColaborador.getUbicacion());
        request.put("empresa",objectColaborador.getOrganizacion());

        Log.e(TAG, "compareImages: "+request );
        // Each verification gets its own 20 checks.
        countPeticion = 0;

        // A non-null response carries the executionArn that identifies the run to poll. A null one
        // closes the dialog and only logs the failure.
        viewModel.startCompare(request, getContext()).observe(getActivity(), new Observer<CompareResponse>() {
            @Override
            public void onChanged(CompareResponse result) {
                if (result != null) {
                    String executionArn = result.getExecutionArn();
                    runResponseCompare(executionArn);
                } else {
                    hideAlertDialog();
                    Log.e(TAG, "onChanged: Ocurrió un error compareImages");
                }
            }
        });
    }

    /**
     * Each call starts one thread that sleeps 3 seconds, except on the first check after a reset,
     * and then posts the check to the Handler. That Handler is built on the calling thread, which
     * is the main thread here because both callers are LiveData observers. A RUNNING status calls
     * this method again, so the loop continues until a final status, a null result or the cap is
     * reached.
     */
    private void runResponseCompare(String executionArn) {
        txtMessage.setText("Analizando imágenes");
        HashMap<String, String> request = new HashMap<>();
        request.put("executionArn", executionArn);
        Handler handler = new Handler();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait runs on the worker thread so that the main thread is not blocked
                // between checks.
                if(countPeticion > 0){
                    try {
                        Thread.sleep(3000); // Esperar 3 segundos antes de realizar la siguiente solicitud
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The counter update and the view model call run on the main thread, so
                // countPeticion is only changed there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        countPeticion += 1;
                        // Polling is capped at 20 checks, which is roughly a minute of 3-second
                        // waits. compareImages resets countPeticion, so the cap counts the checks
                        // of one verification; past it the wait is reported as timed out.
                        if(countPeticion > 20){
                            hideAlertDialog();
                            showModal("Información", "Tiempo de espera agotado para el proceso de validación");
                        }else{
                            // The status query sends only the executionArn.
                            viewModel.responseCompare(request, getContext()).observe(getActivity(), new Observer<CompareImagesResponse>() {
                                @Override
                                public void onChanged(CompareImagesResponse result) {
                                    if (result != null) {
                                        // On SUCCEEDED the output is a JSON string decoded into
                                        // InvokeIRResponse. Its status code picks the outcome: 202
                                        // opens the update screen, 200 and 406 show an information
                                        // modal, 409 opens the rejection dialog and 201 shows the
                                        // remaining attempts. Any other code closes the dialog and
                                        // shows nothing.
                                        if (result.getMessage().getStatus().equalsIgnoreCase("SUCCEEDED")) {
                                            hideAlertDialog();
                                            InvokeIRResponse lambdaResponse = null;
                                            String json = result.getMessage().getOutput();
                                            Gson gson = new Gson();
                                            lambdaResponse = gson.fromJson(json, InvokeIRResponse.class);
                                            if(lambdaResponse.getStatusCode().equalsIgnoreCase("202")){
                                                // The analysis text uses single quotes; they are
                                                // turned into double quotes so that Gson can parse
                                                // it as JSON.
                                                AnalysisObject object = gson.fromJson(lambdaResponse.getAnalysis().replace("'","\""), AnalysisObject.class);
                                                // mostrar modal de preguntas COlABORADOR Face
                                                showViewUpdate(object);
                                            }else if(lambdaResponse.getStatusCode().equalsIgnoreCase("200")){
                                                showModal("Información", lambdaResponse.getStatusMessage());
                                            }else if(lambdaResponse.getStatusCode().equalsIgnoreCase("409")){
                                                Log.e(TAG, "onChanged: entro a reachazar");
                                                showModalRechazar(lambdaResponse.getStatusMessage());
                                            }else if(lambdaResponse.getStatusCode().equalsIgnoreCase("201")){
                                                if(lambdaResponse != null && lambdaResponse.getAttempt() != null){
                                                    // The remaining count includes the current try. For
                                                    // example, maxAttempt "3" and attempt "1" give 3 - 1
                                                    // + 1 = 3. A non-numeric value in either field makes
                                                    // parseInt throw NumberFormatException.
                                                    int intentosRestantes = Integer.parseInt(objectColaborador.getMaxAttempt()) - Integer.parseInt(lambdaResponse.getAttempt()) + 1;
                                                    showModal("Intentos restantes "+intentosRestantes, lambdaResponse.getStatusMessage()+" ");
                                                }else{
                                                    showModal("Intentos restantes ", "attemtp is null");
                                                }
                                            }else if(lambdaResponse.getStatusCode().equalsIgnoreCase("406")){
                                                showModal("Información", lambdaResponse.getStatusMessage());
                                            }
                                        } else if (result.getMessage().getStatus().equalsIgnoreCase("RUNNING")) {
                                            Log.e(TAG, "onChanged: end response result RUNNING : ");
                                            // The loading dialog stays open and the next check
                                            // counts toward the 20-check cap.
                                            runResponseCompare(executionArn);
                                        } else if(result.getMessage().getStatus().equalsIgnoreCase("FAILED")){
                                            // FAILED, TIMED_OUT and ABORTED each close the dialog
                                            // and show their own message. A status outside these
                                            // five ends polling without another call.
                                            hideAlertDialog();
                                            showModal("Información", "Ocurrió un error al procesar la información");
                                        } else if (result.getMessage().getStatus().equalsIgnoreCase("TIMED_OUT")) {
                                            hideAlertDialog();
                                            showModal("Información", "Tiempo de espera agotado para el proceso de validación");
                                        } else if(result.getMessage().getStatus().equalsIgnoreCase("ABORTED")){
                                            hideAlertDialog();
                                            showModal("Información","El proceso de validación fue cancelado");
                                        }
                                    } else {
                                        hideAlertDialog();
                                        // A null status response ends polling with a short toast
                                        // instead of a modal.
                                        Toast.makeText(getActivity(), "Error al procesar la información, intente nuevamente por favor.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        thread.start();
    }

    private void showViewUpdate(AnalysisObject analysisObject) {
        // Both objects travel as extras to the update screen. This fragment stays where it is and
        // does not navigate itself.
        Intent goCollUpdate = new Intent(getActivity(), CollaboratorUpdateActivity.class);
        goCollUpdate.putExtra("analysisObject", analysisObject);
        goCollUpdate.putExtra("objectColaborador",objectColaborador);
        startActivity(goCollUpdate);
    }

    /**
     * The modal cannot be cancelled; only its accept button closes it and replaces the screen with
     * CollaboratorFragment. The local txtMessage shadows the field, so the loading dialog's text
     * view reference is left alone.
     */
    private void showModal(String titulo, String mensaje) {
        View view = getLayoutInflater().inflate(R.layout.dialog_success, null);
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
        build.setCancelable(false);
        build.setView(view);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        Button btnAceptar = view.findViewById(R.id.btnAceptar);

        txtMessage.setText(mensaje);
        txtTitle.setText(titulo);
        AlertDialog alertDialog = build.create();
        alertDialog.show();

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                UtilMetodos.setFragment(getActivity(), new CollaboratorFragment(), null);
            }
        });

    }

    /**
     * Each call replaces both txtMessage and dialog, so only the newest loading dialog can be
     * updated or hidden.
     */
    protected void showAlertDialog(String message) {
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder build = new AlertDialog.Builder(getContext());
        build.setCancelable(false);
        build.setView(view);
        txtMessage = view.findViewById(R.id.txtMessage);
        txtMessage.setText(message);
        dialog = build.create();
        dialog.show();
    }

    /**
     * Does nothing when no dialog was created or when the held one is already dismissed.
     */
    public void hideAlertDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private void showModalRechazar(String message) {
        View view = getLayoutInflater().inflate(R.layout.rechazar_colaborador, null);
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
        build.setCancelable(false);
        build.setView(view);
        TextView txtMessageApiIntercord = view.findViewById(R.id.txtMessageApiIntercord);
        EditText editMessage = view.findViewById(R.id.editMessage);
        Button btnCancelar = view.findViewById(R.id.btnCancelar);
        Button btnAceptar = view.findViewById(R.id.btnAceptar);
        // Storing the rejection dialog in the shared field lets rejectCandidate dismiss it, and it
        // replaces any loading dialog reference held there.
        dialog = build.create();
        dialog.show();

        txtMessageApiIntercord.setText(message);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog; no rejection request is sent.
                dialog.dismiss();
            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String motive = editMessage.getText().toString();
                // A blank or whitespace-only reason marks the field with an error and sends
                // nothing. Otherwise the untrimmed text is sent as the reason.
                if (!motive.trim().equals("")) {
                    rejectCandidate(editMessage.getText().toString(), objectColaborador);
                } else {
                    editMessage.requestFocus();
                    editMessage.setError("Campo requerido");
                }
            }
        });
    }

    private void rejectCandidate(String message, CollaboratorResponse objectColaborador) {

        HashMap<String, String> request = new HashMap<>();
        request.put("code",objectColaborador.getCode() );
        request.put("obs", message);
        // The audit user is the signed-in user's stored identityNumber, as in compareImages.
        request.put("auditUser", sharedPreferences.getString("identityNumber",""));
        // The update is sent as a PUT to the hiring candidate path, with the collaborator code and
        // the reason as obs.
        request.put("method","put" );
        request.put("intercorpPath", "/irdghr/hiring/v1/candidate");

        // This observer uses the fragment as its owner. On success it closes the rejection dialog,
        // fires the email request and returns to CollaboratorFragment without waiting for the
        // email result. On a null result it shows a connection error modal.
        viewModel.updateColaborador(request,getContext()).observe(this, new Observer<ResultService>() {
            @Override
            public void onChanged(ResultService result) {

                if(result != null){
                    dialog.dismiss();
                    sendEmail(message,objectColaborador);
                    UtilMetodos.setFragment(getActivity(), new CollaboratorFragment(), null);
                }else{
                    dialog.dismiss();
                    showModal("ERROR","Ocurrió un error de conexión");
                }
            }
        });
    }

    /**
     * Builds a nested payload: the rejected collaborator's data sits under usuarioRechazado, next
     * to the reason, subject and a Date object. That Date value is why the outer map holds Object
     * values.
     */
    private void sendEmail(String motivo, CollaboratorResponse objectColaborador) {
        HashMap<String, String> usuarioRechazado = new HashMap<>();
        usuarioRechazado.put("code", objectColaborador.getCode());
        usuarioRechazado.put("names", objectColaborador.getNombre());
        usuarioRechazado.put("maternalSurname", objectColaborador.getApellidoMaterno());
        usuarioRechazado.put("paternalSurname", objectColaborador.getApellidoPaterno());
        usuarioRechazado.put("status", objectColaborador.getStatus());
        usuarioRechazado.put("location", objectColaborador.getUbicacion());
        usuarioRechazado.put("dateEntry", objectColaborador.getFechaIngreso());
        usuarioRechazado.put("nationalId", objectColaborador.getNumeroDocumento());
        usuarioRechazado.put("nationalType", objectColaborador.getTipoDocumento());
        usuarioRechazado.put("identityType", objectColaborador.getTipoIdentidad());
        usuarioRechazado.put("organization", objectColaborador.getOrganizacion());
        usuarioRechazado.put("attempt", objectColaborador.getAttempt());
        usuarioRechazado.put("dateOfBirth", objectColaborador.getDateOfBirth());
        usuarioRechazado.put("maxAttempt",objectColaborador.getMaxAttempt());
        // The company code comes from the stored organizationCode, or an empty string when none is
        // saved.
        usuarioRechazado.put("companyCode",sharedPreferences.getString("organizationCode",""));

        HashMap<String, Object> request = new HashMap<>();
        request.put("userPoolId", "YOUR_USER_POOL_ID");
        request.put("auditUser", sharedPreferences.getString("identityNumber",""));
        request.put("usuarioRechazado", usuarioRechazado);
        request.put("motivoRechazo", motivo);
        request.put("fechaRechazo", new Date());
        request.put("asunto","Candidato Rechazado");
        viewModel.sendEmail(request,getContext()).observe(getActivity(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer result) {
                // Both branches only log; only a response of 200 counts as success, and a null
                // result takes the else branch.
                if(result != null && result == 200){
                    Log.e(TAG, "onChanged: result OK : 200" );
                }else{
                    Log.e(TAG, "onChanged: result OK : "+result );
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnCapturar:
                Intent goToCapture = new Intent(getActivity(), CaptureDocumetoActivity.class);
                // The capture screen's result returns through onActivityResult with this request
                // code.
                startActivityForResult(goToCapture, RECOGNITION_ACTIVITY_REQUEST_CODE);
                break;

            case R.id.btnVerificar:
                // urlPath is set here, because the verify button is only enabled after a
                // successful capture result.
                uploadFile(urlPath);
                break;
        }
    }
}
