/*
 * Builds the outgoing reply to one incoming request (InData) as an Android Bundle of keyed values
 * under the prefixes operationResult, operationInfo, commandInfo, mifareResult and receiptInfo.
 * Most string setters ignore null or empty input, so a value already set stays. Getters return ""
 * or another default when a key is absent. getPacket is the exit point: it writes the request's
 * fields into a fresh Bundle, lays the reply's fields over them, and derives a few values from the
 * merged result. The static getCommandType turns a wire code into an eCommand.
 */
package ru.valvaza.capskernel.command;

import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Converter;
import ru.valvaza.capsutils.constants.ERRORS;

/**
 * Формирует исходящие данные
 * Для каждой процедуры типа формирования ответа на команду должен быть одим объект
 * класса для формирования ответа (созданный на основе этой структур) и один объект входящего пакета
 */

public class OutData {


    /**
     * Holds only the reply's own fields. The request's fields join them only inside getPacket, so
     * changes here never alter the request.
     */
    private final Bundle responseData;
    /**
     * Supplies the command type and the request fields that getPacket merges in, and the receipt
     * list that setReceiptsInfo extends.
     */
    private final InData parentReq;


    /**
     * Starts an empty reply for a request that is being answered.
     */
    public OutData(InData req) {
        responseData = new Bundle();
        parentReq = req;
    }

    /**
     * Rebuilds a reply from an existing packet. The InData view is given the same Bundle object
     * rather than a separate one.
     */
    public OutData(Bundle data) {
        responseData = data;
        parentReq = new InData(responseData);
        // The MH flag belongs to the request alone, so clearing it there reaches the packet
        responseData.remove("multiHostData.mhReq");
    }

    //Создает новый объект с тем же входящим пакетом и копией исходящих данных
    public OutData getClone(){
        // The clone shares the same request object. Bundle.putAll copies only top-level entries,
        // so nested arrays, lists and Bundles stay shared with the original.
        OutData result = new OutData(parentReq);
        result.responseData.putAll(responseData);
        return result;
    }

    private void setCommandType (eCommand oType) {
        responseData.putString("operationResult.OperType", oType.name());
    }

    public Bundle getPacket(){
        // Writes OperType into responseData, so the stamp stays after the call. For ERROR the step
        // is skipped, which keeps any OperType already present, for example one carried in by the
        // Bundle constructor.
        if (parentReq.getCommandType() != eCommand.ERROR) setCommandType (parentReq.getCommandType());
        Bundle data = new Bundle();
        // Request fields go in first so that reply fields with the same key overwrite them on the
        // next line.
        parentReq.getPacket(data);
        data.putAll(responseData);
        // Runs on the merged Bundle because operationData.oldstyle comes from the request side,
        // not from responseData.
        addOldStyle(data);
        return data;
    }

    private void addOldStyle(Bundle data){
        // 0 counts as absent. For example, oldstyle 2 adds OldStyle 2, and a missing key adds
        // nothing.
        int oldStyle = data.getInt("operationData.oldstyle", 0);
        if (oldStyle != 0) {
            data.putInt ("operationResult.OldStyle", oldStyle);
        }
    }

    public String getCAPSCommandType(){
        return responseData.getString("operationResult.CAPSCommandType", "");
    }

    public void setCAPSCommandType(String CommandType) {
        if (CommandType == null || CommandType.isEmpty()) {
            return;
        }

        responseData.putString("operationResult.CAPSCommandType", CommandType);
    }

    /**
     * Scans the constants in declaration order, comparing the wire code rather than the name. For
     * example, "55" gives AUTOREVERSAL and "99" gives ERROR. Null or empty input returns ERROR
     * before the scan.
     */
    public static eCommand getCommandType(String strType){
        if (strType == null || strType.isEmpty()) {
            return eCommand.ERROR;
        } else {
            for (eCommand command : eCommand.values()) {
                if (command.getCodeEOperType().compareTo(strType) == 0) {
                    return command;
                }
            }
        }
        return eCommand.ERROR;
    }

    public void setTransactionCommandType(String CommandType) {
        if (CommandType == null || CommandType.isEmpty()) {
            return;
        }

        responseData.putString("operationResult.transactionOperType", CommandType);
    }

    /**
     * Unlike getCommandType, the stored value is matched against the enum name through valueOf.
     * "SALE" gives SALE, but "1" throws IllegalArgumentException, and a null value throws
     * NullPointerException. Both exceptions are caught, logged and end in ERROR.
     */
    public eCommand getTransactionCommandType() {
        try {
            if (responseData.containsKey("operationResult.transactionOperType")) {
                return eCommand.valueOf(responseData.getString("operationResult.transactionOperType"));
            } else {
                CAPSLog.e(OutData.class, "TRANSACTION_COMMAND not contains");
            }
        } catch (Exception e) {
            CAPSLog.e(OutData.class, "Exception:" + e.getMessage());
        }
        return eCommand.ERROR;
    }

