/*
 * Wraps a Retrofit client over OkHttp for three exchanges with one web server. It posts a JSON
 * request and parses the JSON reply, uploads a file as a multipart form, and streams a download to
 * disk with retries on SSL connection timeouts. Posts and uploads carry a Signature header holding
 * the SHA-512 hex digest of the request's JSON text. The header map, the digest and the logging
 * interceptor are single fields shared by every call, and each call resets them: the map is
 * cleared and refilled, and the log level is set to BODY for posts and HEADERS for uploads and
 * downloads.
 */
package ru.valvaza.monitoring.http;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;

public class HttpAPI {
    private Gson gsonConverter;
    private HashMap<String, String> headerParam;
    /**
     * Reused for each signature; digest() resets it, so each call hashes only its own data.
     */
    private MessageDigest messageDigest;
    private HttpLoggingInterceptor logInterceptor;
    private WebServerApi webServerApi;

    public HttpAPI(String baseURL, Protocol protocol) {

        try {

            this.gsonConverter = new Gson();
            this.headerParam = new HashMap<>();
            this.messageDigest = MessageDigest.getInstance("SHA-512");

            this.logInterceptor = new HttpLoggingInterceptor();
            // Logging starts off; each public call sets the level it needs before executing.
            this.logInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .addInterceptor(this.logInterceptor)
                    .proxy(Proxy.NO_PROXY)
                    .connectTimeout(30, TimeUnit.MINUTES) //период подключения
                    .writeTimeout(30, TimeUnit.MINUTES) //период неактивности между пакетами при записи
                    .readTimeout(30, TimeUnit.MINUTES); //период неактивности между пакетами при чтении

            if (protocol != null)
                clientBuilder.protocols(Util.immutableList(protocol));

            // The scalars converter is registered first so that String request bodies pass through
            // as they are, while types it cannot handle, such as Response, fall through to Gson.
            this.webServerApi = new Retrofit.Builder()
                    .baseUrl(baseURL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(HttpAPI.WebServerApi.class);

        } catch (Exception e) {

            CAPSLog.e(HttpAPI.class, "Http_API builder error:" + e.getMessage());
        }
    }

    /**
     * Returns the SHA-512 digest of the UTF-8 bytes of data as 128 lowercase hex characters, or an
     * empty string if hashing throws.
     */
    private String getSignature(final String data) {
        try {
            StringBuilder result = new StringBuilder();

            messageDigest.update(data.getBytes(StandardCharsets.UTF_8));

            final byte[] digest = messageDigest.digest();
            for (final byte b : digest) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 255 + 256 = 511, "1ff",
                // then "ff".
                result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return result.toString();

        } catch (Exception e) {
            CAPSLog.e(HttpAPI.class, "Exception:" + e.getMessage());
        }

        return "";
    }

    // returns 0 on success, 1 on a connection timeout worth retrying, -1 on any other error
    private int writeResponseBodyToDisk(File destinationFile, ResponseBody body) {
        try (InputStream inputStream = body.byteStream();
             OutputStream outputStream = new FileOutputStream(destinationFile)) {

            // Copies the stream in 4 KB chunks; contentLen is only logged, and OkHttp reports -1
            // when the server sent no length.
            byte[] buffer = new byte[4096];

            long contentLen = body.contentLength();
            long fileSizeDownloaded = 0;

            while (true) {
                int read = inputStream.read(buffer);

                if (read == -1) {
                    break;
                }

                outputStream.write(buffer, 0, read);

                fileSizeDownloaded += read;
            }

            outputStream.flush();

            CAPSLog.i(HttpAPI.class,
                    "file:" + destinationFile.getPath()
                            + ", download: " + fileSizeDownloaded + " of " + contentLen);

            return 0;
        } catch (SSLException e) {
            CAPSLog.e(HttpAPI.class, "sslException:" + e.getMessage());
            // Only an SSL failure whose message mentions a connection timeout is reported as
            // retryable.
            if (e.getMessage() != null && e.getMessage().contains("Connection timed out")) {
                return 1;
            }
            return -1;
        } catch (IOException e) {
            CAPSLog.e(HttpAPI.class, "IOException:" + e.getMessage());

            return -1;
        }
    }

    /**
     * Returns true once the body has been fully written to destinationFile, false otherwise.
     */
    public boolean downloadFile(String requestURL, File destinationFile) {

        try {
            retrofit2.Response<ResponseBody> response;

            this.logInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);

            int status;
            int attempts = 0;

            do {

                // Each attempt, retries included, sends a fresh request and rewrites the file from
                // the start.
                response = this.webServerApi.downloadFileWithDynamicUrlSync(requestURL).execute();

                // Retrofit gives a null body for unsuccessful HTTP status codes, so those end the
                // download at once without retrying.
                if (response.body() == null) {
                    return false;
                }

                status = this.writeResponseBodyToDisk(destinationFile, response.body());

                CAPSLog.i(HttpAPI.class, "writeBodyToDisk return:" + status);

                if (status == 0) {
                    return true;
                }

                // Timeouts are retried up to three times, with waits of 5000, 10000 and 15000 ms
                // passed to Sleep.set; the fourth timeout sets status to -1, which ends the loop.
                if (status == 1) {
                    attempts++;
                    if (attempts > 3) {
                        status = -1;
                    } else {
                        Sleep.set(5000L * attempts);
                    }
                }

                // After every failed write, whether retried or not, the partial file is removed.
                if (destinationFile.exists()) {
                    if (!destinationFile.delete()) {
                        CAPSLog.e(HttpAPI.class, "Error delete file:" + destinationFile.getPath());
                    }
                }

            } while (status != -1);

        } catch (IOException e) {
            CAPSLog.e(HttpAPI.class, "IOException:" + e.getMessage());
        }

        return false;
    }

