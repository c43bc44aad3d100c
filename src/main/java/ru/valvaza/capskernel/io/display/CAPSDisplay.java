/*
 * CAPSDisplay is a per-process singleton that keeps the last display state and forwards each
 * change to the window callback held in referenceIoCB. The saved state is text and background
 * colour, the last bitmap, the virtual LED and keyboard visibility. When a new callback is
 * registered through setIOActivityCB, that saved state is replayed to it. showDisplay starts
 * IOActivity by intent and can block until IOActivity.state turns true. hideDisplay asks the
 * current callback to close, and hideDisplayForce sends a CLOSE intent instead. The callback is
 * always read and used under the AtomicReference's own monitor, and most public methods are also
 * synchronized on the instance.
 */
package ru.valvaza.capskernel.io.display;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import ru.valvaza.capskernel.io.display.interfaces.IEventDisplay;
import ru.valvaza.capskernel.io.display.interfaces.IOActivityCB;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.listener.IPinPadListener;

public class CAPSDisplay {
    /**
     * Cleared by close(), so the next getInstance call builds a fresh object with default state.
     */
    private static CAPSDisplay instance;
    private final Context context;
    private IEventDisplay eventDisplay;
    /**
     * Current window callback, or null when no window is registered. Its monitor is the lock taken
     * around every get and call.
     */
    private final AtomicReference<IOActivityCB> referenceIoCB;
    /**
     * Scratch copy overwritten by each method while holding the referenceIoCB lock; its value
     * means nothing outside those blocks.
     */
    private IOActivityCB activityCB;
    // начальные значения
    private int[] dspBitmap;
    private int fgColor;
    private int bgColor;
    /**
     * Last LED mask and state passed to setPiccLed. Both start at 0.
     */
    private byte virtualLed;
    private byte virtualLedState;
    /**
     * Keyboard starts visible, so a window registered before any setVisibleKbd call is told to
     * show it.
     */
    private boolean kbdVisible;
    /**
     * Only setVisible changes this flag; showDisplay and hideDisplay leave it alone.
     */
    private boolean dspState;
    /**
     * Marker files capsmode and johndoemode are looked up here. If setWorkDir was never called,
     * the null parent makes new File resolve the names against the current directory.
     */
    private File workDir;

    /**
     * Pad events change the PIN view only. show and hide toggle it, DIGIT calls
     * setPINAsterisk(true), and CANCEL, CLEAR, ENTER and DELETE all call setPINAsterisk(false).
     */
    private final IPinPadListener pinPadListener = new IPinPadListener(){
        @Override
        public void show() {
            showPIN(true);
        }

        @Override
        public void hide() {
            showPIN(false);
        }

        @Override
        public void CANCEL() {
            setPINAsterisk(false);
        }

        @Override
        public void CLEAR() {
            setPINAsterisk(false);
        }

        @Override
        public void ENTER() {
            setPINAsterisk(false);
        }

        @Override
        public void DIGIT() {
            setPINAsterisk(true);
        }

        @Override
        public void DELETE() {
            setPINAsterisk(false);
        }
    };

    /**
     * The context is used only by the call that creates the instance; later calls ignore their
     * argument.
     */
    public static synchronized CAPSDisplay getInstance(Context context) {
        if (instance == null) {
            instance = new CAPSDisplay(context);
        }
        return instance;
    }
    private CAPSDisplay(Context context) {
        CAPSLog.i(CAPSDisplay.class,"Builder");
        this.context = context;
        eventDisplay = null;
        referenceIoCB = new AtomicReference<>();
        referenceIoCB.set(null);
        // начальные значения
        dspBitmap = null;
        fgColor =0;
        bgColor = 0;
        virtualLed = 0;
        virtualLedState = 0;
        kbdVisible = true;
        dspState = false;
    }

    public void close(){
        CAPSLog.e(CAPSDisplay.class,"");
        this.hideDisplay();
        // Cleared after hideDisplay so the close request still goes through this instance's
        // callback. Existing holders of the object can keep using it.
        instance = null;
    }

    public void registerEventStatus(IEventDisplay eventDisplay) {
        this.eventDisplay = eventDisplay;
    }