    public int getErrCode(){
        // An error code that was never set reads as ERRORS.errCode_Default rather than 0.
        return responseData.getInt("operationResult.ErrCode", ERRORS.errCode_Default);
    }
    public void setErrCode(int iErrCode) {
        responseData.putInt("operationResult.ErrCode", iErrCode);
    }


    public String getRcPTRC(){
        return responseData.getString("operationResult.RcPTRC", "");
    }
    public void setRcPTRC(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.RcPTRC", strVal);
    }

    public String getRcHost(){
        return responseData.getString("operationResult.RcHost", "");
    }
    public void setRcHost(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.RcHost", strVal);
    }

    public String getRcHostText(){
        return responseData.getString("operationResult.HostText", "");
    }
    public void setRcHostText(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.HostText", strVal);
    }

    public String getRRN(){
        return responseData.getString("operationResult.RRN", "");
    }
    public void setRRN(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.RRN", strVal);
    }

    public String getAuthCode(){
        return responseData.getString("operationResult.AuthCode", "");
    }
    public void setAuthCode(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.AuthCode", strVal);
    }

    public String getServerDateTime(){
        return responseData.getString("operationResult.ServDT", "");
    }
    public void setServerDateTime(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.ServDT", strVal);
    }

    public String getTerminalId(){
        return responseData.getString("operationResult.TermId", "");
    }
    public void setTerminalId(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.TermId", strVal);
    }

    public String getAid(){
        return responseData.getString("operationResult.AID", "");
    }
    public void setAid(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.AID", strVal);
    }

    public String getMaskedPan(){
        return responseData.getString("operationResult.MPan", "");
    }
    public void setMaskedPan(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.MPan", strVal);
    }

    public String getReceiptNumber(){
        return responseData.getString("operationResult.RcptNum", "");
    }
    public void setReceiptNumber(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.RcptNum", strVal);
    }

    public String getReceiptNumberFull(){
        return responseData.getString("operationResult.RcptNumFull", "");
    }
    public void setReceiptNumberFull(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.RcptNumFull", strVal);
    }

    public String getAmount(){
        return responseData.getString("operationResult.AMNT", "");
    }
    public void setAmount(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.AMNT", strVal);
    }

    public String getCurrency(){
        return responseData.getString("operationResult.Curr", "");
    }
    public void setCurrency(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.Curr", strVal);
    }

    public void setSupportCurrency(String currency) {
        if (currency == null || currency.isEmpty()) {
            return;
        }
        // Splits on bare commas without trimming. For example, "643,840" gives {"643","840"},
        // while "643, 840" keeps the leading space on the second entry.
        responseData.putStringArray("operationInfo.currencySupport", currency.split(","));
    }

    public void setInputAmountCents(boolean val) {
        responseData.putBoolean("operationInfo.inputCents", val);
    }

    public void setAdminPassword(String strPass) {
        // Unlike the other string setters, this one has no empty check, so null or "" is stored as
        // given.
        responseData.putString("operationInfo.adminPSWD", strPass);
    }

    public String getCardEntryMode(){
        return responseData.getString("operationResult.EntryMode", "");
    }
    public void setCardEntryMode(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.EntryMode", strVal);
    }

    public String getCardHolderVerificationMethod(){
        return responseData.getString("operationResult.CVM", "");
    }
    public void setCardHolderVerificationMethod(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.CVM", strVal);
    }

    public String getCardType(){
        return responseData.getString("operationResult.CardType", "");
    }
    public void setCardType(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.CardType", strVal);
    }

    public String getReportNumber(){
        return responseData.getString("operationResult.ReportNum", "");
    }
    public void setReportNumber(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.ReportNum", strVal);
    }

    public String getRB(){
        return responseData.getString("operationResult.RB", "");
    }
    public void setRB(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.RB", strVal);
    }

    public String getTransactionStatus(){
        return responseData.getString("operationResult.operStatus", "");
    }
    public void setTransactionStatus(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.operStatus", strVal);
    }

    public String getBank(){
        return responseData.getString("operationResult.Bank", "");
    }
    public void setBank(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.Bank", strVal);
    }

    public String getMerchantName(){
        return responseData.getString("operationResult.Merchant", "");
    }
    public void setMerchantName(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.Merchant", strVal);
    }

    public String getTaxNumber(){
        return responseData.getString("operationResult.TaxNum", "");
    }
    public void setTaxNumber(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.TaxNum", strVal);
    }

    public String getEmvInfo(){
        return responseData.getString("operationResult.EmvInfo", "");
    }
    public void setEmvInfo(String strVal){
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.EmvInfo", strVal);
    }

    public String getPrinterReceipt(){
        return responseData.getString("operationResult.prnReceipt", "");
    }
    public void setPrinterReceipt(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationResult.prnReceipt", strVal);
    }

    public byte getPrintMode(){
        // The mode defaults to "11" when none was set.
        String strPrintMode = responseData.getString("operationInfo.printMode", "11");
        // Converts the digit string to packed BCD and returns only the first byte, so only the
        // first two digits count. For example, "11" packs to 0x11.
        return Converter.strToBcd(strPrintMode, Converter.EPaddingPosition.PADDING_RIGHT)[0];
    }

