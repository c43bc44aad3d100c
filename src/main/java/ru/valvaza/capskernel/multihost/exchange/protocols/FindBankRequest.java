/*
 * Builds the bank-lookup request through chained setters that each return this. Every setter first
 * clears its field and stores the value only if it is non-null and non-empty, so an empty input
 * serializes like a missing one and Gson omits it. The bank list is fixed in the constructor.
 */
package ru.valvaza.capskernel.multihost.exchange.protocols;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FindBankRequest extends BINRequest {

    @SerializedName("bin")
    private String currBin  = null;

    @SerializedName("EntryMode")
    private String cardEntryMode;

    @SerializedName("merchant")
    private String merchant;

    @SerializedName("tax_number")
    private String taxNum;

    @SerializedName("aid")
    private String aid;

    /**
     * Holds the list object as passed, so later changes the caller makes to it show up in the
     * request.
     */
    @SerializedName("banks")
    private final ArrayList<String> workBanks;

    @SerializedName("amount")
    private String amount;

    @SerializedName("currency")
    private String curr;

    @SerializedName("country")
    private String country;

    /**
     * A null list leaves banks null, so the banks key is left out of the JSON.
     */
    public FindBankRequest (ArrayList<String> banks){
        workBanks = banks;
        merchant = null;
        taxNum = null;
        cardEntryMode = null;
        amount = null;
        country = null;
        curr = null;
    }

    public FindBankRequest setBIN (String bin) {
        currBin = null;
        if((bin != null) && !bin.isEmpty()){
            currBin = bin;
        }

        return this;
    }

    public FindBankRequest setCardEntryMode (String entryMode) {
        cardEntryMode = null;
        if((entryMode != null) && !entryMode.isEmpty()){
            cardEntryMode = entryMode;
        }

        return this;
    }

    public FindBankRequest setMerchant(String merchantIn){
        merchant = null;
        if( (merchantIn != null) && !merchantIn.isEmpty() ){
            merchant = merchantIn;
        }

        return this;
    }

    public FindBankRequest setTaxNum(String taxNumIn){
        taxNum = null;
        if( (taxNumIn != null) && !taxNumIn.isEmpty() ){
            taxNum = taxNumIn;
        }

        return this;
    }

    public FindBankRequest setAmount(String amountIn){
        amount = null;
        if( (amountIn != null) && !amountIn.isEmpty() ){
            amount = amountIn;
        }

        return this;
    }

    public FindBankRequest setCurrency(String currIn){
        curr  = null;
        if( (currIn != null) && !currIn.isEmpty() ){
            curr = currIn;
        }

        return this;
    }

    public FindBankRequest setAID(String aidIn){
        aid  = null;
        if( (aidIn != null) && !aidIn.isEmpty() ){
            aid = aidIn;
        }

        return this;
    }

    public FindBankRequest setCountry(String countryIn){
        country  = null;
        if( (countryIn != null) && !countryIn.isEmpty() ){
            country = countryIn;
        }

        return this;
    }

    /**
     * Only version 1 gets an action, BANK, and with it a timestamp; any other version leaves both
     * unset.
     */
    public FindBankRequest addInfo(int protocolVersion){
        switch (protocolVersion) {
            case 1:
                this.setAction("BANK");
            break;

            default:
                break;
        }

        return this;
    }

}
