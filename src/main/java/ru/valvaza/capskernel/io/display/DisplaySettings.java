/*
 * DisplaySettings wraps the device display settings returned by DeviceAPI.getDspSettings(),
 * covering status bar blocking, navigation bar visibility, the back button, the virtual LED and
 * cut-keyboard queries. The display size is read once, at construction. Every device call catches
 * its exception, logs it, and returns false or leaves state as it was, so a failed query looks the
 * same as a false answer.
 */
package ru.valvaza.capskernel.io.display;

import ru.valvaza.capskernel.DeviceAPI;
import ru.valvaza.capsutils.CAPSLog;

public class DisplaySettings {
    /**
     * Both stay 0 if the size read in the constructor fails; they are never refreshed.
     */
    private int dspHeight,dspWidth;


    public DisplaySettings() {
        this.initDspSize();
    }

    public void NotificationBar_Block() {
        this.notificationBar_Block(true);
    }
    public void NotificationBar_UnBlock() {
        this.notificationBar_Block(false);
    }
    /**
     * Also returns false when the device call throws.
     */
    public boolean NotificationBar_isBlock() {
        return this.notificationBar_getBlockStatus();
    }

    public void NavigationBar_Show() {
        this.navigationBar_Visible(true);
    }
    public void NavigationBar_Hide() {
        this.navigationBar_Visible(false);
    }
    public boolean NavigationBar_isVisible() {
        return this.navigationBar_getVisibleStatus();
    }
    public int getDspHeight() {
        return dspHeight;
    }
    public int getDspWidth() {
        return dspWidth;
    }

    /**
     * Each query fetches DeviceAPI.getDspSettings() afresh and returns false on any exception.
     */
    public boolean BackButton_IsBlock() {
        boolean status = false;
        try {
            status  =DeviceAPI.getDspSettings().BackButton_IsBlock();
        } catch (Exception e) {
            CAPSLog.e(DisplaySettings.class,"Exception:" + e.getMessage());
        }
        return status;
    }
    public boolean IsVirtualLed() {
        boolean status = false;
        try {
            status  = DeviceAPI.getDspSettings().IsVirtualLed();
        } catch (Exception e) {
            CAPSLog.e(DisplaySettings.class,"Exception:" + e.getMessage());
        }
        return status;
    }
    public boolean IsCutKeyboard() {
        boolean status = false;
        try {
            status  =DeviceAPI.getDspSettings().IsCutKeyboard();
        } catch (Exception e) {
            CAPSLog.e(DisplaySettings.class,"Exception:" + e.getMessage());
        }
        return status;
    }

    /**
     * The private wrappers are synchronized, so set and get calls on one instance run one at a
     * time. The public capitalised methods delegate to them.
     */
    private synchronized void notificationBar_Block(boolean block) {
        try {
            DeviceAPI.getDspSettings().StatusBar_Block(block);
        } catch (Exception e) {
            CAPSLog.e(DisplaySettings.class,"Exception:" + e.getMessage());
        }
    }
    private synchronized boolean notificationBar_getBlockStatus() {
        boolean status = false;
        try {
            status  = DeviceAPI.getDspSettings().StatusBar_IsBlock();
        } catch (Exception e) {
            CAPSLog.e(DisplaySettings.class,"Exception:" + e.getMessage());
        }
        return status;
    }

    private synchronized void navigationBar_Visible(boolean visible) {
        try {
            DeviceAPI.getDspSettings().NavigationBar_Visible(visible);
        } catch (Exception e) {
            CAPSLog.e(DisplaySettings.class,"Exception:" + e.getMessage());
        }
    }
    private synchronized boolean navigationBar_getVisibleStatus() {
        boolean status = false;
        try {
            status  = DeviceAPI.getDspSettings().NavigationBar_IsVisible();
        } catch (Exception e) {
            CAPSLog.e(DisplaySettings.class,"Exception:" + e.getMessage());
        }
        return status;
    }

    /**
     * Expects width at index 0 and height at index 1. A one-element result such as {480} sets
     * width 480, then throws on index 1, which is caught, leaving height 0.
     */
    private synchronized void initDspSize() {
        try {
            int[] size  = DeviceAPI.getDspSettings().DspSize();
            dspWidth = size[0];
            dspHeight = size[1];
        } catch (Exception e) {
            CAPSLog.e(DisplaySettings.class,"Exception:" + e.getMessage());
       }
    }
}
