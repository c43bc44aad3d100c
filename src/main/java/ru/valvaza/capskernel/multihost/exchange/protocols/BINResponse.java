/*
 * Common reply fields that Gson fills when the JSON has them; absent ones keep 0 or null.
 */
package ru.valvaza.capskernel.multihost.exchange.protocols;

import com.google.gson.annotations.SerializedName;

public class BINResponse {

    @SerializedName("time")
    long time;
    @SerializedName("rc")
    int resultCode;
    @SerializedName("text")
    String resultText;
}