    public void setPrnMode(String strVal) {
        if (strVal == null || strVal.isEmpty()) {
            return;
        }
        responseData.putString("operationInfo.printMode", strVal);
    }


    public InData getParentReq(){return parentReq;}

    public String getReceiptB64() {
        return responseData.getString("operationResult.slip64", "");
    }

    /**
     * Stores the slip as Base64 text of one print-mode byte followed by the file bytes. A null
     * file, an empty file or an IOException leaves any earlier slip64 value unchanged.
     */
    public void setReceiptB64(File file) {
        if (file == null) {
            return;
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            // One extra byte makes room for the print-mode prefix ahead of the file contents.
            byte[] bin = new byte[(int) file.length() + 1];
            // первый байт - режим печати, далее содержимое файла
            bin[0] = getPrintMode();
            if (file.getPath().toLowerCase().endsWith(".u")) //для файлов .u в режим печати добавляется флаг 0x20
                bin[0] |= 0x20;
            // Reads until the whole file (its length when opened) follows the mode byte at offset
            // 1. An empty file gives 0.
            int trueRead = 0, n;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            while (trueRead < bin.length-1 && (n = inputStream.read(bin, 1+trueRead, bin.length-1-trueRead)) > 0)
                trueRead += n;
            if (trueRead == 0) {
                CAPSLog.e(OutData.class, "Error read data slip, path:" + file.getPath()
                        );
                return;
            }
            StringBuilder sl64Receipt = new StringBuilder();
            // Encodes only the mode byte plus the bytes actually read, so a file that shrank after
            // its length was taken adds no zero tail. Base64.DEFAULT wraps the output with line
            // breaks.
            char[] b64Array = Converter.byteArrToCharArr(Base64.encode(bin, 0, trueRead+1, Base64.DEFAULT));
            sl64Receipt.append(b64Array);
            // Guards the put so that an empty encoding never replaces the key.
            if (sl64Receipt.length() != 0) {
                responseData.putString("operationResult.slip64", sl64Receipt.toString());
            }
        } catch (IOException e) {
            CAPSLog.e(OutData.class, "IOException:" + e.getMessage() + ", path:" + file.getPath());
        }
    }

    public void setIsReady(boolean isReady) {
        responseData.putBoolean("operationInfo.isReady", isReady);
    }

    public boolean getIsReady() {
        return responseData.getBoolean("operationInfo.isReady", false);
    }

    /**
     * An empty list is ignored like null, so the key holds only a non-empty menu.
     */
    public void setMenuList(ArrayList<HashMap<String, String>> listMenu) {
        if (listMenu == null || listMenu.isEmpty()) {
            return;
        }
        responseData.putSerializable("operationInfo.U_Menu", listMenu);
    }

    public void setOnlyAddMonitoring() {
        // Setting this flag also sets addMonitoring, so isAddMonitoring is true after either
        // setter.
        responseData.putBoolean("commandInfo.onlyAddMonitoring", true);
        responseData.putBoolean("commandInfo.addMonitoring", true);
    }

    public boolean isOnlyAddMonitoring() {
        return responseData.getBoolean("commandInfo.onlyAddMonitoring", false);
    }

    public void setAddMonitoring() {
        responseData.putBoolean("commandInfo.addMonitoring", true);
    }

    public boolean isAddMonitoring() {
        return responseData.getBoolean("commandInfo.addMonitoring", false);
    }

    public void setShowError(boolean val) {
        responseData.putBoolean("commandInfo.showError", val);
    }

    public void setMifareData(String dataMifare) {
        if (dataMifare == null || dataMifare.isEmpty()) {
            return;
        }
        responseData.putString("mifareResult.data", dataMifare);
    }

    public void setMifareUID(String uid) {
        if (uid == null || uid.isEmpty()) {
            return;
        }
        responseData.putString("mifareResult.UID", uid);
    }

    public void setReceiptsInfo(Bundle bundle) {
        // Each call starts again from the request's receipt container, not from the list already
        // stored under allReceipts. When the request has none, a new list starts with this bundle
        // as its first entry.
        ArrayList<Bundle> listBundle = parentReq.getReceiptContainer();
        int countElement = 0;
        if (listBundle == null) {
            listBundle = new ArrayList<>();
        } else {
            countElement = listBundle.size();
        }
        CAPSLog.e(OutData.class, "List size:" + countElement);
        CAPSLog.e(OutData.class, "Put:" + bundle);
        // The bundle is appended to the list object returned by the request, and that same list is
        // then stored in the reply.
        listBundle.add(bundle);
        responseData.putSerializable("receiptInfo.allReceipts", listBundle);
    }

    public ArrayList<Bundle> getReceiptsInfo() {
        // Returns null when setReceiptsInfo was never called.
        return (ArrayList<Bundle>)responseData.getSerializable("receiptInfo.allReceipts");
    }
}
