/*
 * Retrofit endpoint that posts a string body; the leading slash resolves against the host root of
 * the base URL.
 */
package ru.valvaza.imlab.exchange;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Сервис взаимодействия с сервером статистики
 */
public interface ImLabMonitoringApi {

    @POST("/transactions")
    Call<Void> updateTransactionInfo(@Body String data);
}
