/*
 * Request for the bank list, built like FindBankRequest: setters store only non-empty values and
 * return this. Version 1 sends it as JSON with action LIST, while version 2 reads only the
 * merchant and tax number getters as query values.
 */
package ru.valvaza.capskernel.multihost.exchange.protocols;

import com.google.gson.annotations.SerializedName;

public class ListBankRequest extends BINRequest {

    @SerializedName("merchant")
    private String merchant  = null;

    @SerializedName("tax_number")
    private String taxNum  = null;

    public ListBankRequest setMerchant(String merchantIn){
            merchant = null;
            if( (merchantIn != null) && !merchantIn.isEmpty() ){
                merchant = merchantIn;
            }

        return this;
    }

    public ListBankRequest setTaxNum(String taxNumIn){
        taxNum = null;
        if( (taxNumIn != null) && !taxNumIn.isEmpty() ){
            taxNum = taxNumIn;
        }

        return this;
    }

    /**
     * Sets action LIST, and with it the timestamp, for version 1 only.
     */
    public ListBankRequest addInfo(int protocolVersion){
        switch (protocolVersion) {
            case 1:
                this.setAction("LIST");
                break;

            default:
                break;
        }

        return this;
    }

    /**
     * Falls back to the literal unknown when no merchant is set, while the JSON field itself stays
     * null.
     */
    public String getMerchant() {
        return merchant == null ? "unknown" : merchant ;
    }

    public String getTaxNumber() {
        return taxNum == null ? "unknown" : taxNum ;
    }
}
