/*
 * Queues each finished command's result on its own worker thread, which keeps only successful
 * results of the subclass's control commands. The worker turns each kept result into one record of
 * semicolon-separated "Tag=value" fields, closed by an "end:end" line, and appends it to the
 * database file. getData hands the collected records to a reader by renaming the database file to
 * the bridge file, then splits that file back into one string per record; clear deletes the bridge
 * file. While the bridge file exists, getData rereads it and new records keep piling up in the
 * database file, so a reader must call clear after consuming the data before later records can be
 * fetched. Both files serve as monitors, so subclasses must return the same File instances on
 * every call for the locking to hold.
 */
package ru.valvaza.monitoring.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.command.eCommand;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.capsutils.thread_manager.ThreadGroupEx;

public abstract class DbTransactions {
    /**
     * The group name comes from an abstract method called while this field is initialized, which
     * is before any subclass constructor body or subclass field initializer runs, so
     * implementations of getThreadGroupName must not rely on subclass state.
     */
    private final ThreadGroupEx thGroup = new ThreadGroupEx(this.getThreadGroupName());
    /**
     * Marker line that closes every record; getData matches it case-insensitively to split the
     * file into records.
     */
    private static final String END_TRANSACTION = "end:end";
    private static final String PTRC = "rcPTRC";
    private static final String RC_SEPARATOR = "=";
    private static final String RC_LINEBREAK = ";\n";
    private static final String FIELD_DELIMETER = ";";
    private static final String SLIP_TAG = "Slip";
    private static final String REQUEST_AMOUNT_TAG = "RequestAmnt";
    private static final String RESPONSE_AMOUNT_TAG = "ResponseAmnt";
    private static final String CURRENCY_TAG = "Currency";
    private static final String RRN_TAG = "RRN";
    private static final String BANKFEE_TAG = "BankFee";
    private static final String AUTH_CODE_TAG = "AuthCode";
    private static final String TERMINALID_TAG = "TermId";
    private static final String SERVERTIME_TAG = "ServDateTime";
    private static final String PAN_TAG = "PAN";
    private static final String AID_TAG = "AID";
    private static final String RCN_FULL_TAG = "ReceiptNumFull";
    private static final String CARD_TYPE = "CardType";
    private static final String CARD_ENTRY_MODE = "EntryMode";
    private static final String EMVINFO_TAG = "EmvInfo";
    private static final String ISSUERNAME_TAG = "BankName";
    private static final String CVM_TAG = "CVM";
    private static final String RC_HOST = "rcHost";
    private static final String TAXCODE_TAG = "TaxNumber";
    private static final String RB_TAG = "RB";
    private static final String MERCHANTNAME_TAG = "Merchant";
    private static final String OPERATION = "Operation";

    /**
     * Called on the worker thread after each accepted result's append attempt, even one that
     * failed with an IOException, but not when the result was filtered out or rejected.
     */
    protected abstract void endAddData();

    protected abstract String getThreadGroupName();

    protected abstract File getDbFile();

    /**
     * Receives the database file by rename when records are handed off, and stays until clear
     * deletes it.
     */
    protected abstract File getDbBridgeFile();

    /**
     * Command types whose results are stored; the worker drops results of any other type.
     */
    protected abstract ArrayList<eCommand> getControlCommands();

    /**
     * Returns at once; filtering, formatting and writing happen on a new thread in thGroup named
     * after the parent request's command type, so records from separate calls may reach the file
     * in a different order than the calls.
     */
    public void addData(OutData outData) {
        this.thGroup.startNewThread(this.getWorkerSaveData(outData), outData.getParentReq().getCommandType().name());
    }

    /**
     * Collects one string per stored record, each made of the record's lines joined without their
     * line breaks.
     */
    public ArrayList<String> getData() {
        final ArrayList<String> outList = new ArrayList<>();
        // Holding the bridge lock for the whole method stops clear from deleting the file between
        // rotation and reading.
        synchronized (this.getDbBridgeFile()) {
            if (!this.getDbBridgeFile().exists()) {
                // File.length returns 0 for a missing file too, so an absent or empty database
                // yields an empty list without creating a bridge file.
                if (this.getDbFile().length() == 0L) {
                    return outList;
                }
                // Taken against the writers so that no append lands in the file while it is being
                // moved.
                synchronized (this.getDbFile()) {
                    final File file = new File(this.getDbFile().getPath());
                    // On rename failure falls back to FS.renameCopy; if both fail the database
                    // file stays in place and an empty list is returned.
                    if (!file.renameTo(this.getDbBridgeFile())) {
                        CAPSLog.e(DbTransactions.class, "Error rename file");
                        if (!FS.renameCopy(file, this.getDbBridgeFile())) {
                            CAPSLog.e(DbTransactions.class, "Error renameCopy file");
                            return outList;
                        }
                    }
                }
            }
            // Example: the stored lines "Operation=<code>;RequestAmnt=500;", then "end:end", then
            // a blank separator line give one entry "Operation=<code>;RequestAmnt=500;". Blank
            // lines add nothing, and text after the last end marker is dropped.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.getDbBridgeFile()), StandardCharsets.UTF_8))) {
                String line;
                StringBuilder lineBuilder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    if (line.equalsIgnoreCase(END_TRANSACTION)) {
                        outList.add(lineBuilder.toString());
                        lineBuilder.setLength(0);
                    } else {
                        lineBuilder.append(line);
                    }
                }
            } catch (IOException e) {
                // On a read error the records gathered before it are still returned.
                CAPSLog.e(DbTransactions.class, "Error read file:" + e.getMessage());
            }

