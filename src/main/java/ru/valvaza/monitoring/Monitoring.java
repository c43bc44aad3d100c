/*
 * Holds one shared monitoring client that ties a device-information source to a RealTime worker.
 * On Android M and later it also ties it to a WorkManager job for IdleTime that may only run while
 * the device is idle. getInstance builds the client once. The caller then sets the server URL, an
 * optional protocol and timeout, and the system and database implementations, which are passed on
 * to RealTime, and only then calls start(). The URL, protocol and device source sit in static
 * fields so other code in the package can read them through the package-private getters. close()
 * clears RealTime, cancels the idle job and resets the singleton so the next getInstance builds a
 * new one.
 */
package ru.valvaza.monitoring;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Protocol;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.battery.BatteryMonitor;
import ru.valvaza.capsutils.filesystem.FileInfo;

public class Monitoring {

    public interface IDevInformation {
        boolean isLimitedConnection();
    }

    /**
     * Device-side operations handed to RealTime through setImplDeviceSystem; most of them report
     * an eISystemRC result.
     */
    public interface IDevSystem {
        enum eISystemRC {SUCCESS, ERROR, REBOOT, HARD_REBOOT, ERROR_REBOOT, ERROR_HARD_REBOOT}


        void Reboot(boolean hardReboot);

        eISystemRC showMessage(String msg); //Отображение сообщения

        eISystemRC firmwareUpdate(File binFile); //Установка прошивки

        eISystemRC appInstall(File aplFile); //Установка приложения

        eISystemRC appDelete(String packageNameAPL); //Удаление приложения

        FileInfo getLogFile(String startDate, String endDate); //Извлекаем файл из системы
        String getHomeDir(); //Получить дирректорию для сохранения файла

    }

    /**
     * Source of device data; the instance given to getInstance is stored statically, passed to
     * RealTime, and read back by package code through getDeviceInfo().
     */
    public interface Hw_IDevInformation {
        /// Информация об устройстве
        class ApplicationsInfo {
            @SerializedName("name") private final String name;
            @SerializedName("package") private final String pack;
            @SerializedName("ver_name") private final String verName;
            @SerializedName("ver_code") private final int verCode;

            public ApplicationsInfo(String name, String pack, String verName, int verCode) {
                this.name = name;
                this.pack = pack;
                this.verName = verName;
                this.verCode = verCode;
            }
        }
        String getTerminalID();

        String getSerialNumber();

        String getCurrentIP();

        String getVendor();

        String getPartNo();

        String getModel();

        String getOsMode();

        String getOsVer();

        String getPukOwner();

        String getPinPadPartNo();

        String getPinPadSerial();

        String getMerchant();

        String getTaxNumber();

        String getSimSerialNo();

        ArrayList<ApplicationsInfo> getApplications();

        BatteryMonitor.BatteryInfo getBattery();

        String getLatitude();

        String getLongitude();

        String getTimeCoordinate();
    }

    public interface IDataBase {

        /**
         * One transaction parsed from a ';'-separated list of key=value entries. The input keys
         * differ from the JSON names: RequestAmnt is read but written as ReqAmnt, and EmvInfo is
         * written as EMV. Keys absent from the input leave their fields null.
         */
        @SuppressWarnings({"WeakerAccess", "unused"})
        class TransactionInfo {

            @SerializedName("Operation") String operType;
            @SerializedName("ReqAmnt") String reqAmnt;
            @SerializedName("RespAmnt") String respAmnt;
            @SerializedName("BankName") String bankName;
            @SerializedName("Curr") String curr;
            @SerializedName("fee") String bankFee;
            @SerializedName("RRN") String RRN;
            @SerializedName("AuthCode") String authCode;
            @SerializedName("TermId") String termId;
            @SerializedName("ServDate") String serverDateTime;
            @SerializedName("PAN") String pan;
            @SerializedName("AID") String AID;
            @SerializedName("ReceiptNumF") String receiptNumFull;
            @SerializedName("CardType") String cardType;
            @SerializedName("EntryMode") String entryMode;
            @SerializedName("CVM") String CVM;
            @SerializedName("RcHost") String rcHost;
            @SerializedName("Merchant") String merchantName;
            @SerializedName("tax_number") String taxNum;
            @SerializedName("EMV") String emvTags;
            @SerializedName("RB") String rb;
            @SerializedName("Slip") String slip;

