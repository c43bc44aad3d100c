/*
 * Loads a properties file, builds a Retrofit client from it, and uses that client to ask a BIN
 * server for the bank matching a card and for the list of known banks. The constructor runs
 * applyConfiguration once, and serverAPI is set and isInit returns true only if every setup step
 * succeeds. Each public call builds a request object from the Bundle or the configuration, then
 * picks a wire format by protocolVersion. Version 2 sends typed objects; any other value sends a
 * signed JSON string. Failures are logged and leave the caller's map unchanged or yield an empty
 * list.
 */
package ru.valvaza.capskernel.multihost.exchange;

import android.os.Bundle;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.valvaza.capskernel.multihost.CONSTANTS;
import ru.valvaza.capskernel.multihost.exchange.interceptors.BasicAuthentication;
import ru.valvaza.capskernel.multihost.exchange.interfaces.IBinServerAPI;
import ru.valvaza.capskernel.multihost.exchange.protocols.FindBankRequest;
import ru.valvaza.capskernel.multihost.exchange.protocols.FindBankResponse;
import ru.valvaza.capskernel.multihost.exchange.protocols.ListBankRequest;
import ru.valvaza.capskernel.multihost.exchange.protocols.ListBankResponse;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Converter;
import ru.valvaza.capsutils.Sleep;

public class BINClient {
    /**
     * Headers for the version-1 calls, cleared and refilled before each request; getBankList_1 and
     * getBankName_1 share it, so it holds only the last request's values.
     */
    private final HashMap<String, String> headerParam  = new HashMap<>();
    private final Properties configuration = new Properties();
    private boolean initialized = false;

    /**
     * Reused by getSignature; digest() resets it after each signature, so one signature does not
     * carry into the next.
     */
    private MessageDigest messageDigest;
    private IBinServerAPI serverAPI;
    private int protocolVersion;

    public BINClient(String fileName){
        applyConfiguration(new File(fileName));
    }

    /**
     * Loads key=value pairs read as UTF-8 into configuration; if the file is missing or unreadable
     * the error is only logged, the properties stay as they were, and later lookups fall back to
     * their defaults.
     */
    void readConfigFile(File configFile)  {
        try (InputStream input = new FileInputStream(configFile); InputStreamReader in = new InputStreamReader(input, StandardCharsets.UTF_8)) {

            configuration.load(in);

        } catch (IOException e ) {
            CAPSLog.e(BINClient.class, "Exception:" + e.getMessage());
        }

    }

