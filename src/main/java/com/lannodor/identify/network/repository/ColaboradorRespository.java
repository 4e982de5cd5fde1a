/*
 * Wraps APIService endpoints in methods that each queue one Retrofit call and immediately return a
 * new MutableLiveData, which later receives exactly one value from onResponse or onFailure. A
 * successful reply with a body is published as the parsed object or a value taken from it. HTTP
 * errors, empty bodies and transport failures are published as null, except for textract's 400
 * case and datosColaborador's read failure. Each method builds a fresh Retrofit client and assigns
 * it to the shared apiService field before queuing. Most methods use the Context-taking token
 * builder, while encryption, datosColaborador and notificarRestPassword use Context-free builders.
 */
package com.lannodor.identify.network.repository;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.lannodor.identify.entity.ResultService;
import com.lannodor.identify.network.response.CompareImagesResponse;
import com.lannodor.identify.network.response.CompareResponse;
import com.lannodor.identify.network.response.EncryptionResponse;
import com.lannodor.identify.network.response.NotificarRestPassResponse;
import com.lannodor.identify.network.response.TextTractResponse;
import com.lannodor.identify.network.service.APIService;
import com.lannodor.identify.utilitary.RetrofitBuild;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ColaboradorRespository {

    private final String TAG = "ColaboradorRespository";

    /**
     * Overwritten by every request method with a newly created service, so between calls it only
     * holds the client of the most recent request.
     */
    private APIService apiService;
    /**
     * getInstance creates this on first use and returns the same object afterwards. The public
     * constructor still allows separate instances, each with its own apiService field.
     */
    private static ColaboradorRespository instancia = null;

    public ColaboradorRespository() {
    }

    public static ColaboradorRespository getInstance() {
        if (instancia == null) {
            instancia = new ColaboradorRespository();
        }
        return instancia;
    }

    /**
     * Sends the body map through the token-based client and publishes the parsed
     * EncryptionResponse, or null on any failure. The Context is used only by the builder.
     */
    public MutableLiveData<EncryptionResponse> cantidateLocation(HashMap body, Context context) {
        // A fresh LiveData per call, returned before the request completes, so observers see no
        // value until a callback sets one and never see another call's result.
        final MutableLiveData<EncryptionResponse> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilderToken("https://api-prod.service.example", context).create(APIService.class);
        Call<EncryptionResponse> call = apiService.cantidateLocation(body);
        call.enqueue(new Callback<EncryptionResponse>() {
            @Override
            public void onResponse(Call<EncryptionResponse> call, Response<EncryptionResponse> response) {
                // A 2xx reply without a body, such as a 204, takes the else branch and publishes
                // the same null as an HTTP error.
                if (response.isSuccessful() && response.body() != null) {
                    // setValue rather than postValue is used, which LiveData only allows on the
                    // main thread, so this relies on Retrofit delivering the callback there.
                    mutableLiveData.setValue(response.body());
                } else {
                    mutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<EncryptionResponse> call, Throwable t) {
                // Network errors, timeouts and body conversion failures end here. The message is
                // logged and observers get null, so they cannot tell this apart from an HTTP
                // error.
                Log.e(TAG, "onFailure:authenticate " + t.getMessage());
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }

    /**
     * Same flow and result type as cantidateLocation, but aimed at the cantidateCompany endpoint.
     */
    public MutableLiveData<EncryptionResponse> cantidateCompany(HashMap body, Context context) {
        final MutableLiveData<EncryptionResponse> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilderToken("https://api-prod.service.example", context).create(APIService.class);
        Call<EncryptionResponse> call = apiService.cantidateCompany(body);
        call.enqueue(new Callback<EncryptionResponse>() {
            @Override
            public void onResponse(Call<EncryptionResponse> call, Response<EncryptionResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mutableLiveData.setValue(response.body());
                } else {
                    mutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<EncryptionResponse> call, Throwable t) {
                Log.e(TAG, "onFailure:authenticate " + t.getMessage());
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }

    /**
     * Uses getRetrofitBuilder, which takes no Context, and publishes the converted String body
     * unchanged, or null on an HTTP error, empty body or failure.
     */
    public MutableLiveData<String> encryption( HashMap body) {
        final MutableLiveData<String> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilder("https://api-prod.service.example").create(APIService.class);
        Call<String> call = apiService.encryption(body);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mutableLiveData.setValue(response.body());
                } else {
                    mutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "onFailure:authenticate " + t.getMessage());
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }

    /**
     * Same pattern as the methods above with a CompareResponse result. The body map goes straight
     * to startCompare.
     */
    public MutableLiveData<CompareResponse> startCompare(HashMap body, Context context) {
        final MutableLiveData<CompareResponse> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilderToken("https://api-prod.service.example", context).create(APIService.class);
        Call<CompareResponse> call = apiService.startCompare(body);
        call.enqueue(new Callback<CompareResponse>() {
            @Override
            public void onResponse(Call<CompareResponse> call, Response<CompareResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mutableLiveData.setValue(response.body());
                } else {
                    mutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<CompareResponse> call, Throwable t) {
                Log.e(TAG, "onFailure:authenticate " + t.getMessage());
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }

    /**
     * Same pattern with a CompareImagesResponse result, sent to the responseCompare endpoint.
     */
    public MutableLiveData<CompareImagesResponse> responseCompare(HashMap body, Context context) {
        final MutableLiveData<CompareImagesResponse> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilderToken("https://api-prod.service.example", context).create(APIService.class);
        Call<CompareImagesResponse> call = apiService.responseCompare(body);
        call.enqueue(new Callback<CompareImagesResponse>() {
            @Override
            public void onResponse(Call<CompareImagesResponse> call, Response<CompareImagesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mutableLiveData.setValue(response.body());
                } else {
                    mutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<CompareImagesResponse> call, Throwable t) {
                Log.e(TAG, "onFailure:authenticate " + t.getMessage());
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }

    /**
     * Wraps the reply in a ResultService instead of passing the body through. For example, a 200
     * reply with body "OK" publishes ResultService(200, "OK"), so observed codes are always 2xx.
     */
    public MutableLiveData<ResultService> updateColaborador(HashMap body, Context context) {
        final MutableLiveData<ResultService> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilderToken("https://api-prod.service.example", context).create(APIService.class);
        Call<String> call = apiService.updateColaborador(body);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mutableLiveData.setValue(new ResultService(response.code(), response.body()));
                } else {
                    mutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // This handler publishes null without logging the failure, unlike the other
                // methods.
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }

    /**
     * Publishes only the HTTP status code, not the body content. For example, a 202 reply with any
     * body publishes 202, while an error reply or failure publishes null.
     */
    public MutableLiveData<Integer> sendEmail(HashMap body, Context context) {
        final MutableLiveData<Integer> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilderToken("https://api-prod.service.example", context).create(APIService.class);
        Call<ResponseBody> call = apiService.sendEmail(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mutableLiveData.setValue(response.code());
                } else {
                    mutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure:authenticate " + t.getMessage());
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }

    /**
     * Has three outcomes: the parsed body on success, a TextTractResponse carrying the server's
     * error message on a 400, and null in every other case.
     */
    public MutableLiveData<TextTractResponse> textract(HashMap body, Context context) {
        final MutableLiveData<TextTractResponse> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilderToken("https://api-prod.service.example", context).create(APIService.class);
        Call<TextTractResponse> call = apiService.textract(body);
        call.enqueue(new Callback<TextTractResponse>() {
            @Override
            public void onResponse(Call<TextTractResponse> call, Response<TextTractResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mutableLiveData.setValue(response.body());
                } else if(response.code() == 400) {
                    try {
                        // OkHttp's string() consumes the error body, so it can be read only once.
                        // A body that is not JSON, or that lacks "message", throws JSONException
                        // and publishes null.
                        String error = new JSONObject(response.errorBody().string()).getString("message");
                        TextTractResponse textract = new TextTractResponse();
                        textract.setMessage(error);
                        mutableLiveData.setValue(textract);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        mutableLiveData.setValue(null);
                    }
                }else {
                    // Reached for other error codes, or for a 2xx reply with no body. Retrofit's
                    // body() is null for non-2xx replies, so observers get null here as well.
                    mutableLiveData.setValue(response.body());
                }
            }

            @Override
            public void onFailure(Call<TextTractResponse> call, Throwable t) {
                Log.e(TAG, "onFailure:authenticate " + t.getMessage());
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }

    /**
     * Looks up a record by dni with the API-key builder and publishes the raw body text rather
     * than a parsed object, leaving parsing to the observer.
     */
    public MutableLiveData<String> datosColaborador( String dni) {
        final MutableLiveData<String> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilderApiKey("https://api-prod.service.example").create(APIService.class);
        Call<ResponseBody> call = apiService.datosColaborador(dni);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // If reading the stream throws, this empty default is published instead of
                    // null, so an observer sees "" for a read failure and null for an HTTP error
                    // or transport failure.
                    String respuesta = "";
                    try {
                        respuesta = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mutableLiveData.setValue(respuesta);
                } else {
                    mutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure:authenticate " + t.getMessage());
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }

    /**
     * Takes a ready-made String body and a header map, passes both straight to APIService through
     * the API-key builder, and publishes the parsed reply or null.
     */
    public MutableLiveData<NotificarRestPassResponse> notificarRestPassword(String body, HashMap header) {
        final MutableLiveData<NotificarRestPassResponse> mutableLiveData = new MutableLiveData<>();
        apiService = RetrofitBuild.getRetrofitBuilderApiKey("https://api-prod.service.example").create(APIService.class);
        Call<NotificarRestPassResponse> call = apiService.notificarRestPassword(body, header);
        call.enqueue(new Callback<NotificarRestPassResponse>() {
            @Override
            public void onResponse(Call<NotificarRestPassResponse> call, Response<NotificarRestPassResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mutableLiveData.setValue(response.body());
                } else {
                    mutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<NotificarRestPassResponse> call, Throwable t) {
                Log.e(TAG, "onFailure:authenticate " + t.getMessage());
                mutableLiveData.setValue(null);
            }
        });
        return mutableLiveData;
    }
}
