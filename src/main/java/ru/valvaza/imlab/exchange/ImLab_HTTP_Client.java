/*
 * Posts a JSON string to the statistics server through Retrofit over OkHttp, retrying some
 * failures until a final outcome. The constructor builds one client that logs full request and
 * response bodies and bypasses any system proxy. updateInfo blocks the calling thread with a
 * synchronous execute and its own sleep, so it must not run on Android's main thread.
 */
package ru.valvaza.imlab.exchange;

import android.os.SystemClock;

import java.net.Proxy;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;

/**
 * Клиент для отправки данных на сервер статистики
 */
public class ImLab_HTTP_Client {
    private final ImLabMonitoringApi serverApi;

    /**
     * Retrofit requires urlServer to end with a slash, otherwise build throws.
     */
    public ImLab_HTTP_Client(String urlServer){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .proxy(Proxy.NO_PROXY);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlServer)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(httpClient.build())
                .build();

        this.serverApi = retrofit.create(ImLabMonitoringApi.class);
    }

    /**
     * Отправка данных на сервер
     * @param inData тело POST запроса, json
     * @return true - удалсь отправить данные на сервер
     */
    public boolean updateInfo(String inData){
        while(true) {
            try {
                CAPSLog.i(ImLab_HTTP_Client.class, "Send imLab statistic");
                Response<Void> response = serverApi.updateTransactionInfo(inData).execute();
                CAPSLog.i(ImLab_HTTP_Client.class, "Response code:["+response.code()+"]");
                // A 400 counts as delivered, so data the server rejects is not sent again; any
                // other non-2xx code waits 60 s and retries with no limit.
                if (response.isSuccessful() || response.code() == 400) {
                    return true;
                }else{
                    CAPSLog.e(ImLab_HTTP_Client.class, "Response [" + response + "], body [" + response.body() + "]");
                    sleep(1000 * 60);
                }
            }catch (SSLException e){
                CAPSLog.e(ImLab_HTTP_Client.class, "sslException:"+e.getMessage());
                // Only an SSL timeout is retried, after 5 s; other SSL errors and every other
                // exception return false at once.
                if(e.getMessage() != null && e.getMessage().contains("Connection timed out")){
                    // повторная попытка после паузы
                    sleep(1000 * 5);
                }else{
                    return false;
                }
            }catch (Exception e){
                CAPSLog.e(ImLab_HTTP_Client.class, "Exception:"+e.getMessage());
                return false;
            }
        }
    }

    private void sleep(long millis){
        long startTime = SystemClock.elapsedRealtime();
        try {
            // Measures the pause with elapsedRealtime, which keeps counting during deep sleep, and
            // checks it between calls to Sleep.set(1000); an exception ends the wait early.
            while (SystemClock.elapsedRealtime() - startTime < millis) {
                Sleep.set(1000);
            }
        }catch (Exception e){
            CAPSLog.e(ImLab_HTTP_Client.class, "Exception:"+e.getMessage());
        }
    }
}
