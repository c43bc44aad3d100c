/*
 * Defines the request and result records for payment operations and converts them to and from
 * Android Bundles. InData holds a request: an operation from eOperType plus string fields whose
 * setters turn null into "", with amounts normalized by convertAmount. OutData holds a result
 * together with its own copy of the InData it answers. getResponsePacket writes both into one
 * Bundle, using operationData.* keys for the request and operationResult.* keys for the result,
 * and getOutData reads them back through InData.getInData. OutData can also render itself as
 * semicolon-separated Key=Value text with getDataString, and can carry a slip file as Base64 text
 * whose first byte is the print mode.
 */
package ru.valvaza.capskernel;

import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Converter;
import ru.valvaza.capsutils.constants.ERRORS;

/**
 * Holds no state of its own; it groups the operation enum, the request and result records, and the
 * amount normalizer that both records' setters share.
 */
public class CAPSCommand {
    /**
     * @param stAmount - входная сумма
     * @return output amount value with two decimals and "," as separator, or ""
     */
    private static String convertAmount(String stAmount) {
        // Works in three steps: every character other than a digit or '.' becomes '.', runs of
        // dots collapse to one, and the text is parsed as a double and printed with two decimals.
        // Traces: "12,5" gives "12.5" then "12,50"; "100" gives "100,00"; "-5" gives ".5" then
        // "0,50"; "1 234.5" gives "1.234.5", which parseDouble rejects, so the result is "". The
        // output holds only digits and one comma, so passing it in again returns the same string;
        // copying or re-reading a stored amount therefore leaves it unchanged.
        String normalized;
        String formatted;
        int lenPrev;

        // Null and empty both yield "" without logging, so the setters that call this never store
        // null.
        if (stAmount == null || stAmount.isEmpty()) {
            return "";
        }

        // Все символы, кроме цифр, заменяем на "."
        normalized = stAmount.replaceAll("[^0-9.]", ".");

        // Удаляем повторяющиеся точки
        do {
            // A single replace pass turns "..." into "..", so the loop repeats until a pass no
            // longer shortens the string; "1...5" becomes "1..5" and then "1.5".
            lenPrev = normalized.length();
            normalized = normalized.replace("..", ".");
        } while (lenPrev != normalized.length());

        try {
            // parseDouble accepts a leading or trailing dot (".5", "5."), so stray characters only
            // cause a failure when they leave several separate dots or a lone dot, e.g. "abc"
            // becomes "." and is rejected.
            formatted = String.format("%.2f", Double.parseDouble(normalized));
            formatted = formatted.replace(".", ",");
            // Counts the final comma form: "9999999999,99" is 13 characters and passes, while
            // 10000000000 prints as "10000000000,00" (14 characters) and returns "" without a log
            // line.
            if (formatted.length() > 13)     // слишком длинная сумма не рассматривается
            {
                return "";
            }
        } catch (NumberFormatException e) {
            // The rejected text is logged with the parser message and replaced by "", so no
            // exception reaches the callers.
            CAPSLog.e(CAPSCommand.OutData.class, "Err convert amount:" + e.getMessage());
            formatted = "";
        }
        return formatted;
    }

    /**
     * Each constant pairs with a string code. Bundles carry the constant name through name() and
     * valueOf, while getDataString and OutData.convertOperType use the code. Renaming a constant
     * therefore changes packet contents, and changing a code changes the text output. All codes
     * are distinct, so a lookup by code matches at most one constant.
     */
    public enum eOperType {
        /**
         * Fallback for an unknown name, an unknown code or a null operation in the setters and
         * parsers below; its code is empty.
         */
        ERROR(""),

        GET_DB("-3"),
        CAPSMENU_SHOW("-2"),
        IS_CONFIGURED("-1"),
        BREAK("0"),

        SALE("1"),
        CASH("2"),
        CREDIT("3"),
        BALANCE("4"),
        REVERSAL("5"),
        AUTOREVERSAL("55"),
        REFUND("6"),

        SHIFT_OPEN("7"),
        SHIFT_CLOSE("8"),
        END_TRANSACTION("9"),
        TRANSSLIPCOPY("10"),
        REPORTSLIPCOPY("11"),
        ADMINMENU_SHOW("12"),
        XREPORTSLIP("13"),
        VIEWDB("14"),
        SEARCH_BY_RECEIPT_NO("15"),
        PRINT_BY_RECEIPT_NO("16"),
        GET_TOTALS("17"),
        SEARCH_BY_RRN("18"),
        LINK_TEST("19"),

        READ_CARD("20"),
        AUTHORIZATION("21"),
        COMPLETION("22"),
        SHOW_MESSAGE("23");


        private final String operType;     // Код операции

        eOperType(String t) {
            operType = t;
        }

        /**
         * Returns the code string, e.g. "1" for SALE and "55" for AUTOREVERSAL; getDataString
         * prints it as the Operation value.
         */
        public String getCodeEOperType() {
            return operType;
        }

    }

    /**
     * Request record. Every String field stays non-null because each setter maps null to "" and
     * the constructor calls every setter, so getters can be used with isEmpty() directly. Setters
     * that return this can be chained; the others return void.
     */
    public static class InData {

