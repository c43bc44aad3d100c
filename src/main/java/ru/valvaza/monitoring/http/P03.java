/*
 * Builds the P03 monitoring request, a Gson-annotated object filled from device-information,
 * connectivity and database sources and serialized under the JSON keys in its annotations. The
 * three-argument updateData sets the Wi-Fi flag and the transaction list first. It then delegates
 * to the one-argument form, which lets Request fill the identity fields and the time, checks them,
 * and copies each remaining device value through a setter. Most setters turn null or empty input
 * into null, so under Gson's default settings the key is left out of the JSON rather than sent
 * empty.
 */
package ru.valvaza.monitoring.http;

import android.os.SystemClock;
import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.battery.BatteryMonitor;
import ru.valvaza.monitoring.Monitoring;

@SuppressWarnings({"FieldMayBeFinal"})
public class P03 extends Request
{
    // Stays null until setBatteryData receives a reading whose time is not negative.
    @SerializedName("battery")
    private BatteryData                   batteryData;
    // Whole seconds since boot as a decimal string, set by setElapsedTime.
    @SerializedName("elTime")
    private String                        elapsedTime;
    @SerializedName("apps")
    private ArrayList<Monitoring.Hw_IDevInformation.ApplicationsInfo>   appsList;
    @SerializedName("dbTrans")
    private ArrayList<Monitoring.IDataBase.TransactionInfo>    transactionList;
    @SerializedName("simSerial")
    private String                        simSerial;

    @SerializedName("termPartNum")
    private String                        termPartNo;
    @SerializedName("os")
    private String                        osVer;
    @SerializedName("merchant")
    private String                        merchant;
    @SerializedName("tax_number")
    private String                        taxNum;
    @SerializedName("tid")
    private String                        termId;
    @SerializedName("osMode")
    private String                        osMode;

    @SerializedName("lat")
    private String                        latitude;
    @SerializedName("long")
    private String                        longitude;
    @SerializedName("coordinateTime")
    private String                        locationTime;
    // Boxed so it stays null, and is left out of the JSON, unless setWifi is called; 1 means an
    // unlimited connection and 0 a limited one.
    @SerializedName("wifi")
    private Integer                       wifi;

    @SerializedName("puk_owner")
    private String                        pukOwner;
    @SerializedName("curr_ip")
    private String                        ipInfo;
    @SerializedName("ppPartNum")
    private String                        pinPadPartNo;
    @SerializedName("ppSerial")
    private String                        pinPadSerial;

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private static class BatteryData
    {
        public void setTime(final long timeInMs)
        {
            // Formats the millisecond timestamp in local time as a 14-digit string, running from
            // year down to seconds.
            this.time = String.valueOf(DateFormat.format("yyyyMMddHHmmss", timeInMs));
        }

        @SerializedName("status")
        private Integer state;
        @SerializedName("updTime")
        private String time;
        @SerializedName("level")
        private Integer percent;
        @SerializedName("temperature")
        private Integer temperature;
        @SerializedName("voltage")
        private Integer voltage;
        @SerializedName("health")
        private Integer health;
        @SerializedName("plug")
        private Integer plugged;
    }

    public P03()
    {
        super("P03");
    }

    // Returns what the one-argument updateData returns: this on success, or null if the mandatory
    // identity data is missing. The Wi-Fi flag and transactions are set before that check, so they
    // stay on the object even when null is returned. A null idevInformation or database just skips
    // its part.
    public Request updateData(Monitoring.Hw_IDevInformation hw_iDevInformation,
                              Monitoring.IDevInformation idevInformation,
                              Monitoring.IDataBase database)
    {
        if (idevInformation != null)
        {
            setWifi(idevInformation.isLimitedConnection());
        }

        if (database != null)
        {
            setTransactionList(database.getTransaction());
        }
        return updateData(hw_iDevInformation);
    }

    public Request updateData(Monitoring.Hw_IDevInformation hw_iDevInformation,
                              Monitoring.IDevInformation idevInformation)
    {
        // Same as the three-argument form with no database, so transactionList is left untouched.
        return updateData(hw_iDevInformation, idevInformation, null);
    }


    @Override
    public Request updateData(final Monitoring.Hw_IDevInformation dev_info)
    {
        try
        {
            // Fills vendor, model, serial number and time; a null dev_info throws here and ends in
            // the catch, which returns null.
            super.updateData(dev_info);

            // Request's setters store empty strings as null, so an empty vendor, model or serial
            // also fails this check.
            if (this.getVendor() == null || this.getModel() == null || this.getSerialNumber() == null)
                throw new Exception("mandatory data is null");

            this.setTerminalId(dev_info.getTerminalID());
            this.setTermPartNo(dev_info.getPartNo());
            this.setOsVer(dev_info.getOsVer());
            this.setMerchant(dev_info.getMerchant());
            this.setTaxNumber(dev_info.getTaxNumber());
            this.setLatitude(dev_info.getLatitude());
            this.setLongitude(dev_info.getLongitude());
            this.setLocationTime(dev_info.getTimeCoordinate());
            this.setApplications(dev_info.getApplications());
            this.setPukOwner(dev_info.getPukOwner());
            this.setOsMode(dev_info.getOsMode());
            this.setElapsedTime();
            this.setBatteryData(dev_info.getBattery());
            this.setCurrentIP(dev_info.getCurrentIP());
            this.setSimSerial(dev_info.getSimSerialNo());
            this.setPinPadSerial(dev_info.getPinPadSerial());
            this.setPinPadPartNo(dev_info.getPinPadPartNo());

            return this;
        }
        catch (Exception ex)
        {
            CAPSLog.e(P03.class, "Exception:" + ex.getMessage());
        }
        // Reached only after an exception, so callers must handle a null Request.
        return null;
    }