    public boolean isVisible() {
        return dspState;
    }
    public void setVisible(boolean state) {
        this.dspState = state;
    }
    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }
    // передаёт новому окну сохранённое состояние дисплея
    void setIOActivityCB(final IOActivityCB cb) {
        // The reference is stored and the state replayed under one lock, and the setters write
        // their fields before taking that lock. A concurrent setter therefore either lands before
        // the replay and is included in it, or runs after and sends its value directly. Passing
        // null unregisters the window and replays nothing. A callback exception is logged and
        // swallowed, but the reference stays set.
        try {
            synchronized (referenceIoCB) {
                referenceIoCB.set(cb);
                if (cb !=null ) {
                    CAPSLog.i(CAPSDisplay.class,"Send started data");
                    cb.setFontColor(fgColor, bgColor);
                    // dspBitmap is null only before the first draw, because draw never stores an
                    // empty array.
                    if (dspBitmap!=null && dspBitmap.length > 0)
                        cb.drawCAPSDisplay(dspBitmap);
                    else
                        CAPSLog.i(CAPSDisplay.class,"Empty bitmap");
                    cb.setVLed(virtualLed, virtualLedState);
                    cb.showKeyboard(kbdVisible);
                }
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }
    /**
     * Polls every 500 ms until IOActivity.state is true, for at most 5 s. Callers via showDisplay
     * hold this object's lock the whole time. An interrupt ends the wait and is only logged.
     */
    private void waitOpen() {
        try {
            int i =0;
            // Returns at once without sleeping when the window already reports open. Otherwise it
            // gives up after 10 checks × 500 ms.
            while (!IOActivity.state && i < 10) {
                Thread.sleep(500);
                i++;
                CAPSLog.i(CAPSDisplay.class,"wait:" + i);
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }

    /**
     * Every caller gets the same listener object.
     */
    public IPinPadListener getPinPadListener() {
        return pinPadListener;
    }

    public  IEventDisplay getEventDisplay() {
        return eventDisplay;
    }

    /**
     * Builder of window options; each setter returns this for chaining. showDisplay and
     * hideDisplayForce turn the options into intent extras. Defaults: every flag false, except
     * restoreStatusBar and restoreNavigationBar, which are true.
     */
    public static class CAPSDisplay_Property {
        private boolean standAlone = false;
        private boolean exitCrossVisible = false;
        private boolean reopen = false;
        private boolean multiHost = false;
        private boolean restoreStatusBar = true;
        private boolean restoreNavigationBar = true;
        public CAPSDisplay_Property setExitCrossVisible(boolean visible) {
            this.exitCrossVisible = visible;
            return this;
        }
        public boolean isVisibleExitCross() {
            return exitCrossVisible;
        }

        public CAPSDisplay_Property setStandAlone(boolean standAlone) {
            this.standAlone=standAlone;
            return this;
        }
        public boolean isStandAlone() {
            return standAlone;
        }

        public CAPSDisplay_Property setReopen(boolean reopen) {
            this.reopen=reopen;
            return this;
        }
        public boolean isReopen() {
            return reopen;
        }

        public CAPSDisplay_Property setRestoreStatusBar(boolean restoreStatus) {
            this.restoreStatusBar=restoreStatus;
            return this;
        }
        public boolean isRestoreStatusBar() {
            return restoreStatusBar;
        }

        public CAPSDisplay_Property setRestoreNavigationBar(boolean restoreNavigation) {
            this.restoreNavigationBar=restoreNavigation;
            return this;
        }
        /**
         * Reads restoreNavigationBar; showDisplay and hideDisplayForce send it unchanged as
         * savedIsVisibleNavigationBar.
         */
        public boolean isVisibleNavigationBar() {
            return restoreNavigationBar;
        }

        public boolean isMultiHost() {
            return multiHost;
        }

        public CAPSDisplay_Property setMultiHost(boolean multiHost) {
            this.multiHost=multiHost;
            return this;
        }
    }

    /**
     * This overload always waits for the window to report open.
     */
    public synchronized void showDisplay(CAPSDisplay_Property property) {
        this.showDisplay(property, true);
    }
    public synchronized void showDisplay(CAPSDisplay_Property property, boolean wait) {
        CAPSLog.i(CAPSDisplay.class,"Call");

        Intent intent = new Intent(context, IOActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is always set, which Android requires when the context is not an
        // Activity. CLEAR_TASK is added only when the capsmode marker is absent from workDir.
        intent.setFlags(!new File(workDir,"capsmode").exists()? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isStalone", property.isStandAlone());
        intent.putExtra("showExitCross", property.isVisibleExitCross());
        intent.putExtra("windowReopen", property.isReopen());
        // The extra is the inverse of restoreStatusBar: the default restore true sends
        // savedIsBlockStatusBar false.
        intent.putExtra("savedIsBlockStatusBar", !property.isRestoreStatusBar());
        intent.putExtra("savedIsVisibleNavigationBar", property.isVisibleNavigationBar());
        intent.putExtra("isMultiHost",property.isMultiHost());

        // startActivity returns before the activity exists, which is why the optional waitOpen
        // follows.
        context.startActivity(intent);

        // With wait true this call keeps the lock until the window reports open, for at most 5 s.
        if (wait)
            waitOpen();
    }

    /**
     * Does nothing when no window is registered. PIN visibility is not saved, so a window
     * registered later does not receive it.
     */
    public synchronized void showPIN(boolean visible) {
        try {
            CAPSLog.i(CAPSDisplay.class,"show:" + visible);
            synchronized (referenceIoCB) {
                activityCB= referenceIoCB.get();
                if (activityCB !=null )
                    activityCB.showPinView(visible);
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }
    /**
     * Locks only referenceIoCB, not the instance. Returns 0 when no window is registered or the
     * callback throws.
     */
    public int getDspProperty() {
        int restore = 0;
        try {
            synchronized (referenceIoCB) {
                activityCB= referenceIoCB.get();
                if (activityCB !=null )
                    restore = activityCB.getRestorePanelsInfo();
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
        return restore;
    }
    /**
     * The flag is passed unchanged and not saved for replay.
     */
    public synchronized void showButton(boolean visible, int flag) {
        try {
            CAPSLog.i(CAPSDisplay.class,"show:[" + visible + "], button:[" + flag + "]" );
            synchronized (referenceIoCB) {
                activityCB= referenceIoCB.get();
                if (activityCB !=null )
                    activityCB.showButton(visible, flag);
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }

    /**
     * Not saved, so a window registered later starts without these asterisk updates.
     */
    public synchronized void setPINAsterisk(boolean add) {
        try {
            CAPSLog.i(CAPSDisplay.class,"add:" + add);
            synchronized (referenceIoCB) {
                activityCB= referenceIoCB.get();
                if (activityCB !=null )
                    activityCB.drawPinAsterisk(add);
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }
    public synchronized void showExitCross(boolean visible) {
        try {
            synchronized (referenceIoCB) {
                activityCB= referenceIoCB.get();
                if (activityCB !=null )
                    activityCB.showExitCross(visible);
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }
    /**
     * Passes true to closeWindow when either marker file exists in workDir. The method does not
     * clear referenceIoCB itself.
     */
    public synchronized void hideDisplay() {
        try {
            synchronized (referenceIoCB) {
                activityCB= referenceIoCB.get();
                if (activityCB !=null )
                    activityCB.closeWindow(new File(workDir,"capsmode").exists() ||
                            new File(workDir,"johndoemode").exists());
            }
            // The 100 ms pause runs even when no window is registered, and the instance lock is
            // held throughout.
            Thread.sleep(100);
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }
    /**
     * Acts only while IOActivity.state is true. It restarts IOActivity with action CLOSE, a
     * cleared task and windowReopen forced to true; reopen, standAlone and multiHost from property
     * are ignored.
     */
    public synchronized void hideDisplayForce(CAPSDisplay_Property property) {
        try {
            if (IOActivity.state) {
                CAPSLog.i(CAPSDisplay.class,"FORCE CLOSE WINDOW");
                context.startActivity(new Intent(context, IOActivity.class)
                        .setAction("CLOSE")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra("windowReopen", true)
                        .putExtra("savedIsBlockStatusBar", !property.isRestoreStatusBar())
                        .putExtra("savedIsVisibleNavigationBar", property.isVisibleNavigationBar()));
            } else
                CAPSLog.i(CAPSDisplay.class,"Already close");
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }

    /**
     * The values are stored before the lock is taken, so they are kept and replayed later even
     * when no window is open.
     */
    public synchronized void setFontColor(int textColor, int backgroundColor) {
        try {
            // сохраним 
            fgColor = textColor;
            bgColor = backgroundColor;
            synchronized (referenceIoCB) {
                activityCB= referenceIoCB.get();
                if (activityCB !=null )
                    activityCB.setFontColor(fgColor, bgColor);
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }
    /**
     * Not synchronized on the instance. It stores the caller's array without copying, so later
     * changes to that array show up in replays.
     */
    public void draw(int[] bitmap) {
        try {
            if (bitmap == null || bitmap.length ==0)
                return;
            // сохраним 
            dspBitmap = bitmap;
            synchronized (referenceIoCB) {
                activityCB = referenceIoCB.get();
                if (activityCB != null)
                    activityCB.drawCAPSDisplay(dspBitmap);
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }

    /**
     * The mask and state are stored, then forwarded unchanged; LedView.SetLed interprets the mask
     * bits.
     */
    public synchronized void setPiccLed(byte vLed, byte vLedState) {
        try {
            CAPSLog.i(CAPSDisplay.class,"led:" + vLed + ", state:" + vLedState);
            // сохраним 
            virtualLed = vLed;
            virtualLedState = vLedState;
            synchronized (referenceIoCB) {
                activityCB = referenceIoCB.get();
                if (activityCB != null)
                    activityCB.setVLed(virtualLed, virtualLedState);
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }

    /**
     * Saved so that setIOActivityCB can replay it to a window opened later.
     */
    public synchronized void setVisibleKbd( boolean visible) {
        try {
            CAPSLog.i(CAPSDisplay.class,"visible:" + visible);
            // сохраним 
            kbdVisible = visible;
            synchronized (referenceIoCB) {
                activityCB= referenceIoCB.get();
                if (activityCB !=null )
                    activityCB.showKeyboard(kbdVisible);
            }
        } catch (Exception e) {
            CAPSLog.e(CAPSDisplay.class,"Exception:" + e.getMessage());
        }
    }
}