        private long reqId;                 // ИД запроса
        private eOperType operType;            // имя операции, которую нужно выполнить
        private eOperType mhTargetOperType;    // имя операции, которую нужно выполнить при MH-запросе
        /**
         * Holds convertAmount output: "" or digits with a comma and two decimals, at most 13
         * characters.
         */
        private String amount;                 // сумма операции
        private String currency;               // валюта
        private String RRN;                    // RRN
        private String fiscalOk;
        private String receipt;
        private int isOldStyle;
        private String apiVendor;
        private String bankFee;
        private String BIN;
        private boolean isMHReq;
        private String merchant;               // Имя ТСП
        private String taxNumber;              // ИНН
        private String bankName;               // Имя Банка
        /**
         * Comma-joined when set from an ArrayList; passed through unchanged when set from a
         * String.
         */
        private String workBanks;              // Список Банков
        private String message;                // Сообщение
        private String track;                  // Track карты
        private String fallBack;               // Флаг применения fallback
        private String ctls;

        /**
         * -1 means no MH request id; getInData uses the same default when the key is missing.
         */
        private long mhReqId;                  // id mhRequest

        private int displayProperty;

        /**
         * operType must be a constant name such as "SALE"; a code such as "1" or an unknown name
         * leaves the request as ERROR. The target operation starts as ERROR, mhReqId as -1 and
         * both int fields as 0, and every string ends up "" through its setter.
         */
        public InData(long reqId, String operType) {
            this.setReqId(reqId);
            this.setOperType(operType);
            this.setTargetOperType(eOperType.ERROR);
            this.setAmount(null);
            this.setRRN(null);
            this.setCurrency(null);
            this.setFiscalOk(null);
            this.setReceipt(null);
            this.setBankName(null);
            this.setBankFee(null);
            this.setApiVendor(null);
            this.setBIN(null);
            this.setIsOldStyle(0);
            this.setMHReq(false);
            this.setTrack(null);
            this.setFallBack(null);
            this.setCtls(null);
            this.setMessage(null);
            this.setWorkBanks("");
            this.setMerchant(null);
            this.setTaxNumber(null);
            this.setDisplayProperty(0);
            this.setMhReqId(-1);
        }

        /**
         * Copies every field through the setters, so the two objects share only immutable strings
         * and enum constants, and later changes to one do not reach the other. A null operation
         * stored by updateOperType becomes ERROR in the copy, and the amount passes through
         * convertAmount again, which keeps an already normalized value. input must not be null.
         */
        public InData(InData input) {
            this.setReqId(input.getReqId());
            this.setOperType(input.getOperType());
            this.setTargetOperType(input.getTargetOperType());
            this.setAmount(input.getAmount());
            this.setRRN(input.getRRN());
            this.setCurrency(input.getCurrency());
            this.setFiscalOk(input.getFiscal());
            this.setReceipt(input.getReceipt());
            this.setIsOldStyle(input.getIsOldStyle());
            this.setBankName(input.getBankName());
            this.setBankFee(input.getBankFee());
            this.setApiVendor(input.getApiVendor());
            this.setBIN(input.getBIN());
            this.setMHReq(input.isMHReq());
            this.setMhReqId(input.getMhReqId());
            this.setTrack(input.getTrack());
            this.setWorkBanks(input.getWorkBanks());
            this.setMerchant(input.getMerchant());
            this.setFallBack(input.getFallBack());
            this.setCtls(input.getCtls());
            this.setMessage(input.getMessage());
            this.setTaxNumber(input.getTaxNumber());
            this.setDisplayProperty(input.getDisplayProperty());
        }


        public long getReqId() {
            return reqId;
        }

        private void setReqId(long reqId) {
            this.reqId = reqId;
        }

        /**
         * Parses by constant name with valueOf. A null, a code like "1" or any other unknown text
         * throws; the exception is caught, logged, and ERROR is stored.
         */
        private void setOperType(String s_operType) {
            try {
                operType = eOperType.valueOf(s_operType);
            } catch (Exception ex) {
                CAPSLog.e(CAPSCommand.InData.class, "Error convert input operType:" + s_operType + ", setOperType:ERROR");
                operType = eOperType.ERROR;
            }
        }

        /**
         * Stores ERROR for null and keeps any other value.
         */
        private void setOperType(eOperType eOperType) {
            operType = (eOperType == null) ? eOperType.ERROR : eOperType;
        }

        public eOperType getOperType() {
            return operType;
        }

        /**
         * Stores the new value as given, null included, unlike the setters; the log line shows
         * "null" for a missing value.
         */
        public void updateOperType(eOperType newOperType) {
            String stCurrentOper = String.valueOf(operType);
            String stNewOperType = String.valueOf(newOperType);
            CAPSLog.i(CAPSCommand.InData.class, "updateOperType, curr:" + stCurrentOper + ", new:" + stNewOperType);
            operType = newOperType;
        }

        /**
         * Not written by getPacket, so a request rebuilt by getInData always has ERROR here.
         */
        public void setTargetOperType(eOperType targetOperType) {
            mhTargetOperType = targetOperType;
        }

        public eOperType getTargetOperType() {
            return mhTargetOperType;
        }

        public String getAmount() {
            return amount;
        }

        /**
         * Stores the normalized form; convertAmount describes which input becomes "".
         */
        public void setAmount(String sAmount) {
            amount = convertAmount(sAmount);
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = (currency == null) ? "" : currency;
        }

