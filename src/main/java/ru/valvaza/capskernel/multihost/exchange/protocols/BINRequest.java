/*
 * Base for requests carrying an action name and a millisecond timestamp; both stay null, so Gson
 * omits them, until setAction is called.
 */
package ru.valvaza.capskernel.multihost.exchange.protocols;

import com.google.gson.annotations.SerializedName;

public class BINRequest {

    @SerializedName("action")
    private String action       = null;

    @SerializedName("time")
    private Long currTime   = null;

    protected BINRequest () {}

    /**
     * Stamps the time when the action is set, not when the request is sent.
     */
    public void setAction(String action){
        this.action = action;
        currTime = System.currentTimeMillis();
    }
}