    // An empty list is stored as null, the same as a missing one, so "dbTrans" is sent only when
    // there is at least one transaction.
    void setTransactionList(ArrayList<Monitoring.IDataBase.TransactionInfo> transactions)
    {
        //NULL если не запросили нужную информацию
        this.transactionList = (transactions != null && !transactions.isEmpty()) ? transactions : null;
    }

    void setApplications(ArrayList<Monitoring.Hw_IDevInformation.ApplicationsInfo> apps)
    {
        //NULL если не запросили нужную информацию
        this.appsList = (apps != null && !apps.isEmpty()) ? apps : null;
    }

    void setPukOwner(String pukOwner)
    {
        //NULL если не запросили нужную информацию
        this.pukOwner = (pukOwner != null && !pukOwner.isEmpty()) ? pukOwner : null;
    }

    void setTermPartNo(String termPartNo)
    {
        //NULL если не запросили нужную информацию
        this.termPartNo = (termPartNo != null && !termPartNo.isEmpty()) ? termPartNo : null;
    }

    void setOsMode(String osMode)
    {
        //NULL если не запросили нужную информацию
        this.osMode = (osMode != null && !osMode.isEmpty()) ? osMode : null;
    }

    void setOsVer(String osVer)
    {
        //NULL если не запросили нужную информацию
        this.osVer = (osVer != null && !osVer.isEmpty()) ? osVer : null;
    }

    void setTerminalId(String termId)
    {
        //NULL если не запросили нужную информацию
        this.termId = (termId != null && !termId.isEmpty()) ? termId : null;
    }

    void setCurrentIP(final String ip)
    {
        this.ipInfo = (ip != null && !ip.isEmpty()) ? ip : null;
    }

    void setSimSerial(final String serial)
    {
        this.simSerial = (serial != null && !serial.isEmpty()) ? serial : null;
    }

    void setPinPadSerial(final String serial)
    {
        this.pinPadSerial = (serial != null && !serial.isEmpty()) ? serial : null;
    }

    void setPinPadPartNo(final String partNo)
    {
        this.pinPadPartNo = (partNo != null && !partNo.isEmpty()) ? partNo : null;
    }

    void setMerchant(String merchant)
    {
        //NULL если не запросили нужную информацию
        this.merchant = (merchant != null && !merchant.isEmpty()) ? merchant : null;
    }

    void setTaxNumber(String taxNumber)
    {
        //NULL если не запросили нужную информацию
        this.taxNum = (taxNumber != null && !taxNumber.isEmpty()) ? taxNumber : null;
    }

    // Besides null and empty input, only the exact text "0.0" is dropped: "55.75" is kept, "0.0"
    // becomes null, but "0" or "0.00" still pass through.
    void setLatitude(String lat)
    {
        //NULL если не запросили нужную информацию
        this.latitude = (lat != null && !lat.isEmpty() && !lat.equalsIgnoreCase("0.0")) ? lat : null;
    }

    void setLongitude(String lon)
    {
        //NULL если не запросили нужную информацию
        this.longitude = (lon != null && !lon.isEmpty() && !lon.equalsIgnoreCase("0.0")) ? lon : null;
    }

    void setLocationTime(String timeCoordinate)
    {
        //NULL если не запросили нужную информацию
        this.locationTime = (timeCoordinate != null && !timeCoordinate.isEmpty()) ? timeCoordinate : null;
    }

    // True gives 0 and false gives 1; unlike the other setters it never stores null.
    void setWifi(boolean isLimitedConnection)
    {
        //Если не запросили нужную информацию - то поле не отправляем
        this.wifi = !isLimitedConnection ? 1 : 0;
    }

    void setBatteryData(BatteryMonitor.BatteryInfo data)
    {

        // A null reading or a negative time returns early and leaves batteryData as it was, which
        // is null on an object that never received a reading.
        if (data == null || data.getTime() < 0)
            return;

        // A fresh BatteryData replaces any previous one, so the fields skipped below are null
        // rather than carried over.
        this.batteryData = new BatteryData();
        this.batteryData.setTime(data.getTime());

        //Неполученные поля не передаем
        if (data.getState() != BatteryMonitor.eSTATE.DEFAULT)
            this.batteryData.state = data.getState().getVal();

        // A level of 0 counts as not obtained and is left out; a nonzero level is narrowed to int.
        if (data.getPercent() != 0)
            this.batteryData.percent = (int) data.getPercent();

        // Temperature and voltage are sent only when positive; zero or negative values are left
        // out.
        if (data.getTemperature() > 0)
            this.batteryData.temperature = data.getTemperature();

        if (data.getVoltage() > 0)
            this.batteryData.voltage = data.getVoltage();

        if (data.getHealth() != BatteryMonitor.eHEALTH.DEFAULT)
            this.batteryData.health = data.getHealth().getVal();

        // The plug state is always sent: 1 for external power, 0 otherwise.
        this.batteryData.plugged = data.isExternalPower() ? 1 : 0;
    }

    void setElapsedTime()
    {
        final long ms = SystemClock.elapsedRealtime();//milliseconds from boot (with deep sleep)
        // Integer division drops the fraction, so 125999 ms becomes "125".
        this.elapsedTime = String.valueOf(ms / 1000);
    }
}