        public String getRRN() {
            return RRN;
        }

        public void setRRN(String RRN) {
            this.RRN = (RRN == null) ? "" : RRN;
        }

        public String getFiscal() {
            return fiscalOk;
        }

        public void setFiscalOk(String fiscalOk) {
            this.fiscalOk = (fiscalOk == null) ? "" : fiscalOk;
        }

        public String getReceipt() {
            return receipt;
        }

        public void setReceipt(String receipt) {
            this.receipt = (receipt == null) ? "" : receipt;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Not written by getPacket, so getInData leaves it as "".
         */
        public InData setMessage(String message) {
            this.message = (message == null) ? "" : message;
            return this;
        }

        public String getMerchant() {
            return merchant;
        }

        public InData setMerchant(String merchant) {
            this.merchant = (merchant == null) ? "" : merchant;
            return this;
        }

        public String getTaxNumber() {
            return taxNumber;
        }

        public InData setTaxNumber(String taxNumber) {
            this.taxNumber = (taxNumber == null) ? "" : taxNumber;
            return this;
        }

        public int getIsOldStyle() {
            return isOldStyle;
        }

        public void setIsOldStyle(int isOldStyle) {
            this.isOldStyle = isOldStyle;
        }

        public String getBankName() {
            return bankName;
        }

        public InData setBankName(String bankName) {
            this.bankName = (bankName == null) ? "" : bankName;
            return this;
        }

        public String getBankFee() {
            return bankFee;
        }

        public InData setBankFee(String bankFee) {
            this.bankFee = (bankFee == null) ? "" : bankFee;
            return this;
        }

        public String getWorkBanks() {
            return workBanks;
        }

        public void setWorkBanks(String workBanks) {
            this.workBanks = (workBanks == null) ? "" : workBanks;
        }

        /**
         * Joins the entries with "," and no spaces, e.g. ["A","B","C"] gives "A,B,C". The
         * separator is added only when the builder already holds text, so an empty first entry
         * adds nothing: ["", "A", "B"] gives "A,B". A null or empty list gives "".
         */
        public void setWorkBanks(ArrayList<String> workBanks) {
            if (workBanks == null || workBanks.isEmpty()) {
                this.setWorkBanks("");
                return;
            }
            StringBuilder sb = new StringBuilder();

            //проходимся по списку, прикручиваем разделитель ","
            for (String bankString : workBanks) {
                if (sb.length() != 0) {
                    sb.append(",");
                    sb.append(bankString);
                } else {
                    sb.append(bankString);
                }
            }
            this.workBanks = sb.toString();
        }

        public String getApiVendor() {
            return apiVendor;
        }

        public void setApiVendor(String apiVendor) {
            this.apiVendor = (apiVendor == null) ? "" : apiVendor;
        }

        public String getBIN() {
            return BIN;
        }

        public InData setBIN(String BIN) {
            this.BIN = (BIN == null) ? "" : BIN;
            return this;
        }

        public boolean isMHReq() {
            return isMHReq;
        }

        public InData setMHReq(boolean MHReq) {
            isMHReq = MHReq;
            return this;
        }

        public long getMhReqId() {
            return mhReqId;
        }

        public void setMhReqId(long mhReqId) {
            this.mhReqId = mhReqId;
        }

        public String getTrack() {
            return track;
        }

        public InData setTrack(String track) {
            this.track = (track == null) ? "" : track;
            return this;
        }

        public String getFallBack() {
            return fallBack;
        }

        public InData setFallBack(String fallBack) {
            this.fallBack = (fallBack == null) ? "" : fallBack;
            return this;
        }

        public String getCtls() {
            return ctls;
        }

        public InData setCtls(String ctls) {
            this.ctls = (ctls == null) ? "" : ctls;
            return this;
        }

        public int getDisplayProperty() {
            return displayProperty;
        }

        public InData setDisplayProperty(int displayProperty) {
            this.displayProperty = displayProperty;
            return this;
        }

        /**
         * Writes every field except the target operation and the message into the given Bundle
         * under operationData.* keys, and returns that same Bundle; the caller's object is
         * modified, not copied. The operation is stored as its constant name, which is what
         * getInData parses back. source must not be null.
         */
        public Bundle getPacket(Bundle source) {
            Bundle result = source;
            result.putInt("operationData.oldstyle", this.getIsOldStyle());
            result.putInt("operationData.display", this.getDisplayProperty());
            result.putLong("operationData.idObj", this.getReqId());
            result.putLong("operationData.mhId", this.getMhReqId());
            result.putString("operationData.type", this.getOperType().name());
            result.putString("operationData.amount", this.getAmount());
            result.putString("operationData.currency", this.getCurrency());
            result.putString("operationData.rrn", this.getRRN());
            result.putString("operationData.receipt", this.getReceipt());
            result.putString("operationData.fiscal", this.getFiscal());
            result.putString("operationData.bankName", this.getBankName());
            result.putString("operationData.bankFee", this.getBankFee());
            result.putString("operationData.merchant", this.getMerchant());
            result.putString("operationData.taxNum", this.getTaxNumber());
            result.putString("operationData.listBanks", this.getWorkBanks());
            result.putString("operationData.apiVendor", this.getApiVendor());
            result.putString("operationData.BIN", this.getBIN());
            result.putString("operationData.CTLS", this.getCtls());
            result.putString("operationData.Track", this.getTrack());
            result.putString("operationData.FallBack", this.getFallBack());
            result.putBoolean("operationData.mhReq", this.isMHReq());
            return result;
        }

        /**
         * Inverse of getPacket. Each key is read with the default the constructor would use: -1
         * for ids, 0 for ints, false for the flag and null for strings, which the setters turn
         * into "". A Bundle without operationData keys therefore yields an ERROR request with
         * reqId -1, and an unrecognized type name also becomes ERROR.
         */
        public static InData getInData(Bundle packet) {
            InData result = new InData(
                    packet.getLong("operationData.idObj", -1),
                    packet.getString("operationData.type", eOperType.ERROR.name())
            );
            result.setAmount(packet.getString("operationData.amount", null));
            result.setCurrency(packet.getString("operationData.currency", null));
            result.setRRN(packet.getString("operationData.rrn", null));
            result.setFiscalOk(packet.getString("operationData.fiscal", null));
            result.setReceipt(packet.getString("operationData.receipt", null));
            result.setBankName(packet.getString("operationData.bankName", null));
            result.setBankFee(packet.getString("operationData.bankFee", null));
            result.setWorkBanks(packet.getString("operationData.listBanks", null));
            result.setApiVendor(packet.getString("operationData.apiVendor", null));
            result.setMerchant(packet.getString("operationData.merchant", null));
            result.setBIN(packet.getString("operationData.BIN", null));
            result.setTaxNumber(packet.getString("operationData.taxNum", null));
            result.setMHReq(packet.getBoolean("operationData.mhReq", false));
            result.setTrack(packet.getString("operationData.Track", null));
            result.setFallBack(packet.getString("operationData.FallBack", null));
            result.setCtls(packet.getString("operationData.CTLS", null));
            result.setMhReqId(packet.getLong("operationData.mhId", -1));
            result.setDisplayProperty(packet.getInt("operationData.display", 0));
            result.setIsOldStyle(packet.getInt("operationData.oldstyle", 0));
            return result;
        }

    }

