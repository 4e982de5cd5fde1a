/*
 * First step of a password reset. The user enters a document number, and the app fetches that
 * collaborator's data through ColaboradorViewModel, has it decrypted and reads the email from the
 * resulting JSON. It then asks Amplify to start a reset with the same value as the username. When
 * Amplify asks for the emailed code, ChangeRestPasswordFragment is shown in R.id.reset_container
 * with the username and email. When Amplify fails, the backend is notified instead, and a modal
 * tells the user and closes the activity once accepted. Each step is started from the previous
 * step's LiveData observer or Amplify callback.
 */
package com.lannodor.identify.ui.fragment.auth;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.lannodor.identify.R;
import com.lannodor.identify.entity.ColaboradorEntity;
import com.lannodor.identify.network.response.NotificarRestPassResponse;
import com.lannodor.identify.utilitary.UtilMetodos;
import com.lannodor.identify.viewModel.ColaboradorViewModel;

import java.util.HashMap;
import java.util.List;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener {
    /**
     * Key under which newInstance stores the username in the arguments bundle.
     */
    private static final String USER_NAME = "username";
    private TextInputLayout tilUsername;

    private TextInputEditText tietUsername;

    private Button btNext;

    private ColaboradorViewModel viewModel;

    /**
     * Loading dialog created by showAlertDialog and closed by hideAlertDialog; showModal keeps its
     * own local dialog.
     */
    private AlertDialog dialog;

    public ResetPasswordFragment() {
        // Required empty public constructor
    }

    public static ResetPasswordFragment newInstance(String username) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        args.putString(USER_NAME, username);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rest_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ViewModel is scoped to this fragment, so it survives configuration changes along
        // with the fragment.
        viewModel = new ViewModelProvider(this).get(ColaboradorViewModel.class);
        initview(view);
        setToolbar(view);
    }

    private void initview(View view) {
        btNext = view.findViewById(R.id.btNext);
        tilUsername = view.findViewById(R.id.tilUsername);
        tietUsername = view.findViewById(R.id.tietUsername);
        btNext.setOnClickListener(this);
    }

    /**
     * Rejects only an empty or all-whitespace entry, showing the error on tilUsername and focusing
     * the field.
     */
    private boolean validarCampo()
    {
        if (tietUsername.getText().toString().trim().isEmpty()) {
            tilUsername.setError("Campo requerido");
            tietUsername.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * documento and correo are not sent to Amplify; they are kept for the next screen or for the
     * failure notification. The reset uses the trimmed field text, which matches documento when
     * the call comes through desencriptarData.
     */
    private void resetPassword(String documento, String correo) {
        showAlertDialog("Enviando código");
        Amplify.Auth.resetPassword(
                tietUsername.getText().toString().trim(),
                result -> {
                    hideAlertDialog();
                    // The next step is compared by its text, ignoring case. Any other step closes
                    // the dialog and only logs, leaving the user on this screen.
                    if(result.getNextStep().getResetPasswordStep().toString().equalsIgnoreCase("CONFIRM_RESET_PASSWORD_WITH_CODE"))
                    {
                        setFragment(getActivity(), ChangeRestPasswordFragment.newInstance(tietUsername.getText().toString().trim(),correo), null);
                    }
                        Log.i("AuthQuickstart", result.toString());
                },
                error -> {
                    hideAlertDialog();
                    // Any reset error triggers the backend notification. LiveData.observe must be
                    // called on the main thread, hence runOnUiThread.
                    requireActivity().runOnUiThread(() -> notificarRestPassword(documento, correo));
                    Log.e("AuthQuickstart", error.toString());
                }
        );
    }

    /**
     * Non-cancelable notice showing the entered document and a message built from
     * R.string.message_notfi with the email. The only way out is Aceptar, which closes the dialog
     * and finishes the activity.
     */
    private void showModal(String correo) {
        View view = getLayoutInflater().inflate(R.layout.dialog_notifi_pass, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(view);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        TextView txtDocumento = view.findViewById(R.id.txtdocumento);
        Button btnAceptar = view.findViewById(R.id.btnAceptar);
        txtDocumento.setText(tietUsername.getText().toString());
        txtMessage.setText(String.format(getResources().getString(R.string.message_notfi), correo));
        AlertDialog  dialog = builder.create();
        // The height is set to 80% of the screen height before show: for example, 2000 px gives
        // (int)(2000 * 0.8) = 1600 px.
        dialog.getWindow().getAttributes().height = (int) (UtilMetodos.getDeviceMetrics(getContext()).heightPixels * 0.8);
        dialog.show();
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
    }

    private void validarDocumento() {
        if (validarCampo()) {
            getDatosColaborador(tietUsername.getText().toString().trim());
        }
    }

    /**
     * The observer is bound to this fragment's lifecycle. A null result shows a generic error
     * toast. Otherwise newlines are removed before the result is sent for decryption, so a value
     * wrapped across lines arrives as one string.
     */
    private void getDatosColaborador(String documento) {
        viewModel.datosColaborador(documento).observe(this, new Observer<String>() {
            @Override
            public void onChanged(String resultado) {

                if (resultado != null) {
                    Log.e("resultado : ", "" + resultado);
                    desencriptarData(resultado.replaceAll("\n", ""), documento);
                } else {
                    Toast.makeText(requireContext(), "Ocurrio un errror", Toast.LENGTH_SHORT).show();
                    Log.e("ERROR", "nno entroo");
                }

            }
        });
    }

    /**
     * Sends a map with operation "decrypt" and the data to viewModel.encryption. The returned JSON
     * is parsed into ColaboradorEntity with Gson, and its email is passed to resetPassword
     * together with the original document number.
     */
    private void desencriptarData(String resultado, String documento) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("operation", "decrypt");
        map.put("data", resultado);

        viewModel.encryption(map).observe(this, new Observer<String>() {
            @Override
            public void onChanged(String res) {
                ColaboradorEntity colaborador = new Gson().fromJson(res, ColaboradorEntity.class);
                Log.e("el Correo es :", " : " + colaborador.getEmail());
                resetPassword(documento, colaborador.getEmail());
            }
        });
    }

    /**
     * Sends the document number with an empty map. A non-null response opens the modal for correo;
     * a null one is only logged and the user sees no message.
     */
    private void notificarRestPassword(String documento, String correo)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        viewModel.notificarRestPassword(documento,map).observe(this, new Observer<NotificarRestPassResponse>() {
            @Override
            public void onChanged(NotificarRestPassResponse notificarRestPassResponse) {
                if(notificarRestPassResponse != null)
                {
                    Log.e("SUCCESS", " notificarRestPassword");
                    showModal(correo);
                }else{
                    Log.e("ERROR", " notificarRestPassword");
                }
                
            }
        });
    }
    @Override
    public void onClick(View view) {
        // Only btNext is registered with this listener.
        switch (view.getId()) {
            case R.id.btNext:
                validarDocumento();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up finishes the host activity rather than popping the back stack.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            Drawable upArrow = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_atras, null);
            Drawable wrappedDrawable = DrawableCompat.wrap(upArrow);
            DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.colorNegro));
            actionBar.setHomeAsUpIndicator(wrappedDrawable);
        }
    }

    protected void showAlertDialog(String message) {
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setView(view);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        txtMessage.setText(message);
        dialog = builder.create();
        dialog.show();
    }

    public void hideAlertDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    /**
     * Shows fragment in R.id.reset_container with a fade and adds the transaction to the back
     * stack, so Up on the next screen returns here. A non-null bundle becomes the fragment's
     * arguments, replacing any set by newInstance. A null fragment does nothing.
     */
    public static void setFragment(FragmentActivity fragmentActivity,
                                   Fragment fragment, Bundle bundle) {

        if (fragment != null) {
            if (bundle != null) {
                fragment.setArguments(bundle);
            }

            FragmentManager fragmentManager = fragmentActivity
                    .getSupportFragmentManager();

            // res chooses between the two transactions below. It is set when a visible fragment's
            // getName() equals the new fragment's getSimpleName().
            boolean res = false;

            List<Fragment> listFrament = fragmentManager.getFragments();

            if (listFrament != null) {
                for (Fragment frgAux : listFrament) {

                    if (frgAux != null) {

                        if (frgAux.isVisible()
                                && frgAux
                                .getClass()
                                .getName()
                                .equals(fragment.getClass()
                                        .getSimpleName())) {
                            res = true;
                        }

                    }

                }

            }

            if (res == false) {

                fragmentManager
                        .beginTransaction()
                        .replace(R.id.reset_container, fragment)
                        .setTransitionStyle(
                                FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .addToBackStack(null).commit();

            } else {

                // This form also removes the fragment before replacing. Both forms use the same
                // container, transition and back-stack entry.
                fragmentManager
                        .beginTransaction()
                        .remove(fragment)
                        .replace(R.id.reset_container, fragment)
                        .setTransitionStyle(
                                FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .addToBackStack(null).commit();

            }

        }
    }
}
