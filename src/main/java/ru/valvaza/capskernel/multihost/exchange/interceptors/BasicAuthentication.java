package ru.valvaza.capskernel.multihost.exchange.interceptors;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds HTTP Basic credentials (USERNAME, PASSWORD of mhwebconf) to every request to the BIN server.
 */
public class BasicAuthentication implements Interceptor {
    private final String credentials;

    public BasicAuthentication(String user, String password) {
        this.credentials = Credentials.basic(user, password);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Authorization", credentials)
                .build();
        return chain.proceed(request);
    }
}