    /**
     * Result record for one request. It keeps its own copy of the request so the result can be
     * serialized and rendered together with the request's operation, amount and fee. As in InData,
     * each String setter maps null to "", so the getters used by getDataString and
     * getResponsePacket return non-null strings.
     */
    public static class OutData {

        private int errCode;   // код ошибки (если был)
        /**
         * Not set by the constructor, so it stays null until setTransactionOperType is called;
         * getResponsePacket skips its key in that case.
         */
        private eOperType transactionOperType;
        private String countTransactions;  // Количество транзакций
        private String amount;      // Сумма
        private String currency;    // валюта
        private String RRN;         // RRN
        private String rcPTRC;      // rcPTRC
        private String rcHost;      // rcHost хоста
        private String authCode;
        private String receiptNumber;
        private String receiptNumberFull;
        private String serverDateTime;
        private String terminalId;
        private String aid;
        private String maskedPan;
        private String cardEntryMode;
        private String cardHolderVerificationMethod;
        private String bank;
        private String cardType;
        private String emvInfo;
        private String operStatus;
        private String merchant;
        private String taxNumber;
        private String reportNumber;  // Report Number
        /**
         * Written to the packet as operationResult.prnReceipt but not read back by getOutData.
         */
        private String prnReceiptBitmap;
        private String rcHostText;  // Расшифровка rcHost хоста
        /**
         * Digit string for the first slip byte, "11" when unset or empty. It is in no packet, so a
         * result rebuilt by getOutData has "11".
         */
        private String prnMode;
        /**
         * Holds the Base64 slip text; never null after construction.
         */
        private StringBuilder slipB64;
        private InData parentReq;  // Копия входных данных запроса

        /**
         * Copies parentReq first, so parentReq must not be null. Then every result field is reset
         * to "" and errCode to ERRORS.errCode_Default. setPrnMode("") is what gives prnMode its
         * "11" default, and setSlip("") installs an empty builder.
         */
        public OutData(InData parentReq) {
            this.saveParentReq(parentReq);
            this.setErrCode(ERRORS.errCode_Default);
            this.setCountTransactions("");
            this.setAmount("");
            this.setCurrency("");
            this.setRcPTRC("");
            this.setRcHost("");
            this.setRcHostText("");
            this.setRRN("");
            this.setAuthCode("");
            this.setReceiptNumber("");
            this.setReceiptNumberFull("");
            this.setServerDateTime("");
            this.setTerminalId("");
            this.setAid("");
            this.setMaskedPan("");
            this.setCardEntryMode("");
            this.setCardHolderVerificationMethod("");
            this.setBank("");
            this.setMerchantName("");
            this.setTaxNumber("");
            this.setCardType("");
            this.setOperStatus("");
            this.setPrinterReceipt("");
            this.setEmvInfo("");
            this.setSlip("");
            this.setPrnMode("");
            this.setReportNumber("");
        }

        public String getCountTransactions() {
            return countTransactions;
        }

        public void setCountTransactions(String countTransactions) {
            this.countTransactions = (countTransactions == null) ? "" : countTransactions;
        }

