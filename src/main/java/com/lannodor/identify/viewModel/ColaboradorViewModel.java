/*
 * Each method takes a request body as a map with any value type, copies it into a HashMap and
 * passes it to the repository, along with the Context where one is given. It returns the
 * repository's LiveData to the screen. The view model keeps no state besides the repository
 * reference.
 */
package com.lannodor.identify.viewModel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.lannodor.identify.entity.ResultService;
import com.lannodor.identify.network.repository.ColaboradorRespository;
import com.lannodor.identify.network.response.CompareImagesResponse;
import com.lannodor.identify.network.response.CompareResponse;
import com.lannodor.identify.network.response.EncryptionResponse;
import com.lannodor.identify.network.response.NotificarRestPassResponse;
import com.lannodor.identify.network.response.TextTractResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each screen's request to ColaboradorRespository; every call starts a new request.
 */
public class ColaboradorViewModel extends ViewModel {

    /**
     * Obtained through getInstance once per view model and used by every method.
     */
    private final ColaboradorRespository repository = ColaboradorRespository.getInstance();

    public LiveData<EncryptionResponse> cantidateCompany(Map<String, ?> body, Context context) {
        // The copy is shallow: later puts or removes on the caller's map don't reach the request,
        // but mutable values inside it are shared. Accepting Map<String, ?> lets a screen pass,
        // e.g., a Map<String, String>.
        return repository.cantidateCompany(new HashMap<>(body), context);
    }

    public LiveData<EncryptionResponse> cantidateLocation(Map<String, ?> body, Context context) {
        return repository.cantidateLocation(new HashMap<>(body), context);
    }

    public LiveData<String> encryption(Map<String, ?> body) {
        return repository.encryption(new HashMap<>(body));
    }

    public LiveData<CompareResponse> startCompare(Map<String, ?> body, Context context) {
        return repository.startCompare(new HashMap<>(body), context);
    }

    public LiveData<CompareImagesResponse> responseCompare(Map<String, ?> body, Context context) {
        return repository.responseCompare(new HashMap<>(body), context);
    }

    public LiveData<ResultService> updateColaborador(Map<String, ?> body, Context context) {
        return repository.updateColaborador(new HashMap<>(body), context);
    }

    public LiveData<Integer> sendEmail(Map<String, ?> body, Context context) {
        return repository.sendEmail(new HashMap<>(body), context);
    }

    public LiveData<TextTractResponse> textract(Map<String, ?> body, Context context) {
        return repository.textract(new HashMap<>(body), context);
    }

    /**
     * The document number goes to the repository unchanged, with no body and no Context.
     */
    public LiveData<String> datosColaborador(String documento) {
        return repository.datosColaborador(documento);
    }

    /**
     * Here the document number travels apart from the copied body, and no Context is passed.
     */
    public LiveData<NotificarRestPassResponse> notificarRestPassword(String documento, Map<String, ?> body) {
        return repository.notificarRestPassword(documento, new HashMap<>(body));
    }
}
