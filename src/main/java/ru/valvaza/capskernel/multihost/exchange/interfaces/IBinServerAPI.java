/*
 * Declares the four Retrofit calls BINClient makes, two per protocol version, each taking its
 * target URL per call through @Url. The methods share names and differ only by parameter types, so
 * the argument types decide which request format is used.
 */
package ru.valvaza.capskernel.multihost.exchange.interfaces;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import ru.valvaza.capskernel.multihost.exchange.protocols.FindBankRequest;
import ru.valvaza.capskernel.multihost.exchange.protocols.FindBankResponse;
import ru.valvaza.capskernel.multihost.exchange.protocols.ListBankResponse;

public interface IBinServerAPI {

    /**
     * Version-1 list: a POST of an already serialized JSON string with caller-supplied headers;
     * Gson parses the reply into ListBankResponse.
     */
    @POST()
    Call<ListBankResponse> getListBanks(

            @Url() String url,

            @HeaderMap() HashMap<String, String> headParams,

            @Body() String instance
    );

    @POST()
    Call<FindBankResponse> getBank(

            @Url() String url,

            @HeaderMap() HashMap<String, String> headParams,

            @Body() String instance
    );

    /**
     * Version-2 list: a GET with query parameters, whose reply is a JSON array of strings.
     */
    @GET()
    Call< ArrayList<String> > getListBanks(

            @Url() String url,

            @Query("merchant") String merchant,

            @Query("taxNumber") String taxNumber
            );

    /**
     * Version-2 lookup: Gson serializes the request object as the body, and the reply is read as
     * raw text.
     */
    @POST()
    Call<String> getBank(

            @Url() String url,

            @Body() FindBankRequest instance

    );
}
