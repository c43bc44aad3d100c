/*
 * Bank lookup reply for protocol version 1; its getters return an empty string for any field the
 * JSON did not carry, so callers never see null.
 */
package ru.valvaza.capskernel.multihost.exchange.protocols;

import com.google.gson.annotations.SerializedName;

public class FindBankResponse extends BINResponse {

    @SerializedName("bank")
    String bank;
    @SerializedName("default_bank")
    String defaultBank;
    @SerializedName("fee")
    String fee;

    public String getBank() {
        if( bank == null ){
            return "";
        }
        return  bank;
    }

    public String getFee() {
        if( fee == null ){
            return "";
        }
        return  fee;
    }

    public String getDefaultBank() {
        if( defaultBank == null ){
            return "";
        }
        return  defaultBank;
    }
}
