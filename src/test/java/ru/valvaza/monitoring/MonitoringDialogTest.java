package ru.valvaza.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The monitoring server's message, opened as DataInfoImplements.showMessage opens it. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheMessageAndOkFinishes() {
        assertEquals(Monitoring.IDevSystem.eISystemRC.SUCCESS, new DataInfoImplements(app, null).showMessage("Смена закрыта"));
        MonitoringDialog activity = Robolectric.buildActivity(MonitoringDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Смена закрыта", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesAtOnceWithoutAMessage() {
        assertEquals(Monitoring.IDevSystem.eISystemRC.SUCCESS, new DataInfoImplements(app, null).showMessage(""));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        MonitoringDialog activity = Robolectric.buildActivity(MonitoringDialog.class, new Intent(app, MonitoringDialog.class)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