        /**
         * Maps a code back to its constant by linear search over values(). The match must be
         * exact, so "55" gives AUTOREVERSAL and never REVERSAL. Null, empty or unknown codes give
         * ERROR.
         */
        public static eOperType convertOperType(String sOperType) {
            if (sOperType == null || sOperType.isEmpty()) {
                return eOperType.ERROR;
            }
            for (eOperType oper : eOperType.values()) {
                if (oper.getCodeEOperType().compareTo(sOperType) == 0) {
                    return oper;
                }
            }
            return eOperType.ERROR;
        }

        /**
         * Maps null to ERROR, so after the first call this field is never null again.
         */
        public void setTransactionOperType(eOperType transactionOperType) {
            this.transactionOperType = transactionOperType == null ? eOperType.ERROR : transactionOperType;
        }

        public eOperType getTransactionOperType() {
            return transactionOperType;
        }

        public int getErrCode() {
            return errCode;
        }

        public void setErrCode(int errCode) {
            this.errCode = errCode;
        }

        public String getRcPTRC() {
            return rcPTRC;
        }

        public void setRcPTRC(String rcPTRC) {
            this.rcPTRC = (rcPTRC == null) ? "" : rcPTRC;
        }

        public String getRcHost() {
            return rcHost;
        }

        public void setRcHost(String rcHost) {
            this.rcHost = (rcHost == null) ? "" : rcHost;
        }

        public String getRcHostText() {
            return rcHostText;
        }

        public void setRcHostText(String rcHostText) {
            this.rcHostText = (rcHostText == null) ? "" : rcHostText;
        }

        public String getRRN() {
            return RRN;
        }

        public void setRRN(String RRN) {
            this.RRN = (RRN == null) ? "" : RRN;
        }

        public String getAuthCode() {
            return authCode;
        }

        public void setAuthCode(String authCode) {
            this.authCode = (authCode == null) ? "" : authCode;
        }

        public String getServerDateTime() {
            return serverDateTime;
        }

        public void setServerDateTime(String serverDateTime) {
            this.serverDateTime = (serverDateTime == null) ? "" : serverDateTime;
        }

        public String getTerminalId() {
            return terminalId;
        }

        public void setTerminalId(String terminalId) {
            this.terminalId = (terminalId == null) ? "" : terminalId;
        }

        public String getAid() {
            return aid;
        }

        public void setAid(String aid) {
            this.aid = (aid == null) ? "" : aid;
        }

        public String getMaskedPan() {
            return maskedPan;
        }

        public void setMaskedPan(String maskedPan) {
            this.maskedPan = (maskedPan == null) ? "" : maskedPan;
        }

        public String getReceiptNumber() {
            return receiptNumber;
        }

        public void setReceiptNumber(String receiptNumber) {
            this.receiptNumber = (receiptNumber == null) ? "" : receiptNumber;
        }


        /**
         * Package-private, unlike the other getters; getDataString uses it.
         */
        String getReceiptNumberFull() {
            return receiptNumberFull;
        }

        public void setReceiptNumberFull(String receiptNumberFull) {
            this.receiptNumberFull = (receiptNumberFull == null) ? "" : receiptNumberFull;
        }


        public String getAmount() {
            return amount;
        }

        /**
         * Always normalizes; the two-argument form can keep a raw value.
         */
        public void setAmount(String sAmount) {
            this.amount = convertAmount(sAmount);
        }

        /**
         * With checkAmount false the text is stored as given, with null turned into "", e.g.
         * "N/A". Such a value does not survive a packet round trip: getOutData reads it back
         * through setAmount(String), where "N/A" becomes "..." and then ".", is rejected, and
         * leaves "".
         */
        public void setAmount(String sAmount, boolean checkAmount) {
            if (checkAmount) {
                sAmount = convertAmount(sAmount);
            } else if (sAmount == null) {
                sAmount = "";
            }
            this.amount = sAmount;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = (currency == null) ? "" : currency;
        }

        public String getCardEntryMode() {
            return cardEntryMode;
        }

        public void setCardEntryMode(String cardEntryMode) {
            this.cardEntryMode = (cardEntryMode == null) ? "" : cardEntryMode;
        }

        public String getCardHolderVerificationMethod() {
            return cardHolderVerificationMethod;
        }

        public void setCardHolderVerificationMethod(String cardHolderVerificationMethod) {
            this.cardHolderVerificationMethod = (cardHolderVerificationMethod == null) ? "" : cardHolderVerificationMethod;
        }

        public String getCardType() {
            return cardType;
        }

        public void setCardType(String cardType) {
            this.cardType = (cardType == null) ? "" : cardType;
        }

        public String getReportNumber() {
            return reportNumber;
        }

        public void setReportNumber(String reportNumber) {
            this.reportNumber = reportNumber == null ? "" : reportNumber;
        }

        public String getOperStatus() {
            return operStatus;
        }

        public void setOperStatus(String operStatus) {
            this.operStatus = (operStatus == null) ? "" : operStatus;
        }

        public String getBank() {
            return bank;
        }

        public void setBank(String bank) {
            this.bank = (bank == null) ? "" : bank;
        }

        /**
         * get merchant name.
         *
         * @return merchant name
         */
        public String getMerchantName() {
            return merchant;
        }

        /**
         * set merchant name.
         *
         * @param merchant Name merchant
         */
        public void setMerchantName(String merchant) {
            this.merchant = (merchant == null) ? "" : merchant;
        }

