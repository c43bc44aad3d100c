package ru.valvaza.capskernel.multihost.exchange.protocols;

import com.google.gson.annotations.SerializedName;

public class BINRequest {

    @SerializedName("action")
    private String command      = null;

    @SerializedName("time")
    private Long currTime   = null;

    protected BINRequest () {}

    public void setAction(String action){
        command  = action;
        currTime = System.currentTimeMillis();
    }
}