            return outList;
        }
    }

    /**
     * Removes the bridge file so that the next getData rotates the database file again; does
     * nothing when no bridge file exists.
     */
    public void clear() {
        synchronized (this.getDbBridgeFile()) {
            if (this.getDbBridgeFile().exists()) {
                if (!this.getDbBridgeFile().delete()) {
                    CAPSLog.e(DbTransactions.class, "Error clear data:");
                }
            }
        }
    }

    /**
     * Builds the task that addData runs on its own thread.
     */
    private Runnable getWorkerSaveData(OutData outData) {
        return () -> {
            eCommand commandType;

            // For STANDALONE_CAPS requests the stored type is that of the transaction itself;
            // otherwise it is that of the parent request.
            if (outData.getParentReq().getCommandType() == eCommand.STANDALONE_CAPS) {
                commandType = outData.getTransactionCommandType();
            } else {
                commandType = outData.getParentReq().getCommandType();
            }
            if (!getControlCommands().contains(commandType)) {
                return;
            }

            // A non-zero error code marks a failed result, which is logged and not stored.
            if (outData.getErrCode() != 0) {
                CAPSLog.i(DbTransactions.class,
                        "Command:[" + commandType + "]" +
                                ", invalid errorCode:[" + outData.getErrCode() + "]");
                return;
            }

            StringBuilder resCommand = makeDataString(outData);
            if (resCommand.length() == 0) {
                CAPSLog.e(DbTransactions.class, "Save data empty");
                return;
            }
            // Same lock that getData takes while moving the file, so each record is written wholly
            // before or wholly after a rotation.
            synchronized (this.getDbFile()) {
                // Append mode creates the file when it is missing.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getDbFile(), true), StandardCharsets.UTF_8))) {
                    // The length is read before the buffered record is flushed, so it counts
                    // earlier records only. The separator this adds after a previous record's
                    // trailing newline becomes a blank line, which getData ignores.
                    if (this.getDbFile().length() != 0L) {
                        writer.newLine();
                    }
                    writer.append(resCommand);
                    writer.flush();
                } catch (IOException e) {
                    CAPSLog.e(DbTransactions.class, "Save data error:" + e.getMessage());
                }
            }

            this.endAddData();
        };
    }

    /**
     * Field order in the record is fixed. Each optional field is written as ";Tag=value" only when
     * its value is non-empty and is otherwise just logged, so every record starts with the
     * Operation field.
     */
    private StringBuilder makeDataString(OutData outData) {
            StringBuilder resCommand = new StringBuilder();
            // Takes the operation code from the transaction command type unless that is null or
            // ERROR, in which case the parent request's command type supplies it.
            if (outData.getTransactionCommandType() != null &&
                    !(outData.getTransactionCommandType().equals(eCommand.ERROR))) {
                resCommand.append(OPERATION).append(RC_SEPARATOR).append(outData.getTransactionCommandType().getCodeEOperType());
            } else {
                resCommand.append(OPERATION).append(RC_SEPARATOR).append(outData.getParentReq().getCommandType().getCodeEOperType());
            }
            if (!outData.getParentReq().getAmount().isEmpty()) {//REQUEST_AMOUNT_TAG
                resCommand.append(FIELD_DELIMETER).append(REQUEST_AMOUNT_TAG).append(RC_SEPARATOR).append(outData.getParentReq().getAmount());
            } else {
                CAPSLog.e(DbTransactions.class, "RequestAmnt empty");
            }
            if (!outData.getParentReq().getBankFee().isEmpty()) {//BANKFEE_TAG
                resCommand.append(FIELD_DELIMETER).append(BANKFEE_TAG).append(RC_SEPARATOR).append(outData.getParentReq().getBankFee());
            } else {
                CAPSLog.e(DbTransactions.class, "BankFee empty");
            }
            if (!outData.getAmount().isEmpty()) { //RESPONSE_AMOUNT_TAG
                resCommand.append(FIELD_DELIMETER).append(RESPONSE_AMOUNT_TAG).append(RC_SEPARATOR).append(outData.getAmount());
            } else {
                CAPSLog.e(DbTransactions.class, "ResponseAmnt empty");
            }
            if (!outData.getCurrency().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(CURRENCY_TAG).append(RC_SEPARATOR).append(outData.getCurrency());
            } else {
                CAPSLog.e(DbTransactions.class, "Currency empty");
            }
            if (!outData.getRRN().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(RRN_TAG).append(RC_SEPARATOR).append(outData.getRRN());
            } else {
                CAPSLog.e(DbTransactions.class, "RRN empty");
            }
            if (!outData.getAuthCode().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(AUTH_CODE_TAG).append(RC_SEPARATOR).append(outData.getAuthCode());
            } else {
                CAPSLog.e(DbTransactions.class, "AuthCode empty");
            }
            if (!outData.getTerminalId().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(TERMINALID_TAG).append(RC_SEPARATOR).append(outData.getTerminalId());
            } else {
                CAPSLog.e(DbTransactions.class, "TerminalID empty");
            }
            if (!outData.getServerDateTime().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(SERVERTIME_TAG).append(RC_SEPARATOR).append(outData.getServerDateTime());
            } else {
                CAPSLog.e(DbTransactions.class, "serverDateTime empty");
            }
            if (!outData.getMaskedPan().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(PAN_TAG).append(RC_SEPARATOR).append(outData.getMaskedPan());
            } else {
                CAPSLog.e(DbTransactions.class, "PAN empty");
            }
            if (!outData.getAid().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(AID_TAG).append(RC_SEPARATOR).append(outData.getAid());
            } else {
                CAPSLog.e(DbTransactions.class, "AID empty");
            }
            if (!outData.getReceiptNumberFull().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(RCN_FULL_TAG).append(RC_SEPARATOR).append(outData.getReceiptNumberFull());
            } else {
                CAPSLog.e(DbTransactions.class, "ReceiptNumFull empty");
            }
            if (!outData.getCardType().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(CARD_TYPE).append(RC_SEPARATOR).append(outData.getCardType());
            } else {
                CAPSLog.e(DbTransactions.class, "CardType empty");
            }
            if (!outData.getCardEntryMode().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(CARD_ENTRY_MODE).append(RC_SEPARATOR).append(outData.getCardEntryMode());
            } else {
                CAPSLog.e(DbTransactions.class, "EntryMode empty");
            }
            if (!outData.getBank().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(ISSUERNAME_TAG).append(RC_SEPARATOR).append(outData.getBank());
            } else {
                CAPSLog.e(DbTransactions.class, "BankName empty");
            }
            if (!outData.getCardHolderVerificationMethod().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(CVM_TAG).append(RC_SEPARATOR).append(outData.getCardHolderVerificationMethod());
            } else {
                CAPSLog.e(DbTransactions.class, "CVM empty");
            }
            // Both sources go under the one rcHost tag: the rcPTRC value wins, and the host code
            // is used only when rcPTRC is empty.
            if (!outData.getRcPTRC().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(RC_HOST).append(RC_SEPARATOR).append(outData.getRcPTRC());
            } else {
                CAPSLog.e(DbTransactions.class, PTRC + " empty");
                if (!outData.getRcHost().isEmpty()) {
                    resCommand.append(FIELD_DELIMETER).append(RC_HOST).append(RC_SEPARATOR).append(outData.getRcHost());
                } else {
                    CAPSLog.e(DbTransactions.class, RC_HOST + " empty");
                }
            }

            if (!outData.getEmvInfo().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(EMVINFO_TAG).append(RC_SEPARATOR).append(outData.getEmvInfo());
            } else {
                CAPSLog.e(DbTransactions.class, "EMVInfo empty");
            }
            if (!outData.getMerchantName().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(MERCHANTNAME_TAG).append(RC_SEPARATOR).append(outData.getMerchantName());
            } else {
                CAPSLog.e(DbTransactions.class, "MerchantName empty");
            }
            if (!outData.getTaxNumber().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(TAXCODE_TAG).append(RC_SEPARATOR).append(outData.getTaxNumber());
            } else {
                CAPSLog.e(DbTransactions.class, "TaxNumber empty");
            }
            if (!outData.getRB().isEmpty()) {
                resCommand.append(FIELD_DELIMETER).append(RB_TAG).append(RC_SEPARATOR).append(outData.getRB());
            } else {
                CAPSLog.e(DbTransactions.class, "RB empty");
            }
            // The base64 receipt is attached only when it is non-empty and a short or full receipt
            // number exists.
            if ((!outData.getReceiptNumber().isEmpty() || !outData.getReceiptNumberFull().isEmpty()) && outData.getReceiptB64().length() != 0) {
                resCommand.append(FIELD_DELIMETER).append(SLIP_TAG).append(RC_SEPARATOR).append(outData.getReceiptB64());
            }//send slip
            // Closes the record with ";" and a line break, then the end marker and a final line
            // break, e.g. "Operation=<code>;RequestAmnt=500;\nend:end\n".
            resCommand.append(RC_LINEBREAK).append(END_TRANSACTION).append("\n");
            return resCommand;
        }


}
