/*
 * Version-1 list reply; getBanks returns a new empty list when the list key is absent, otherwise
 * the parsed list itself.
 */
package ru.valvaza.capskernel.multihost.exchange.protocols;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ListBankResponse extends BINResponse {

    @SerializedName("list")
    ArrayList<String> banks;

    public ArrayList<String> getBanks(){
        if( banks == null ){
            return new ArrayList<>();
        }
        return banks;
    }
}