    /**
     * Returns the parsed reply, which is null when the server answers with an unsuccessful status;
     * it returns an empty Response when the request is null or the call throws.
     */
    public Response sendData(String requestURL, Request request) {

        try {
            if (request == null) {
                throw new IOException("input data null");
            }

            final String bodyData = this.gsonConverter.toJson(request);

            this.headerParam.clear();
            this.headerParam.put("Content-Type", "application/json; charset=UTF-8");
            // The signature is computed over the same string that is sent as the body, so any
            // change in how the request serializes changes it.
            this.headerParam.put("Signature", this.getSignature(bodyData));

            this.logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            final retrofit2.Response<Response> response = this.webServerApi.sendScalarMsg(
                    requestURL,
                    this.headerParam,
                    bodyData
            ).execute();

            return response.body();

        } catch (SSLProtocolException e) {
            CAPSLog.e(HttpAPI.class, "SSLProtocolException:" + e.getMessage());
        } catch (SSLHandshakeException e) {
            CAPSLog.e(HttpAPI.class, "SSLHandshakeException:" + e.getMessage());
        } catch (SSLKeyException e) {
            CAPSLog.e(HttpAPI.class, "SSLKeyException:" + e.getMessage());
        } catch (SSLException e) {
            CAPSLog.e(HttpAPI.class, "SSLException:" + e.getMessage());
        } catch (IOException e) {
            CAPSLog.e(HttpAPI.class, "Error:" + e.getMessage());
        }

        return new Response();
    }

    /**
     * Sends the request as JSON in the "info" part and the file in the "logdata" part. The
     * server's reply is discarded, and errors are only logged.
     */
    public void uploadFile(String requestURL, final Request request, final File file) {

        try {
            if ((request == null) ||
                    (file == null)) {
                throw new IOException("input data null");
            }

            final String bodyData = this.gsonConverter.toJson(request);
            CAPSLog.i(HttpAPI.class, "add data:" + bodyData);

            // Only the signature goes in the header map here, and it covers the info JSON, not the
            // file bytes.
            this.headerParam.clear();
            this.headerParam.put("Signature", this.getSignature(bodyData));

            CAPSLog.e(HttpAPI.class, "file:" + file.getPath());

            String encodingBody = "application/octet-stream";

            // a file name without an extension yields an empty one
            int extIndex = file.getName().lastIndexOf('.');
            String extFile = extIndex >= 0 ? file.getName().substring(extIndex) : "";

            // Examples: "log" becomes ".zip" with application/zip, "log.zip" keeps ".zip" with
            // application/zip, and "log.txt" keeps ".txt" with application/octet-stream.
            if (extFile.isEmpty()) {
                extFile = ".zip";
                encodingBody = "application/zip";
            }

            if (extFile.equals(".zip")) {
                encodingBody = "application/zip";
            }

            this.logInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);

            MultipartBody.Part infoPart = MultipartBody.Part.createFormData(
                    "info",
                    null,
                    RequestBody.create(
                            MediaType.parse("application/json"),
                            bodyData
                    )
            );

            // The uploaded file name is model + serial number + extension; e.g. model "M1", serial
            // "42" and "log.zip" upload as "M142.zip".
            MultipartBody.Part dataPart = MultipartBody.Part.createFormData(
                    "logdata",
                    request.getModel() + request.getSerialNumber() + extFile,
                    RequestBody.create(
                            MediaType.parse(encodingBody),
                            file
                    )
            );

            this.webServerApi.uploadData(
                    requestURL,
                    this.headerParam,
                    infoPart,
                    dataPart
            ).execute();

        } catch (IOException e) {
            CAPSLog.e(HttpAPI.class, "IOException:" + e.getMessage());
        }
    }

    interface WebServerApi {
        @Multipart
        @POST
        Call<Response> uploadData(
                @Url String url,
                @HeaderMap HashMap<String, String> headerMap,
                @Part MultipartBody.Part info,
                @Part MultipartBody.Part data
        );

        @Streaming
        @GET
        Call<ResponseBody> downloadFileWithDynamicUrlSync(
                @Url String fileUrl
        );

        /**
         * The String body goes through the scalars converter as it is, while the reply is parsed
         * into Response by Gson.
         */
        @POST
        Call<Response> sendScalarMsg(
                @Url String url,
                @HeaderMap HashMap<String, String> headerMap,
                @Body String data
        );
    }
}
