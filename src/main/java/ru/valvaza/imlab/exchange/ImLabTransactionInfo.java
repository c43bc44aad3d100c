/*
 * Maps parsed transaction data onto fields that Gson writes under the snake_case names in the
 * annotations. The constructor hands the raw input to the parent's parse, and the overridden
 * setters decide which values are stored. Setters with empty bodies drop their value, so response
 * amount, BIN, EMV TLV, merchant name, bank fee and slip never reach the output. The fields have
 * no initializers, so any value that is never set stays null.
 */
package ru.valvaza.imlab.exchange;

import com.google.gson.annotations.SerializedName;

import ru.valvaza.capskernel.command.eCommand;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.monitoring.utils.TransactionDataParser;

/**
 * описание структуры для парсинга
 */
public class ImLabTransactionInfo extends TransactionDataParser {
    @SerializedName("terminal_id") String terminalId; // ID

    @SerializedName("oper_type") String transactionType; // тип транзакции
    @SerializedName("rc_host") String rcHost; // код ответа хоста
    @SerializedName("rc_host_text") String rcHostText; // текст ответа хоста

    @SerializedName("card_payment_system") String cardPaymentSystem; // тип карты

    @SerializedName("server_date_time") String serverDateTime; // время/дата транзакции
    @SerializedName("receipt_number_full") String receiptNumFull; // номер чека
    @SerializedName("auth_code") String authCode; // код авторизации
    @SerializedName("rrn") String rrn; // RRN (retrieval reference number)
    @SerializedName("amount") String amount; // сумма транзакции
    @SerializedName("currency") String currency; // валюта транзакции
    @SerializedName("tax_number") String taxNum; // налоговый номер

    @SerializedName("masked_pan") String maskedPan; // PAN замаскированный
    @SerializedName("aid") String aid; // ApplicationID
    @SerializedName("card_entry_mode") String cardEntryMode; // способ ввода карты
    @SerializedName("card_holder_verification_method") String cvm; // способ подтверждения транзакции

    @SerializedName("bank_name") String bankName; // имя банка

    @Override
    protected void setCodeCommandType(String commandType) {
        // The raw code is stored first, so a code with no match is kept as it is; each eCommand
        // whose operation code equals it overwrites it with the enum name, and with several
        // matches the last in declaration order wins. An exception, such as a null code from
        // getCodeEOperType, stops the scan and is only logged, leaving whatever value was stored
        // by then.
        this.transactionType = commandType;
        try {
            for (eCommand command : eCommand.values()) {
                if (command.getCodeEOperType().equals(commandType))
                    this.transactionType = command.name();
            }
        } catch (Exception e) {
            CAPSLog.e(ImLabTransactionInfo.class, "Exception:" + e.getMessage());
        }
    }

    @Override
    protected void setRequestAmount(String requestAmount) {
        // The amount field takes the request amount; the response amount is ignored below.
        this.amount = requestAmount;
    }

    @Override
    protected void setResponseAmount(String responseAmount) {

    }

    @Override
    protected void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    protected void setBankName(String nameBank) {
        this.bankName = nameBank;
    }

    @Override
    protected void setRealBIN(String bankBIN) {

    }

    @Override
    protected void setRRN(String RRN) {
        this.rrn = RRN;
    }

    @Override
    protected void setAuthorisationCode(String authorisationCode) {
        this.authCode = authorisationCode;
    }

    @Override
    protected void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    @Override
    protected void setReceiptNumber(String receiptNumber) {
        this.receiptNumFull = receiptNumber;
    }

    @Override
    protected void setTransactionTime(String transactionTime) {
        this.serverDateTime = transactionTime;
    }

    @Override
    protected void setPAN(String pan) {
        this.maskedPan = pan;
    }

    @Override
    protected void setAID(String aid) {
        this.aid= aid;
    }

    @Override
    protected void setCardType(String cardType) {
        this.cardPaymentSystem = cardType;
    }

    @Override
    protected void setCardEntryMode(String cardEntryMode) {
        this.cardEntryMode = cardEntryMode;
    }

    @Override
    protected void setCVM(String cvm) {
        this.cvm = cvm;
    }

    @Override
    protected void setEmvTlv(String tlv) {

    }

    @Override
    protected void setResponseCodeHost(String responseCodeHost) {
        this.rcHost = responseCodeHost;
        // The text is always cleared rather than derived from the code, so rc_host_text is written
        // as an empty string whenever a host code is set.
        this.rcHostText = "";
    }

    @Override
    protected void setTaxNumber(String number) {
        this.taxNum = number;
    }

    @Override
    protected void setMerchantName(String merchant) {

    }

    @Override
    protected void setBankFee(String bankFee) {

    }

    @Override
    protected void setSlipB64(String slipB64) {

    }

    public ImLabTransactionInfo(String inData){
        parse(inData);
    }
}