            // infoData must not be null. Example: "Operation=SALE;RRN=123" gives operType SALE and
            // RRN 123. String.split drops trailing empty pieces, but an empty piece between two
            // ';' still reaches the unknown-entry log.
            public TransactionInfo(String infoData) {
                initParams(new ArrayList<>(Arrays.asList(infoData.split(";"))));
            }

            // An entry goes to the first listed key it contains anywhere, not only as a prefix, so
            // reordering these checks changes which field an entry lands in. The slip comes first,
            // as its text may hold any key. A repeated key overwrites the earlier value.
            private void initParams(ArrayList<String> valueParam) {
                for (String v : valueParam) {
                    if (v.startsWith("Slip=")) {
                        // The slip text may itself contain '=', so take everything after the first one
                        this.slip = v.substring(v.indexOf("=") + 1);
                    } else if (v.contains("Operation=")) {
                        // Every key except Slip takes the text after the last '=', so an entry
                        // "EmvInfo=9F02=01" stores only 01.
                        this.operType = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("RequestAmnt=")) {
                        this.reqAmnt = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("BankName=")) {
                        this.bankName = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("ResponseAmnt=")) {
                        this.respAmnt = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("Currency=")) {
                        this.curr = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("BankFee=")) {
                        this.bankFee = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("RRN=")) {
                        this.RRN = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("AuthCode=")) {
                        this.authCode = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("TermId=")) {
                        this.termId = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("ServDateTime=")) {
                        this.serverDateTime = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("PAN=")) {
                        this.pan = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("AID=")) {
                        this.AID = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("ReceiptNumFull=")) {
                        this.receiptNumFull = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("CardType=")) {
                        this.cardType = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("EntryMode=")) {
                        this.entryMode = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("CVM=")) {
                        this.CVM = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("rcHost=")) {
                        this.rcHost = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("EmvInfo=")) {
                        this.emvTags = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("Merchant=")) {
                        this.merchantName = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("TaxNumber=")) {
                        this.taxNum = v.substring(v.lastIndexOf("=") + 1);
                    } else if (v.contains("RB=")) {
                        this.rb = v.substring(v.lastIndexOf("=") + 1);
                    } else {
                        // Unmatched entries are only logged, and parsing goes on with the next
                        // entry.
                        CAPSLog.e(Monitoring.class, "Unknown infoData:" + v);
                    }
                }
            }
        }

        ArrayList<TransactionInfo> getTransaction();

        void clearCacheTransaction();
    }


    /**
     * Singleton holder; close() resets it to null so a later getInstance builds a fresh instance.
     */
    private static Monitoring instance = null;
    /**
     * Shared with package code through getServerUrl(). It is never null, because setServerUrl
     * turns null into an empty string, and an empty value blocks start().
     */
    private static String serverUrl = "";
    /**
     * Null until setWorkProtocol succeeds, and set back to null when a later call fails.
     */
    private static Protocol wProtocol = null;

    /**
     * Synchronized so concurrent callers share one instance; once it is built, later context and
     * info arguments are ignored until close() clears it.
     */
    public static synchronized Monitoring getInstance(Context context, Hw_IDevInformation info) {
        if (instance == null) {
            instance = new Monitoring(context,info);
        }
        return instance;
    }


    private static Hw_IDevInformation iDeviceInformation = null;

    static String getServerUrl() {
        return serverUrl;
    }

    static Protocol getProtocol() {
        return wProtocol;
    }

    static Hw_IDevInformation getDeviceInfo() {
        return iDeviceInformation;
    }

    private RealTime realTime = null;
    private WorkManager workManager = null;
    private OneTimeWorkRequest oneTimeWorkRequest = null;