    /**
     * Properties must be loaded before the protocol, authentication and URL are read from them.
     * Any exception, such as a non-numeric PROTOCOL_VER, jumps to the catch, leaving initialized
     * false and serverAPI unset.
     */
    void applyConfiguration (File fileConfig){

        try{

            readConfigFile(fileConfig);

            messageDigest = MessageDigest.getInstance("SHA-512");

            setProtocol(configuration.getProperty(CONSTANTS.NETWORK_KEY_VARIABLE.PROTOCOL_VER.name()));

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                    .proxy(Proxy.NO_PROXY);

            String authentication = configuration.getProperty(CONSTANTS.NETWORK_KEY_VARIABLE.AUTHENTICATION.name());
            // Authentication is added only when the AUTHENTICATION property is exactly the string
            // BASIC, using the USERNAME and PASSWORD properties; any other value, or none, sends
            // requests without it.
            if( "BASIC".equals(authentication) ) {
                clientBuilder.addInterceptor(new BasicAuthentication(configuration.getProperty(CONSTANTS.NETWORK_KEY_VARIABLE.USERNAME.name()),
                        configuration.getProperty(CONSTANTS.NETWORK_KEY_VARIABLE.PASSWORD.name())));
            }

            // Scalars is registered before Gson, so String bodies and String replies pass as plain
            // text, while object bodies and typed replies fall through to Gson.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Converter.getBaseUrl(getUrl()))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build();

            serverAPI = retrofit.create(IBinServerAPI.class);

            initialized = true;

        } catch (Exception e) {
            CAPSLog.e(BINClient.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * A missing or empty value means protocol 1; otherwise the text must be a decimal integer,
     * e.g. "2" gives 2, while "v2" throws NumberFormatException to the caller.
     */
    void setProtocol(String proto){
        if( (proto == null) || proto.isEmpty() ) {
            protocolVersion = 1;
        } else {
            protocolVersion = Integer.parseInt(proto);
        }
    }

    int getProtocolVersion(){
        return protocolVersion;
    }

    boolean isInit () {
        return initialized;
    }

    String getUrl(){
        return configuration.getProperty(CONSTANTS.NETWORK_KEY_VARIABLE.URL.name(), "");
    }
    /**
     * Empty strings from the Bundle and the configuration become null in the request, so Gson
     * leaves them out of the JSON. The version is used twice: addInfo sets the action only for
     * version 1, and the branch below picks the transport. Results go into the caller's map under
     * BANK_NAME, DEFAULT_BANK_NAME and BANK_FEE; on any exception the map is left as it was.
     */
    public void getBankName(Bundle data, HashMap<String, String> result){
        try {
            Gson gson = new Gson();

            FindBankRequest bankRequest = (new FindBankRequest(data.getStringArrayList(CONSTANTS.PROTOCOL_KEY_VARIABLE.LIST_BANKS)))
                    .setBIN(data.getString(CONSTANTS.PROTOCOL_KEY_VARIABLE.BIN))
                    .setCardEntryMode(data.getString(CONSTANTS.PROTOCOL_KEY_VARIABLE.CARD_ENTRY_MODE))
                    .setAmount(data.getString(CONSTANTS.PROTOCOL_KEY_VARIABLE.AMOUNT))
                    .setCurrency(data.getString(CONSTANTS.PROTOCOL_KEY_VARIABLE.CURRENCY))
                    .setAID(data.getString(CONSTANTS.PROTOCOL_KEY_VARIABLE.AID))
                    .setCountry(data.getString(CONSTANTS.PROTOCOL_KEY_VARIABLE.COUNTRY))
                    .setMerchant( configuration.getProperty(CONSTANTS.NETWORK_KEY_VARIABLE.MERCHANT.name(), null) )
                    .setTaxNum(configuration.getProperty(CONSTANTS.NETWORK_KEY_VARIABLE.TAXNUM.name(), null))
                    .addInfo( getProtocolVersion() );

            CAPSLog.i(BINClient.class,"protocol version:"+getProtocolVersion());

            if( getProtocolVersion() == 2){
                getBankName_2(bankRequest, result);
            } else {
                getBankName_1(gson.toJson( bankRequest ), result);
            }
        }
        catch(Exception ex){
            CAPSLog.e(BINClient.class,"Exception:"+ex.getMessage());
        }
    }

    /**
     * Merchant and tax number come only from the configuration; neither branch returns null, since
     * failures give an empty list.
     */
    public ArrayList<String> getBankList(){
        ArrayList<String> banks;

        CAPSLog.i(BINClient.class,"protocol version:"+getProtocolVersion());

        ListBankRequest bankListRequest = (new ListBankRequest())
                .setMerchant(configuration.getProperty(CONSTANTS.NETWORK_KEY_VARIABLE.MERCHANT.name(), null))
                .setTaxNum(configuration.getProperty(CONSTANTS.NETWORK_KEY_VARIABLE.TAXNUM.name(), null))
                .addInfo(getProtocolVersion());

        if( getProtocolVersion() == 2 ){
            banks = getBankList_2(bankListRequest);
        } else {
            banks = getBankList_1(bankListRequest);
        }

        return banks;
    }

    /**
     * Serializes the request once and signs exactly that string, so the Signature header matches
     * the bytes sent as the body.
     */
    private ArrayList<String> getBankList_1(ListBankRequest listBankRequest){
        try{

            Gson gson       = new Gson();
            String request  = gson.toJson(listBankRequest);
            CAPSLog.i(BINClient.class,"Request Body:"+request);

            headerParam.clear();
            headerParam.put("Signature", getSignature(request));
            headerParam.put("Content-Type", "application/json; charset=UTF-8");
            Response<ListBankResponse> response = serverAPI.getListBanks(  getUrl(), headerParam, request ).execute();

            ListBankResponse result = response.body();

            // Retrofit gives a null body for a non-2xx reply as well as an empty one, and either
            // ends in an empty list here.
            if( result != null ) {
                return  result.getBanks();
            } else {
                CAPSLog.e(BINClient.class, "Result null");
            }
        } catch (Exception ex) {
            CAPSLog.e( BINClient.class, "IsInit:" + isInit() + ", exception:" + ex.getMessage());
        }
        return new ArrayList<>();
    }

    void getBankName_1(String request, HashMap<String, String> result) {
        String bank, fee, defBank;

        // Attempt budget: a first timeout decrements cnt to 1 and retries after one second; a
        // second timeout decrements it to 0 and the method returns, so at most two requests are
        // sent.
        int cnt = 2;
        while(true) {
            try {

                CAPSLog.i(BINClient.class, "request body:" + request);

                headerParam.clear();
                headerParam.put("Signature", getSignature(request));
                headerParam.put("Content-Type", "application/json; charset=UTF-8");
                Response<FindBankResponse> response = serverAPI.getBank(getUrl(), headerParam, request).execute();

                FindBankResponse find = response.body();

                if (find != null) {

                    bank = find.getBank();
                    defBank = find.getDefaultBank();
                    fee = find.getFee();

                    CAPSLog.i(BINClient.class, "response, bank:" + bank + ", defBank:" + defBank + ", fee:" + fee);

                    // The getters turn missing fields into empty strings, so all three keys are
                    // always set and never to null.
                    result.put(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_NAME, find.getBank());
                    result.put(CONSTANTS.PROTOCOL_KEY_VARIABLE.DEFAULT_BANK_NAME, find.getDefaultBank());
                    result.put(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_FEE, find.getFee());

                } else {
                    CAPSLog.e(BINClient.class, "Result null");
                }

                // Any completed response, even one with a null body, ends the loop without a
                // retry.
                return;
            } catch (Exception ex) {
                CAPSLog.e(BINClient.class, "IsInit:" + isInit() + ", exception:" + ex.getMessage());

                // Only a timeout is retried, and only while attempts remain
                if("timeout".equals(ex.getMessage()) && --cnt > 0){
                    CAPSLog.i(BINClient.class, "sleep and repeat request");
                    Sleep.set(1000L);
                    continue;
                }
            }
            return;
        }
    }

    private ArrayList<String> getBankList_2(ListBankRequest listBankRequest){
        try{

            // Sends a GET with merchant and taxNumber as query parameters; the getters substitute
            // unknown for either value not configured.
            ArrayList<String> result = serverAPI.getListBanks( getUrl(), listBankRequest.getMerchant(), listBankRequest.getTaxNumber() ).execute().body();

            if( result != null ) {
                return  result;
            } else{
                CAPSLog.e(BINClient.class, "Result null");
            }
        } catch (Exception ex) {
            CAPSLog.e( BINClient.class, "IsInit:" + isInit() + ", exception:" + ex.getMessage());
        }
        return new ArrayList<>();
    }

    void getBankName_2(FindBankRequest request, HashMap<String, String> result){
        try {
            String response = serverAPI.getBank( getUrl(), request).execute().body();
            if( response != null ) {
                // The whole reply text becomes the bank name with every double quote removed, e.g.
                // a body of "Bank A" in quotes gives Bank A; fee and default bank are set to empty
                // strings because this format carries neither.
                result.put(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_NAME, response.replaceAll("\"", ""));
                result.put(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_FEE, "");
                result.put(CONSTANTS.PROTOCOL_KEY_VARIABLE.DEFAULT_BANK_NAME, "");
            } else {
                CAPSLog.e(BINClient.class, "Result null");
            }
        } catch (Exception ex) {
            CAPSLog.e( BINClient.class, "IsInit:" + isInit() + ", exception:" + ex.getMessage());
        }
    }

    /**
     * Returns the lowercase hex SHA-512 of the UTF-8 bytes: 64 digest bytes give 128 characters.
     * On an exception, such as messageDigest still null after a failed setup, it returns an empty
     * string.
     */
    private String getSignature(String request){
        String signature = "";
        try{
            messageDigest.update(request.getBytes(StandardCharsets.UTF_8));
            byte[] byteData = messageDigest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte kByteData : byteData) {
                // Adding 0x100 forces three hex digits, so dropping the first keeps a zero-padded
                // pair: byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 255+256=511, "1ff",
                // then "ff".
                sb.append(Integer.toString((kByteData & 0xff) + 0x100, 16).substring(1));
            }

            signature = sb.toString();

        } catch (Exception e) {
            CAPSLog.e(BINClient.class,"Exception:"+e.getMessage());
        }

        return signature;
    }
}
