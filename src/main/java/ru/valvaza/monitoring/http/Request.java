/*
 * Base of the monitoring requests, holding the action name and device identity fields that each
 * request carries under the annotated JSON keys. The constructor fixes the action and clears the
 * idle flag. updateData then copies the serial number, vendor and model from the device
 * information and stamps the current time. Subclasses such as P03 call updateData before adding
 * their own fields.
 */
package ru.valvaza.monitoring.http;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.monitoring.Monitoring;

public abstract class Request
{
    @SerializedName("action")
    private String  action;
    @SerializedName("vendor")
    private String  vendor;
    @SerializedName("model")
    private String  model;
    @SerializedName("sn")
    private String  serialNumber;
    @SerializedName("time")
    private String  time;
    /**
     * Sent as 1 or 0 rather than as a boolean; see setIdle.
     */
    @SerializedName("idle_mode")
    private int     idle;

    /**
     * Command outcome codes reported through getVal(); P03_SysExp uses ERROR's value as the
     * default for any unset code.
     */
    public enum  eCOMMAND_STATE
    {
        SUCCESS(0),
        IN_PROGRESS(2),
        ERROR(3);

        private final int state;
        eCOMMAND_STATE(int state)
        {
            this.state = state;
        }

        public int getVal()
        {
            return this.state;
        }
    }

    Request(final String action)
    {
        this.setAction(action);
        this.setIdle(false);
    }

    /**
     * A null dev_info throws NullPointerException here; empty strings become null through the
     * private setters.
     */
    protected Request updateData(final Monitoring.Hw_IDevInformation dev_info)
    {
        this.setSerialNumber(dev_info.getSerialNumber());
        this.setVendor(dev_info.getVendor());
        this.setModel(dev_info.getModel());
        this.setTime();
        return this;
    }

    private void setAction(String action)
    {
        this.action = (action != null && !action.isEmpty()) ? action : null;
    }

    private void setVendor(String vendor)
    {
        this.vendor = (vendor != null && !vendor.isEmpty()) ? vendor : null;
    }

    private void setModel(String model)
    {
        this.model = (model != null && !model.isEmpty()) ? model : null;
    }

    private void setSerialNumber(String serialNumber)
    {
        this.serialNumber = (serialNumber != null && !serialNumber.isEmpty()) ? serialNumber : null;
    }

    private void setTime()
    {
        try
        {
            // Current wall-clock time as epoch milliseconds in decimal.
            this.time = String.valueOf(Calendar.getInstance().getTimeInMillis());
        }
        catch (Exception ex)
        {
            CAPSLog.e(Request.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Returns this so the call can be chained after construction or updateData.
     */
    public Request setIdle(boolean isIdle)
    {
        this.idle = isIdle ? 1 : 0;
        return this;
    }

    public String getAction()
    {
        return this.action;
    }

    public String getVendor()
    {
        return this.vendor;
    }

    public String getModel()
    {
        return this.model;
    }

    public String getSerialNumber()
    {
        return this.serialNumber;
    }
}
