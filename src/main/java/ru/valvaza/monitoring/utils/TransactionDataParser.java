/*
 * Turns a semicolon-separated list of Name=value segments from a payment transaction into calls on
 * abstract setters, one per recognised segment, so a subclass decides how each raw text value is
 * stored or converted. parse walks the segments in order, picks the setter by the first tag text
 * found in the segment and passes on the text after the '='. Unrecognised segments and exceptions
 * are logged rather than passed to the caller.
 */
package ru.valvaza.monitoring.utils;

import ru.valvaza.capsutils.CAPSLog;

public abstract class TransactionDataParser
{
    /**
     * Setters are called in the order their segments appear, and a tag that appears twice calls
     * its setter twice, so the later value arrives last. A null argument throws inside the try and
     * is only logged. An exception from any setter ends the loop, so the segments after it are not
     * parsed.
     */
    public void parse(final String tlv)
    {
        try
        {
            // Example: "RequestAmnt=100;Currency=643" gives setRequestAmount("100") and then
            // setCurrency("643"). String.split drops trailing empty strings, so a closing ';' is
            // harmless. An empty segment in the middle, as in "RRN=1;;PAN=2", reaches the else
            // branch and is logged as an unknown tag.
            for (String s : tlv.split(";"))
            {
                // Tests use contains on the whole segment, not a prefix, so the first matching
                // branch wins. Keep the order in mind when adding a tag that contains another
                // tag's text. The slip comes first: its value may hold any tag's text.
                if (s.startsWith("Slip="))
                    // Base64 value may itself contain '=' padding, so split at the first '='
                    setSlipB64(s.substring(s.indexOf("=") + 1));
                else if (s.contains("Operation="))
                    setCodeCommandType(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("RequestAmnt="))
                    setRequestAmount(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("BankName="))
                    setBankName(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("ResponseAmnt="))
                    setResponseAmount(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("Currency="))
                    setCurrency(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("BankFee="))
                    setBankFee(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("RRN="))
                    setRRN(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("AuthCode="))
                    setAuthorisationCode(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("TermId="))
                    setTerminalId(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("ServDateTime="))
                    setTransactionTime(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("PAN="))
                    setPAN(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("AID="))
                    setAID(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("ReceiptNumFull="))
                    setReceiptNumber(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("CardType="))
                    setCardType(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("EntryMode="))
                    setCardEntryMode(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("CVM="))
                    setCVM(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("rcHost="))
                    setResponseCodeHost(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("EmvInfo="))
                    setEmvTlv(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("Merchant="))
                    setMerchantName(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("TaxNumber="))
                    setTaxNumber(s.substring(s.lastIndexOf("=") + 1));
                else if (s.contains("RB="))
                    setRealBIN(s.substring(s.lastIndexOf("=") + 1));
                else
                    CAPSLog.e(TransactionDataParser.class, "Unknown tag:" + s);
            }
        } catch (Exception e)
        {
            // Only the message is logged, and the values already passed to setters stay in effect.
            CAPSLog.e(TransactionDataParser.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Every setter below except setSlipB64 receives raw text taken after the last '=' in its
     * segment, so "RRN=12=34" yields "34" and "RRN=" yields an empty string. No trimming or number
     * parsing happens here.
     */
    protected abstract void setRequestAmount(String data);

    protected abstract void setResponseCodeHost(String data);

    protected abstract void setResponseAmount(String data);

    protected abstract void setCurrency(String data);

    protected abstract void setBankFee(String data);

    protected abstract void setRRN(String data);

    protected abstract void setAuthorisationCode(String data);

    protected abstract void setTerminalId(String data);

    protected abstract void setTransactionTime(String data);

    protected abstract void setPAN(String data);

    protected abstract void setAID(String data);

    protected abstract void setReceiptNumber(String data);

    protected abstract void setCardType(String data);

    protected abstract void setCardEntryMode(String data);

    protected abstract void setCVM(String data);

    protected abstract void setEmvTlv(String data);

    protected abstract void setCodeCommandType(String data);

    protected abstract void setBankName(String data);

    protected abstract void setMerchantName(String data);

    protected abstract void setTaxNumber(String data);

    /**
     * This setter gets everything after the first '=', so Base64 padding such as a trailing "=="
     * is kept.
     */
    protected abstract void setSlipB64(String data);

    protected abstract void setRealBIN(String data);
}
