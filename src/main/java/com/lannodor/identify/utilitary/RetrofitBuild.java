package com.lannodor.identify.utilitary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit for the backend. The system property identify.api.url, when set, replaces
 * the caller's base URL (tests and the start example point it at a server on this machine), and
 * identify.api.key holds the API key. Callbacks arrive on the main thread, as
 * ColaboradorRespository needs.
 */
public class RetrofitBuild {

    public static Retrofit getRetrofitBuilder(String url) {
        return build(url, new OkHttpClient());
    }

    /**
     * Sends the ID token stored at sign-in.
     */
    public static Retrofit getRetrofitBuilderToken(String url, Context context) {
        String token = context.getSharedPreferences("IDENTIFY", Context.MODE_PRIVATE).getString("accessTokenLannodor", "");
        return build(url, withHeader("Authorization", token));
    }

    public static Retrofit getRetrofitBuilderApiKey(String url) {
        return build(url, withHeader("x-api-key", System.getProperty("identify.api.key", "")));
    }

    private static OkHttpClient withHeader(String name, String value) {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header(name, value).build()))
                .build();
    }

    private static Retrofit build(String url, OkHttpClient client) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("identify.api.url", url))
                .client(client)
                .callbackExecutor(mainThread::post)
                // Strings go out and come back as plain text; everything else is JSON.
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