        /**
         * get taxNumber.
         *
         * @return tax number
         */
        public String getTaxNumber() {
            return taxNumber;
        }

        /**
         * set taxNumber.
         *
         * @param taxNumber tax number
         */
        public void setTaxNumber(String taxNumber) {
            this.taxNumber = (taxNumber == null) ? "" : taxNumber;
        }

        public String getEmvInfo() {
            return emvInfo;
        }

        public void setEmvInfo(String emv) {
            this.emvInfo = (emv == null) ? "" : emv;
        }

        public String getPrinterReceipt() {
            return prnReceiptBitmap;
        }

        public void setPrinterReceipt(String prnReceiptBitmap) {
            this.prnReceiptBitmap = (prnReceiptBitmap == null || prnReceiptBitmap.isEmpty()) ? "" : prnReceiptBitmap;
        }

        /**
         * Converts the stored digit string with Converter.strToBcd using right padding, logs the
         * first byte of the result in hex and returns only that byte; setSlip(File) puts it at the
         * start of the slip.
         */
        public byte getPrnMode() {
            byte[] bPrnMode = Converter.strToBcd(prnMode, Converter.EPaddingPosition.PADDING_RIGHT);
            CAPSLog.i(CAPSCommand.class, "PrnMode:" + String.format("0x%02X", bPrnMode[0]));
            return bPrnMode[0];
        }

        /**
         * Null or empty falls back to "11", so getPrnMode never converts an empty string.
         */
        public void setPrnMode(String prnMode) {
            this.prnMode = (prnMode == null || prnMode.isEmpty()) ? "11" : prnMode;
        }

        public InData getParentReq() {
            return parentReq;
        }

        /**
         * Stores a copy made by the InData copy constructor, so later changes to the caller's
         * request, such as updateOperType, do not reach this result.
         */
        private void saveParentReq(InData parentReq) {
            this.parentReq = new InData(parentReq);
        }

        public StringBuilder getSlip() {
            return slipB64;
        }

        /**
         * A fresh empty builder becomes slipB64 before anything is read, so a null file, an empty
         * file or an IOException leaves an empty slip rather than an older one. On success, the
         * buffer holding the mode byte and the file bytes is Base64 encoded; e.g. a 3-byte file
         * gives 4 bytes and 8 Base64 characters. Android's Base64.DEFAULT adds line breaks to its
         * output, and they stay in the slip text.
         */
        public void setSlip(File file) {
            String path;
            StringBuilder slipStr = new StringBuilder();
            this.slipB64 = slipStr;

            // Если пустой путь - возвращаем пустой слип в Result
            if (file == null) {
                return;
            }

            try (InputStream inStream = new FileInputStream(file)) {
                // Byte 0 holds the print mode and the file data starts at offset 1.
                byte[] bSlip = new byte[(int) file.length() + 1];

                // первый байт - режим печати
                bSlip[0] = getPrnMode();

                // Reads until the whole file (its length when opened) follows the mode byte. For an
                // empty file readBytes stays 0 and the slip stays empty.
                int readBytes = 0, n;
                while (readBytes < bSlip.length - 1 && (n = inStream.read(bSlip, 1 + readBytes, bSlip.length - 1 - readBytes)) > 0)
                    readBytes += n;

                // Reached when the file has no bytes: the mode byte alone is not encoded, the path
                // is logged and the slip stays empty.
                if (readBytes == 0) {
                    path = file.getPath();
                    CAPSLog.e(CAPSCommand.class, "Error read data slip, path:" + path);
                    return;
                }

                //читаем файл и отправляем в кодировку BASE64
                byte[] base64Byte = Base64.encode(bSlip, 0, readBytes + 1, Base64.DEFAULT);
                // Only readBytes + 1 bytes are encoded, so if the file is shorter than its length
                // at opening, the unused tail of the buffer is left out. The chars are appended to
                // slipStr, the same builder already stored in slipB64, so the field sees the text
                // without another assignment.
                char[] base64Char = Converter.byteArrToCharArr(base64Byte);
                slipStr.append(base64Char);
            } catch (IOException ex) {
                path = file.getPath();
                CAPSLog.e(CAPSCommand.class, "Error:" + ex.getMessage() + ", path:" + path);
            }
        }

        /**
         * Wraps the text in a new builder, or uses an empty builder for null; the constructor
         * passes "" and getOutData passes the operationResult.slip64 text.
         */
        public void setSlip(String slipStr) {
            StringBuilder sb = (slipStr == null) ? new StringBuilder() : new StringBuilder().append(slipStr);
            this.slipB64 = sb;
        }

