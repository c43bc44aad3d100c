/*
 * Keeps one process-wide DAL handle and one GL communication helper in static fields, filled by
 * init and read by the hardware wrappers through the static getters. Success is judged by the DAL
 * handle alone, so a missing GLComm neither triggers a retry nor fails init; close only drops both
 * references.
 */
package ru.valvaza.pax;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.neptunelite.api.NeptuneLiteUser;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;

public class PaxAPI {
    private static PaxGLComm glComm;
    private static IDAL dal;

    public void init(final Context context) {
        init(context, 1);
    }

    /**
     * Retries up to five passes, sleeping pass seconds after each failed one, so a device that
     * never comes up costs 1+2+3+4+5 = 15 s before giving up quietly.
     */
    private void init(final Context context, final int pass) {
        if (pass > 5) return;
        init_DAL(context);
        init_GLComm(context);
        if (isInit()) return;
        Sleep.set(pass * 1000L);
        init(context, pass + 1);
    }

    private void init_GLComm(final Context context) {
        try {
            glComm = PaxGLComm.getInstance(context);
        } catch (Exception e) {
            final String ex = e.getMessage();
            CAPSLog.e(PaxAPI.class, "Exception:" + ex);
        }
    }

    private void init_DAL(final Context context) {
        try {
            final NeptuneLiteUser neptuneLiteUser = NeptuneLiteUser.getInstance();
            // The DAL is fetched only while the field is null, so repeated init calls keep the
            // first handle, whereas GLComm is requested again on every pass.
            if (dal == null) {
                dal = neptuneLiteUser.getDal(context.getApplicationContext());
                CAPSLog.i(PaxAPI.class, "dalProxyClient finished");
            }

        } catch (Exception e) {
            // Clearing the handle on failure makes isInit report false, which sends init into its
            // next retry pass.
            dal = null;
            final String ex = e.getMessage();
            CAPSLog.e(PaxAPI.class, "Exception:" + ex);
        }
    }

    public static IDAL getDal() {
        return dal;
    }

    public static PaxGLComm getGlComm() {
        return glComm;
    }

    public boolean isInit() {
        final String msg = "Pax init: DAL[" + (dal != null) + "], GLComm[" + (glComm != null)  + ']';
        CAPSLog.i(PaxAPI.class, msg);
        return (dal != null);
    }

    public void close() {
        dal = null;
        glComm = null;
    }
}
