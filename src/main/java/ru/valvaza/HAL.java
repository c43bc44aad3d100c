/*
 * Holds one instance of each terminal hardware component behind a common abstract base. A subclass
 * fills the protected fields inside initHardWare and sets initHal, and the public getters simply
 * return those fields, so any getter yields null if the subclass never assigned that component.
 * close releases only the components it null-checks, so it is safe to call after a partial
 * initialisation. setMifareInterceptor forwards to the Mifare component and has effect only once
 * that component exists.
 */
package ru.valvaza;

import android.content.Context;

import java.io.File;

import ru.valvaza.capsutils.battery.BatteryMonitor;
import ru.valvaza.hw.Com;
import ru.valvaza.hw.ExPinPad;
import ru.valvaza.hw.Icc;
import ru.valvaza.hw.Kbd;
import ru.valvaza.hw.Light;
import ru.valvaza.hw.Location;
import ru.valvaza.hw.Mag;
import ru.valvaza.hw.Mifare;
import ru.valvaza.hw.Picc;
import ru.valvaza.hw.PinPad;
import ru.valvaza.hw.Print;
import ru.valvaza.hw.Sound;
import ru.valvaza.hw.Sys;
import ru.valvaza.hw.emv.Emv;
import ru.valvaza.hw.emv.IEmvListener;
import ru.valvaza.hw.native_interceptor.MifareInterceptor;

public abstract class HAL {
    public Sys getSys             () { return this.sys; }
    public Com getCom             () { return this.com; }
    public Icc getIcc             () { return this.icc; }
    public Mag getMag             () { return this.mag; }
    public Picc getPicc           () { return this.picc; }
    public PinPad getPinPad       () { return this.pinPad; }
    public Print getPrint         () { return this.print; }
    public Kbd getKbd             () { return this.kbd; }
    public Light getLight         () { return this.light; }
    public Location getLocation   () { return this.location; }
    public Mifare getMifare       () { return this.mifare; }
    public Sound getSound         () { return this.sound; }
    /**
     * Two separate Emv instances are kept: getIcEmv returns the contact one (emv) and getCtlsEmv
     * returns the contactless one (ctls).
     */
    public Emv getIcEmv           () { return this.emv; }
    public Emv getCtlsEmv         () { return this.ctls; }

    //--------------------------------------------------
    protected BatteryMonitor battery;
    protected Sys     sys;
    protected Com     com;
    protected Icc     icc;
    protected Mag     mag;
    protected Mifare  mifare;
    protected Picc    picc;
    protected PinPad  pinPad;
    protected ExPinPad exPinPad;
    protected Print   print;
    protected Kbd     kbd;
    protected Light   light;
    protected Sound   sound;
    protected Location  location;
    protected Emv emv;
    protected Emv ctls;
    //--------------------------------------------------

    protected void close(){
        if (this.battery != null){
            this.battery.close();
        }
        if (this.com != null) {
            this.com.Destruct();
        }
        if (this.icc != null) {
            this.icc.Destruct();
        }
        if (this.mag != null) {
            this.mag.Destruct();
        }
        if (this.picc != null) {
            this.picc.Close();
        }
        if (this.exPinPad != null) {
            this.exPinPad.Destruct();
        }
        if (this.light != null) {
            this.light.close();
        }
        if (this.emv != null) {
            this.emv.close();
        }
    }

    protected abstract void initHardWare(Context ctx);
    public abstract void setEmvListener(IEmvListener lsnr);
    protected abstract File workDir();

    /**
     * Reports the initHal flag as set by the subclass; nothing in this class sets it.
     */
    public boolean isInit(){ return this.initHal;}
    protected boolean initHal;
    protected abstract Context getContext();

    public abstract String getVendorName();
    /**
     * When mifare is still null, for example before initHardWare has run, the interceptor is
     * silently dropped and is not stored for later.
     */
    public void setMifareInterceptor(final MifareInterceptor interceptor){
        if (this.mifare != null){
            this.mifare.setInterceptor(interceptor);
        }
    }
}