        /**
         * Renders the result as Key=Value pairs separated by ";", ending with ";\nend:end\n". Each
         * field is appended only when non-empty; an empty field is logged and skipped. For
         * example, a SALE request of "100,00" answered with RRN "123" and nothing else yields
         * "Operation=1;RequestAmnt=100,00;RRN=123;\nend:end\n".
         */
        public StringBuilder getDataString() {
            StringBuilder sb = new StringBuilder();

            // Uses the code rather than the constant name, so an ERROR request prints "Operation="
            // with nothing after it.
            sb.append("Operation=" + this.getParentReq().getOperType().getCodeEOperType());

            // The request amount and fee come from the stored copy of the request, not from this
            // result's own fields.
            if (!(this.getParentReq().getAmount().isEmpty())) {
                sb.append(";RequestAmnt=" + this.getParentReq().getAmount());
            } else {
                CAPSLog.e(CAPSCommand.class, "RequestAmnt empty");
            }
            if (!(this.getParentReq().getBankFee().isEmpty())) {
                sb.append(";BankFee=" + this.getParentReq().getBankFee());
            } else {
                CAPSLog.e(CAPSCommand.class, "BankFee empty");
            }

            if (!(this.getAmount().isEmpty())) {
                sb.append(";ResponseAmnt=" + this.getAmount());
            } else {
                CAPSLog.e(CAPSCommand.class, "ResponseAmnt empty");
            }
            if (!(this.getCurrency().isEmpty())) {
                sb.append(";Currency=" + this.getCurrency());
            } else {
                CAPSLog.e(CAPSCommand.class, "Currency empty");
            }
            if (!(this.getRRN().isEmpty())) {
                sb.append(";RRN=" + this.getRRN());
            } else {
                CAPSLog.e(CAPSCommand.class, "RRN empty");
            }
            if (!(this.getAuthCode().isEmpty())) {
                sb.append(";AuthCode=" + this.getAuthCode());
            } else {
                CAPSLog.e(CAPSCommand.class, "AuthCode empty");
            }
            if (!(this.getTerminalId().isEmpty())) {
                sb.append(";TermId=" + this.getTerminalId());
            } else {
                CAPSLog.e(CAPSCommand.class, "TerminalID empty");
            }
            if (!(this.getServerDateTime().isEmpty())) {
                sb.append(";ServDateTime=" + this.getServerDateTime());
            } else {
                CAPSLog.e(CAPSCommand.class, "serverDateTime empty");
            }
            if (!(this.getMaskedPan().isEmpty())) {
                sb.append(";PAN=" + this.getMaskedPan());
            } else {
                CAPSLog.e(CAPSCommand.class, "PAN empty");
            }
            if (!(this.getAid().isEmpty())) {
                sb.append(";AID=" + this.getAid());
            } else {
                CAPSLog.e(CAPSCommand.class, "AID empty");
            }
            if (!(this.getReceiptNumberFull().isEmpty())) {
                sb.append(";ReceiptNumFull=" + this.getReceiptNumberFull());
            } else {
                CAPSLog.e(CAPSCommand.class, "ReceiptNumFull empty");
            }
            if (!(this.getCardType().isEmpty())) {
                sb.append(";CardType=" + this.getCardType());
            } else {
                CAPSLog.e(CAPSCommand.class, "CardType empty");
            }
            if (!(this.getCardEntryMode().isEmpty())) {
                sb.append(";EntryMode=" + this.getCardEntryMode());
            } else {
                CAPSLog.e(CAPSCommand.class, "EntryMode empty");
            }
            if (!(this.getBank().isEmpty())) {
                sb.append(";BankName=" + this.getBank());
            } else {
                CAPSLog.e(CAPSCommand.class, "BankName empty");
            }
            // CVM is only considered for SALE, CASH and BALANCE requests; for other operations it
            // is neither printed nor logged as missing.
            if ((this.getParentReq().getOperType() == eOperType.SALE) ||
                    (this.getParentReq().getOperType() == eOperType.CASH) ||
                    (this.getParentReq().getOperType() == eOperType.BALANCE)) {
                if (!(this.getCardHolderVerificationMethod().isEmpty())) {
                    sb.append(";CVM=" + this.getCardHolderVerificationMethod());
                } else {
                    CAPSLog.e(CAPSCommand.class, "CVM empty");
                }
            }
            // rcPTRC takes priority: when both values are set only rcPTRC is printed, and in
            // either case the key is "rcHost". rcHost is used only when rcPTRC is empty.
            if (!(this.getRcPTRC().isEmpty())) {
                sb.append(";rcHost=" + this.getRcPTRC());
            } else {
                CAPSLog.e(CAPSCommand.class, "rcPTRC empty");
                if (!(this.getRcHost().isEmpty())) {
                    sb.append(";rcHost=" + this.getRcHost());
                } else {
                    CAPSLog.e(CAPSCommand.class, "rcHost empty");
                }
            }

            if (!(this.getEmvInfo().isEmpty())) {
                sb.append(";EmvInfo=" + this.getEmvInfo());
            } else {
                CAPSLog.e(CAPSCommand.class, "EMVInfo empty");
            }
            if (!(this.getMerchantName().isEmpty())) {
                sb.append(";Merchant=" + this.getMerchantName());
            } else {
                CAPSLog.e(CAPSCommand.class, "MerchantName empty");
            }
            if (!(this.getTaxNumber().isEmpty())) {
                sb.append(";TaxNumber=" + this.getTaxNumber());
            } else {
                CAPSLog.e(CAPSCommand.class, "TaxNumber empty");
            }
            // The slip is appended only when a receipt number is present and the slip is
            // non-empty; text built by setSlip(File) may carry the encoder's line breaks into the
            // output.
            if (!this.getReceiptNumber().isEmpty() && this.getSlip().length() != 0) {
                sb.append(";Slip=" + this.getSlip());
            }
            sb.append(";\nend:end\n");
            return sb;
        }


