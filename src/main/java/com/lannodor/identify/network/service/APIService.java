/*
 * Declares the Retrofit endpoints the app calls. Each method only builds a Call, so nothing is
 * sent until the caller executes or enqueues it. Most endpoints take a free-form map as the JSON
 * body, so the callers choose the field names, as the candidate update screen does with method and
 * intercorpPath. Three methods share the proxy-server path and differ only in the body they get
 * and the type the reply is parsed into.
 */
package com.lannodor.identify.network.service;

import com.lannodor.identify.network.response.CompareImagesResponse;
import com.lannodor.identify.network.response.CompareResponse;
import com.lannodor.identify.network.response.EncryptionResponse;
import com.lannodor.identify.network.response.NotificarRestPassResponse;
import com.lannodor.identify.network.response.TextTractResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface APIService {

    @POST("/prod/identify/core/encryption")
    Call<String> encryption(@Body Map<String,Object> params);
    @POST("/prod/identify/intercorp/proxy-server")
    Call<EncryptionResponse> cantidateLocation(@Body Map<String,Object> params);
    @POST("/prod/identify/intercorp/proxy-server")
    Call<EncryptionResponse> cantidateCompany(@Body Map<String,Object> params);
    @POST("/prod/identify/core/textract")
    Call<TextTractResponse> textract(@Body Map<String,Object> params);
    @POST("/prod/identify/core/start-execution")
    Call<CompareResponse> startCompare(@Body Map<String,Object> params);
    @POST("/prod/identify/core/describe-execution")
    Call<CompareImagesResponse> responseCompare(@Body Map<String,Object> params);

    /**
     * Same proxy-server path as cantidateLocation and cantidateCompany, but the reply is read as a
     * plain String instead of an EncryptionResponse.
     */
    @POST("/prod/identify/intercorp/proxy-server")
    Call<String> updateColaborador(@Body Map<String,Object> params);
    @POST("/prod/identify/core/send-email/")
    Call<ResponseBody> sendEmail(@Body Map<String, Object> params);

    /**
     * Retrofit puts the documento argument, URL-encoded, in place of {documento}, and sends params
     * as the PATCH body.
     */
    @PATCH("/prod/identify/users/{documento}")
    Call<NotificarRestPassResponse> notificarRestPassword(@Path("documento") String documento, @Body Map<String, Object> params);

    /**
     * The caller gets the raw ResponseBody, so it must parse the reply itself and close the body.
     */
    @GET("/prod/identify/users/{documento}")
    Call<ResponseBody> datosColaborador(@Path("documento") String documento);

}