    /**
     * Any exception is logged and swallowed, so every field after the failing step stays null.
     * Below API level M, oneTimeWorkRequest stays null, and start() and close() skip the
     * WorkManager calls on the same version check.
     */
    private Monitoring(Context context, Hw_IDevInformation devInformation) {
        try {

            // Set first, so getDeviceInfo() returns it even if a later step throws.
            Monitoring.iDeviceInformation = devInformation;

            realTime = RealTime.getInstance(context, Monitoring.iDeviceInformation);

            workManager = WorkManager.getInstance();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The idle job may only run while the device is idle; its tag lets start() and
                // close() cancel it.
                Constraints constraints = new Constraints.Builder()
                        .setRequiresDeviceIdle(true)
                        .build();

                oneTimeWorkRequest = new OneTimeWorkRequest.Builder(IdleTime.class)
                        .setConstraints(constraints)
                        .addTag(IdleTime.WORK_REQUEST_TAG)
                        .build();
            }

        } catch (Exception e) {
            CAPSLog.e(Monitoring.class, "Exception:" + e.getMessage());
        }
    }

    private synchronized void lastConnection(boolean rewrite, String timeZero) {
    }


    static long getLastConnection() {
        return 0;
    }

    /**
     * Ignored when RealTime could not be created in the constructor.
     */
    public void setImplDeviceSystem(IDevSystem iDevSystem) {
        if (realTime != null) {
            realTime.setImplDevSystem(iDevSystem);
        }
    }


    public void setImplDBInformation(IDataBase iDataBase) {
        if (realTime != null) {
            realTime.setImplDBData(iDataBase);
        }
    }

    public void setServerUrl(String serverUrl) {
        // Null becomes empty so the static field stays non-null and start() can report the missing
        // URL through isEmpty().
        if (serverUrl == null) serverUrl = "";
        Monitoring.serverUrl = serverUrl;
        realTime.setUrl(serverUrl);
    }

    public void setWorkProtocol(String protocol) {
        try {
            // Protocol.get maps an identifier string such as "http/1.1" to a Protocol and throws
            // for an unknown one.
            wProtocol = Protocol.get(protocol);
        } catch (Exception e) {
            CAPSLog.e(
                    Monitoring.class,
                    "Exception:" +
                            e.getMessage() +
                            " (allow values:" +
                            Protocol.HTTP_1_0 + ", " +
                            Protocol.HTTP_1_1 + ", " +
                            Protocol.HTTP_2 + ", " +
                            Protocol.QUIC + ")"
            );
            // On a bad value the stored protocol is cleared and RealTime is not updated, so
            // RealTime keeps whatever protocol it was last given.
            wProtocol = null;
            return;
        }
        realTime.setWorkProtocol(wProtocol);
    }

    public void setTimeOutRequest(long timeout){
        realTime.setTimeout(timeout);
    }

    public void wakeUp(){
        try {
            // A static call, so it reaches RealTime without going through this instance's field;
            // failures are only logged.
            RealTime.WakeUP();
        } catch (Exception e) {
            CAPSLog.e(Monitoring.class, "Exception:" + e.getMessage());
        }
    }

    public boolean start() {
        // setServerUrl must come first; an empty or never-set URL fails without starting anything.
        if (serverUrl.isEmpty()) {
            CAPSLog.e(Monitoring.class, "Start error: url is empty");
            return false;
        }

        // A second start() while running changes nothing and does not re-enqueue the idle job.
        if(realTime.isRun()){
            return true;
        }

        realTime.start();

        // Gives the RealTime thread time to come up before isRun() is checked. If it is still not
        // running, start reports false and no idle job is queued.
        Sleep.set(500);

        if (!realTime.isRun()) {
            CAPSLog.e(Monitoring.class, "Thread not started");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Cancelling by tag first leaves only the newly enqueued request under that tag across
            // restarts.
            workManager.cancelAllWorkByTag(IdleTime.WORK_REQUEST_TAG);
            workManager.enqueue(oneTimeWorkRequest);
        }
        return true;
    }

    public void close() {
        realTime.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            workManager.cancelAllWorkByTag(IdleTime.WORK_REQUEST_TAG);
            // pruneWork removes finished, failed and cancelled work from WorkManager's records,
            // including the idle job just cancelled.
            workManager.pruneWork();
        }

        // Only the device source and the singleton are reset; serverUrl and wProtocol keep their
        // values for the next instance.
        iDeviceInformation = null;
        instance = null;
    }

}
