/*
 * Checks that an empty message from the monitoring server opens nothing: showMessage returns
 * SUCCESS without starting an activity, and a MonitoringDialog started anyway without a message
 * finishes during setup.
 */
package ru.valvaza.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The monitoring server's message with no text: no window (MonitoringTest shows one with its text). */
@RunWith(RobolectricTestRunner.class)
public class MonitoringDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void finishesAtOnceWithoutAMessage() {
        assertEquals(Monitoring.IDevSystem.eISystemRC.SUCCESS, new DataInfoImplements(app, null).showMessage(""));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // The intent carries no extras, so the dialog has no text to show and finishes at once.
        MonitoringDialog activity = Robolectric.buildActivity(MonitoringDialog.class, new Intent(app, MonitoringDialog.class)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
