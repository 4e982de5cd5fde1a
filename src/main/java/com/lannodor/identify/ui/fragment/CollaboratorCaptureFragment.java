/*
 * Shows a collaborator's record and lets the user photograph their identity card, then sends that
 * card for text extraction. The record arrives in the fragment arguments. Control runs from
 * btnCapturar to the capture activity, then through onActivityResult to obtenerRutaDocumento,
 * which decodes a downsampled bitmap and hands it to setImageCapture and deteccionRostro to draw a
 * face overlay. btnProcesar then goes to uploadFile, which puts the full file in Amplify Storage,
 * and to catureTextCard, which posts the stored key with the record to the view model. That call
 * either shows a result card or moves on to CollaboratorCompareFragment. The static pathDCIM, the
 * imgFile field and the loading dialog fields carry state between these steps, so processing only
 * works after a capture.
 */
package com.lannodor.identify.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.options.StorageUploadFileOptions;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.lannodor.identify.R;
import com.lannodor.identify.network.response.CollaboratorResponse;
import com.lannodor.identify.network.response.TextTractResponse;
import com.lannodor.identify.ui.activity.CaptureDocumetoActivity;
import com.lannodor.identify.utilitary.UtilMetodos;
import com.lannodor.identify.viewModel.ColaboradorViewModel;
import com.lannodor.identify.vision.patch.FaceView;
import com.lannodor.identify.vision.patch.SafeFaceDetector;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CollaboratorCaptureFragment extends Fragment implements View.OnClickListener {

    /**
     * Request codes that let onActivityResult tell the two capture paths apart: the custom
     * activity returns its path in the "pathImage" extra, while the system camera writes into the
     * file prepared beforehand.
     */
    private static final int CUSTOM_CAMERA_REQUEST_CODE = 9090;
    public static final int REQUEST_CAMERA_SEND_ALERT = 1000;

    /**
     * Static, so shared by every instance; pathDCIM holds the path of the latest capture that
     * obtenerRutaDocumento decodes, set either from the custom activity's result or by
     * getImageFileCompat before the system camera starts.
     */
    private static String nameImage = "", pathDCIM = "";

    private View rootView;

    private LinearLayout linearFace;

    private Button btnCapturar, btnProcesar;
    private CardView cardViewData;

    /**
     * Assigned only in obtenerRutaDocumento and read by the btnProcesar click and by
     * showModalResultCard, which is why btnProcesar starts disabled.
     */
    private File imgFile;
    /**
     * True from initView until setImageCapture sets it false once a captured image is shown.
     */
    private Boolean isCaptureImagen;
    private TextView txtNombre, txtNroDocumento, txtFecha, txtUbicacion, txtEmpresa, txtTipoIdentidad;

    private SharedPreferences sharedPreferences;
    /**
     * The loading dialog and its message view, both replaced by each showAlertDialog call; upload
     * progress writes into txtMessage and hideAlertDialog dismisses dialog.
     */
    private AlertDialog dialog;
    TextView txtMessage;
    private ColaboradorViewModel viewModel;

    private CollaboratorResponse objectColaborador;

    public CollaboratorCaptureFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the record as a Serializable under "object", the same key onCreate reads back;
     * initView reads the record without a null check, so the fragment should be built through this
     * factory.
     */
    public static CollaboratorCaptureFragment newInstance(CollaboratorResponse objectColaborador) {

        CollaboratorCaptureFragment fragment = new CollaboratorCaptureFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("object", objectColaborador);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so this fragment receives the toolbar's home item in onOptionsItemSelected.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            objectColaborador = (CollaboratorResponse) getArguments().getSerializable("object");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_collaborator_capture, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        initView(view);
        setToolbar(view);
    }

    private void initView(View view) {

        // Passing the fragment as owner scopes the view model to this fragment rather than to the
        // activity.
        viewModel = new ViewModelProvider(this).get(ColaboradorViewModel.class);

        // catureTextCard reads "identityNumber" from these preferences for both the auditUser and
        // user parameters.
        sharedPreferences = getActivity().getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE);

        cardViewData = view.findViewById(R.id.cardViewData);
        linearFace = view.findViewById(R.id.linearFace);

        btnProcesar = view.findViewById(R.id.btnProcesar);
        // Stays disabled until setImageCapture enables it, because processing needs imgFile from a
        // completed capture.
        btnProcesar.setEnabled(false);

        btnCapturar = view.findViewById(R.id.btnCapturar);
        isCaptureImagen = true;

        btnCapturar.setOnClickListener(this);
        btnProcesar.setOnClickListener(this);


        txtNombre = view.findViewById(R.id.txtNombre);
        txtNroDocumento = view.findViewById(R.id.txtNroDocumento);
        txtFecha = view.findViewById(R.id.txtFecha);
        txtUbicacion = view.findViewById(R.id.txtUbicacion);
        txtEmpresa = view.findViewById(R.id.txtEmpresa);
        txtTipoIdentidad = view.findViewById(R.id.txtTipoIdentidad);

        txtNombre.setText(objectColaborador.getNombre());
        txtNroDocumento.setText(objectColaborador.getNumeroDocumento());
        txtFecha.setText(objectColaborador.getFechaIngreso());
        txtUbicacion.setText(objectColaborador.getUbicacion());
        txtEmpresa.setText(objectColaborador.getOrganizacion());
        txtTipoIdentidad.setText(objectColaborador.getTipoIdentidad());



    }

    /**
     * Installs the layout's toolbar as the activity's support action bar with an empty title and
     * an up arrow tinted colorNegro; the arrow tap arrives in onOptionsItemSelected.
     */
    private void setToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            Drawable upArrow = DrawableCompat.wrap(ResourcesCompat.getDrawable
                    (getResources(), R.drawable.ic_atras, null));

            DrawableCompat.setTint(upArrow, getResources().getColor(R.color.colorNegro));

            actionBar.setHomeAsUpIndicator(upArrow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Leaves this screen by popping the back stack, then still falls through to the
            // superclass result.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnCapturar:

                utilizarCamaraCustom();

                break;

            case R.id.btnProcesar:

                // imgFile is set here only because the button is enabled after a capture has been
                // decoded.
                uploadFile(imgFile.getAbsolutePath());

                break;
        }
    }

    private void utilizarCamaraCustom() {
        Intent intent = new Intent(getActivity(), CaptureDocumetoActivity.class);
        startActivityForResult(intent, CUSTOM_CAMERA_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes end in obtenerRutaDocumento on RESULT_OK; any other result is ignored
        // and the current image stays.
        if (requestCode == REQUEST_CAMERA_SEND_ALERT) {
            if (resultCode == getActivity().RESULT_OK) {

                obtenerRutaDocumento();
            }

        } else if (requestCode == CUSTOM_CAMERA_REQUEST_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                // Only the custom activity path reads the file path from the result; the system
                // camera path relies on pathDCIM already set by getImageFileCompat.
                pathDCIM = data.getStringExtra("pathImage");

                obtenerRutaDocumento();
            }
        }

    }

    /**
     * Makes sure the images directory exists, decodes the file at pathDCIM at reduced size and
     * shows it; the returned path is not used by the shown caller.
     */
    private String obtenerRutaDocumento() {

        File filePath = new File(getImagesDirectory());

        if (!filePath.exists()) filePath.mkdirs();

        imgFile = new File(pathDCIM);
        Bitmap bitmap;
        int sampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the sample
        // size can be chosen before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

        // Halve the sample size until the decoded image would fall under 200px on a side
        while (true) {
            // Worked example for a 4000x3000 photo: halves give 2000x1500 so size 2, then 1000x750
            // so 4, then 500x375 so 8; at 8 the next halves are 250x187, 187 is under 200, and the
            // loop stops with about 500x375 decoded. Sources under 400px on either side, or with
            // unreadable bounds, keep size 1.
            if (options.outWidth / sampleSize / 2 < 200 || options.outHeight / sampleSize / 2 < 200)
                break;
            sampleSize = sampleSize * 2;
        }

        // The loop only produces powers of two, which is the form inSampleSize uses.
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

        setImageCapture(bitmap);

        return imgFile.getAbsolutePath();
    }


    /**
     * Reads the EXIF orientation of the file and returns a copy of the bitmap rotated by 90, 180
     * or 270 degrees; any other orientation uses the identity matrix, nothing is written back to
     * the file, and an EXIF read failure returns null.
     */
    public static Bitmap rotarImagenAndSave(File imgFile, Bitmap bitmap) {

        try {
            ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();

            switch (rotation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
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
                default:
                    break;
            }

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the path under UtilMetodos.getDirApp and creates it if missing through
     * checkDirectory.
     */
    public static String getImagesDirectory() {
        return checkDirectory(UtilMetodos.getDirApp() + "/Media/Images");
    }

    /**
     * Creates any missing directories but ignores the result of mkdirs, so the path is returned
     * even when creation fails.
     */
    public static String checkDirectory(String path) {

        File file = new File(path);

        if (!file.exists()) {

            file.mkdirs();
        }

        return path;
    }

    /**
     * System camera path: getImageFileCompat sets pathDCIM before launch, so the
     * REQUEST_CAMERA_SEND_ALERT branch of onActivityResult can decode the file the camera wrote.
     */
    public void utilizarCamara() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageFile = getImageFileCompat(getActivity().getApplicationContext());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
        startActivityForResult(intent, REQUEST_CAMERA_SEND_ALERT);
    }

    /**
     * Creates an empty file in the public DCIM folder, prefixed with a timestamp, and exposes it
     * through the app's FileProvider authority so the camera app can write into it; on IOException
     * it returns null and pathDCIM keeps its previous value.
     */
    public static Uri getImageFileCompat(Context context) {
        nameImage = getCustomDate("yyyyMMddHHmmss");
        File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        try {
            File file = File.createTempFile(nameImage, ".jpg", filePath);

            nameImage = nameImage + ".jpg";

            pathDCIM = file.getAbsolutePath();

            return FileProvider.getUriForFile(context, "com.lannodor.identify.provider", file);
        } catch (IOException e) {
            // Error occurred while creating the File
            e.printStackTrace();

            return null;
        }


    }

    /**
     * Formats the current time with the default locale; for "yyyyMMddHHmmss" the result is
     * fourteen digits.
     */
    public static String getCustomDate(String format) {
        Date d = Calendar.getInstance().getTime();
        return new SimpleDateFormat(format).format(d);
    }

    /**
     * Swaps the data card for the face panel and turns btnProcesar into an enabled, accent-tinted
     * "Continuar" button before running detection on the decoded bitmap.
     */
    private void setImageCapture(Bitmap bitmap) {
        cardViewData.setVisibility(View.GONE);
        linearFace.setVisibility(View.VISIBLE);

        isCaptureImagen = false;

        btnProcesar.setText("Continuar");
        btnProcesar.setEnabled(true);

        btnProcesar.getBackground().setTint(getContext().getResources().getColor(R.color.colorAccent));

        deteccionRostro(bitmap);
    }


    /**
     * Builds a non-tracking detector with all landmarks and wraps it in SafeFaceDetector. It runs
     * one detection on the bitmap, hands the faces to the FaceView overlay, then releases the
     * detector.
     */
    private void deteccionRostro(Bitmap bitmap) {

        FaceDetector detector = new FaceDetector.Builder(getContext())
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();

        Detector<Face> safeDetector = new SafeFaceDetector(detector);

        // We can now create a new frame for the bitmap and use the detector.
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        SparseArray<Face> faces = safeDetector.detect(frame);

        // When the detector's dependencies are not available the faces result can come back empty;
        // low storage is checked only as a likely reason to report.
        if (!safeDetector.isOperational()) {

            Log.w("TAG", "Face detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver just returns the current sticky intent without
            // registering anything, so a non-null result means the low-storage broadcast is in
            // effect.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(getActivity(), R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("TAG", getString(R.string.low_storage_error));
            }
        }

        FaceView overlay = rootView.findViewById(R.id.faceView);
        overlay.setContent(bitmap, faces);

        // Although detector may be used multiple times for different images, it should be released
        // when it is no longer needed in order to free native resources.
        safeDetector.release();
    }


    /**
     * Uploads the captured file under "<documentNumber>/person-id-card_<epoch millis>.jpg", so
     * each attempt gets a distinct key inside the collaborator's folder. The success callback
     * continues to text extraction on the main thread, and the failure callback closes the loading
     * dialog and shows a retry message.
     */
    private void uploadFile(String pathImage) {

        showAlertDialog("Cargando imagen");

        File file = new File(pathImage);
        Long fechaActual = new Date().getTime();
        String rutaStorage = objectColaborador.getNumeroDocumento() + "/" + "person-id-card_" + fechaActual + ".jpg";

        Amplify.Storage.uploadFile(
                rutaStorage,
                file,
                StorageUploadFileOptions.defaultInstance(),
                progress -> {
                    // Storage callbacks run on a worker thread, so views are touched on the main one.
                    requireActivity().runOnUiThread(() -> txtMessage.setText("Cargando imagen " + (int) (progress.getFractionCompleted() * 100) + "%"));
                    Log.e("MyAmplifyApp", "Fraction completed: " + progress.getFractionCompleted());
                },
                result -> {
                    requireActivity().runOnUiThread(() -> catureTextCard(file.getAbsolutePath(), result.getKey(), objectColaborador));
                },
                errorUpload -> {
                    hideAlertDialog();
                    requireActivity().runOnUiThread(() -> showModal("Información", "Se interrumpió la operación de carga debido a un problema de conexión, intenta nuevamente por favor."));
                    Log.e("MyAmplifyApp", "Upload failed", errorUpload);
                }
        );
    }

    /**
     * Builds the request map from the record, the logged user's identity number and the storage
     * key, then observes the view model's textract result with the view lifecycle owner so updates
     * stop once the view is destroyed.
     */
    private void catureTextCard(String path, String key, CollaboratorResponse objectColaborador) {

        String nombres = objectColaborador.getNombre().trim() + " " + objectColaborador.getApellidoPaterno().trim() + " " + objectColaborador.getApellidoMaterno().trim();
        HashMap parameters = new HashMap<>();

        parameters.put("code", objectColaborador.getCode());
        parameters.put("auditUser", sharedPreferences.getString("identityNumber", ""));
        // Amplify Storage keeps guest-level uploads under the "public/" prefix, so this forms the
        // object's full path in the bucket from the key the upload returned.
        parameters.put("person-id-card", "public/" + key);
        parameters.put("fechaIngreso", objectColaborador.getFechaIngreso());
        parameters.put("dni", objectColaborador.getNumeroDocumento());
        parameters.put("name", nombres);
        parameters.put("nationalType", objectColaborador.getTipoDocumento());
        parameters.put("identityType", objectColaborador.getTipoIdentidad());
        parameters.put("bucket", "identify-prod");
        parameters.put("user", sharedPreferences.getString("identityNumber", ""));
        parameters.put("attemptIr", objectColaborador.getAttempt());
        parameters.put("maxAttempt", objectColaborador.getMaxAttempt());
        parameters.put("sede", objectColaborador.getUbicacion());
        parameters.put("empresa", objectColaborador.getOrganizacion());
        parameters.put("ubicacion", objectColaborador.getUbicacion());
        parameters.put("plataforma", "Android");


        viewModel.textract(parameters, getContext()).observe(getViewLifecycleOwner(), new Observer<TextTractResponse>() {
            @Override
            public void onChanged(TextTractResponse textTractResponse) {
                // A null response is reported as a location problem; a non-null message is shown
                // as an error; otherwise the extracted fields are checked.
                if (textTractResponse != null) {

                    if (textTractResponse.getMessage() != null) {
                        hideAlertDialog();
                        showModal("Ocurrió un error", "" + textTractResponse.getMessage());

                    } else {
                        hideAlertDialog();
                        String nombreCompleto = textTractResponse.getAnalysisIR().getNames().trim() + " " + textTractResponse.getAnalysisIR().getPaternalSurname().trim() + " " + textTractResponse.getAnalysisIR().getMaternalSurname().trim();
                        Boolean nombre = false;
                        Boolean documento = false, fechaNacimiento = false;

                        // Each flag marks a field the extraction left blank; a null nationalId or
                        // date of birth is not flagged, only an empty string is.
                        if (nombreCompleto.trim().equals("")) {
                            nombre = true;
                        }

                        if(textTractResponse.getAnalysisIR().getNationalId() != null ){
                            if(textTractResponse.getAnalysisIR().getNationalId().equals("")){
                                documento = true;
                            }
                        }

                        if(textTractResponse.getAnalysisIR().getDateOfBirth() != null){
                            if(textTractResponse.getAnalysisIR().getDateOfBirth().equals("")){
                                fechaNacimiento =true;
                            }
                        }

                        // Only the document flag decides the outcome: when set, the result card
                        // lists the missing fields; otherwise the flow continues even if the name
                        // or birth date are blank.
                        if (documento) {
                            showModalResultCard(nombre, documento, fechaNacimiento);
                        } else {

                            objectColaborador.setId(textTractResponse.getId());
                            // attemptIr becomes the previous attempt plus one, e.g. "2" becomes
                            // "3", before attempt is replaced by the count returned in the
                            // response; a non-numeric attempt makes parseInt throw.
                            objectColaborador.setAttemptIr("" + (Integer.parseInt(objectColaborador.getAttempt()) + 1));
                            objectColaborador.setAttempt(textTractResponse.getAttempt());

                            // Passes both the local file path and the storage key so the next
                            // screen can use the same image.
                            UtilMetodos.setFragment(getActivity(), CollaboratorCompareFragment.newInstance(path, key, objectColaborador), null);
                        }

                    }

                } else {
                    hideAlertDialog();
                    showModal("Información", "El cantidato no cuenta con ubicación");
                }

            }
        });


    }

    /**
     * Shows the captured card, rotated by its EXIF orientation, with a label for each field the
     * extraction missed; the dialog cannot be cancelled and closes only through btnCancelar.
     */
    private void showModalResultCard(Boolean nombre, Boolean documento, Boolean fechaNacimiento) {
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_result_card, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(viewInflated);

        // Decodes the file at full resolution, unlike the downsampled bitmap used for face
        // detection.
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        TextView txtDocumento = viewInflated.findViewById(R.id.txtDocumento);
        TextView txtFechaNacimiento = viewInflated.findViewById(R.id.txtFechaNacimiento);
        TextView txtNombre = viewInflated.findViewById(R.id.txtNombre);

        txtDocumento.setVisibility((documento) ? View.VISIBLE : View.GONE);
        txtFechaNacimiento.setVisibility((fechaNacimiento) ?  View.VISIBLE : View.GONE);
        txtNombre.setVisibility((nombre) ? View.VISIBLE : View.GONE);

        ImageView imagenDocumento = viewInflated.findViewById(R.id.imagenDocumento);
        imagenDocumento.setImageBitmap(rotarImagenAndSave(new File(imgFile.getAbsolutePath()), bitmap));


        Button btnCancelar = viewInflated.findViewById(R.id.btnCancelar);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Each call replaces the dialog and txtMessage fields, and the dialog cannot be cancelled, so
     * it closes only through hideAlertDialog.
     */
    protected void showAlertDialog(String message) {
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setView(viewInflated);
        txtMessage = viewInflated.findViewById(R.id.txtMessage);
        txtMessage.setText(message);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The null check covers a call made before any loading dialog has been shown.
     */
    public void hideAlertDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }


    /**
     * Uses its own local dialog, separate from the loading one, which can only be closed through
     * btnAceptar.
     */
    private void showModal(String title, String message) {
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setView(viewInflated);

        TextView txtTitle = viewInflated.findViewById(R.id.txtTitle);
        TextView txtMessage = viewInflated.findViewById(R.id.txtMessage);
        Button btnAceptar = viewInflated.findViewById(R.id.btnAceptar);

        txtMessage.setText(message);
        txtTitle.setText(title);

        AlertDialog dialog = builder.create();
        dialog.show();

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }
}