        /**
         * Writes the request fields into source through getPacket, then the result fields under
         * operationResult.* keys, and returns that same Bundle. OperType is omitted for an ERROR
         * request, and transactionOperType is omitted when it was never set. OldStyle is written
         * twice, under operationData.oldstyle and operationResult.OldStyle, and getOutData reads
         * only the first. Every OutData holds a request, because the constructor copies one.
         */
        public static Bundle getResponsePacket(Bundle source, OutData srcData) {
            Bundle result = source;
            // The return value is the same object as source, so ignoring it loses nothing.
            srcData.getParentReq().getPacket(source);
            if (srcData.getParentReq().getOperType() != eOperType.ERROR) {
                result.putString("operationResult.OperType", srcData.getParentReq().getOperType().name());
            }
            if (srcData.getTransactionOperType() != null) {
                result.putString("operationResult.transactionOperType", srcData.getTransactionOperType().name());
            }
            result.putLong("operationResult.idObj", srcData.getParentReq().getReqId());
            result.putInt("operationResult.ErrCode", srcData.getErrCode());
            result.putInt("operationResult.OldStyle", srcData.getParentReq().getIsOldStyle());

            result.putString("operationResult.RcPTRC", srcData.getRcPTRC());
            result.putString("operationResult.RcHost", srcData.getRcHost());
            result.putString("operationResult.HostText", srcData.getRcHostText());
            result.putString("operationResult.RRN", srcData.getRRN());
            result.putString("operationResult.AuthCode", srcData.getAuthCode());
            result.putString("operationResult.ServDT", srcData.getServerDateTime());
            result.putString("operationResult.TermId", srcData.getTerminalId());
            result.putString("operationResult.AID", srcData.getAid());
            result.putString("operationResult.MPan", srcData.getMaskedPan());
            result.putString("operationResult.RcptNum", srcData.getReceiptNumber());
            result.putString("operationResult.RcptNumFull", srcData.getReceiptNumberFull());
            result.putString("operationResult.AMNT", srcData.getAmount());
            result.putString("operationResult.Curr", srcData.getCurrency());
            result.putString("operationResult.EntryMode", srcData.getCardEntryMode());
            result.putString("operationResult.CVM", srcData.getCardHolderVerificationMethod());
            result.putString("operationResult.CardType", srcData.getCardType());
            result.putString("operationResult.ReportNum", srcData.getReportNumber());
            result.putString("operationResult.Bank", srcData.getBank());
            result.putString("operationResult.operStatus", srcData.getOperStatus());
            result.putString("operationResult.prnReceipt", srcData.getPrinterReceipt());
            result.putString("operationResult.EmvInfo", srcData.getEmvInfo());
            result.putString("operationResult.Merchant", srcData.getMerchantName());
            result.putString("operationResult.TaxNum", srcData.getTaxNumber());
            // getSlip is never null after construction, so this always yields a string, which is
            // empty when there is no slip.
            result.putString("operationResult.slip64", srcData.getSlip().toString());
            return result;
        }

        /**
         * Inverse of getResponsePacket: the request is rebuilt from the operationData keys first,
         * then each result key is read with a null default, which the setters turn into "", or
         * with the default error code. prnReceipt and OperType are not read back (the request's
         * type comes from operationData.type), and prnMode returns to "11".
         */
        public static OutData getOutData(Bundle packet) {
            OutData result = new OutData(CAPSCommand.InData.getInData(packet));

            // A missing key gives ERROR; valueOf throws IllegalArgumentException when the stored
            // name matches no constant.
            result.setTransactionOperType(eOperType.valueOf(packet.getString("operationResult.transactionOperType", eOperType.ERROR.name())));
            result.setAmount(packet.getString("operationResult.AMNT", null));
            result.setCurrency(packet.getString("operationResult.Curr", null));
            result.setRcPTRC(packet.getString("operationResult.RcPTRC", null));
            result.setRcHost(packet.getString("operationResult.RcHost", null));
            result.setRcHostText(packet.getString("operationResult.HostText", null));
            result.setRRN(packet.getString("operationResult.RRN", null));
            result.setAuthCode(packet.getString("operationResult.AuthCode", null));
            result.setServerDateTime(packet.getString("operationResult.ServDT", null));
            result.setTerminalId(packet.getString("operationResult.TermId", null));
            result.setAid(packet.getString("operationResult.AID", null));
            result.setMaskedPan(packet.getString("operationResult.MPan", null));
            result.setCardEntryMode(packet.getString("operationResult.EntryMode", null));
            result.setCardHolderVerificationMethod(packet.getString("operationResult.CVM", null));
            result.setReceiptNumber(packet.getString("operationResult.RcptNum", null));
            result.setReceiptNumberFull(packet.getString("operationResult.RcptNumFull", null));
            result.setBank(packet.getString("operationResult.Bank", null));
            result.setOperStatus(packet.getString("operationResult.operStatus", null));
            result.setCardType(packet.getString("operationResult.CardType", null));
            result.setReportNumber(packet.getString("operationResult.ReportNum", null));
            result.setEmvInfo(packet.getString("operationResult.EmvInfo", null));
            result.setMerchantName(packet.getString("operationResult.Merchant", null));
            result.setTaxNumber(packet.getString("operationResult.TaxNum", null));
            result.setSlip(packet.getString("operationResult.slip64", null));
            result.setErrCode(packet.getInt("operationResult.ErrCode", ERRORS.errCode_Default));
            return result;
        }

    }


}
