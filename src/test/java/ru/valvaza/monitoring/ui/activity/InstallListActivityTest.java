/*
 * Drives the delayed-install flow in Robolectric. NotifyInstalling posts its notification, and the
 * test opens InstallListActivity with the intent behind that notification's tap. The user's answer
 * is read through the UIResult callback, which appends it to a list. The cancel test waits for the
 * Cancel label to end in "(30)", clicks it, and expects a single "cancel" and a finishing
 * activity.
 */
package ru.valvaza.monitoring.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.valvaza.monitoring.R;
import ru.valvaza.monitoring.ui.notification.NotifyInstalling;

/** The install list, opened from the notification that NotifyInstalling raises for a delayed install. */
@RunWith(RobolectricTestRunner.class)
public class InstallListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotifyInstalling notifyInstalling = new NotifyInstalling(app);
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list of answers.
     */
    private final List<String> answers = new ArrayList<>();

    @After
    public void close() {
        notifyInstalling.close();
    }

    /** Raises the notification and opens what its tap opens. */
    private InstallListActivity open(ArrayList<String> apps) {
        // Set before the activity is built, so any answer it gives, even during setup, lands in
        // answers.
        InstallListActivity.setUIResult(new InstallListActivity.UIResult() {
            @Override
            public void resultOk() {
                answers.add("install");
            }

            @Override
            public void resultCancel() {
                answers.add("cancel");
            }
        });
        notifyInstalling.show_Install(true, apps);
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Looks the notification up by the id show_Install uses and checks its title, so the
        // activity is reached through that notification and not through a hand-made intent.
        Notification notification = shadowOf(manager).getNotification(10100);
        assertEquals(app.getString(R.string.TitleNotification_DelayInstalling), shadowOf(notification).getContentTitle().toString());
        // This is the Intent held by the notification's PendingIntent, which is exactly what a tap
        // would launch.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(InstallListActivity.class, intent).setup().get();
    }

    @Test
    public void cancelCountsDownAndAnswers() throws Exception {
        InstallListActivity activity = open(new ArrayList<>(Arrays.asList("ru.shop.kassa")));
        TextView cancel = activity.findViewById(R.id.btn_Cancel);
        // Polls at most 300 times, sleeping 10 ms and then running the main looper's due messages
        // so the label can update. After about 3 s it stops, and the assertion below fails showing
        // the label it saw.
        for (int i = 0; i < 300 && !cancel.getText().toString().endsWith("(30)"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.Button_Cancel) + " (30)", cancel.getText().toString());
        cancel.performClick();
        assertEquals(Arrays.asList("cancel"), answers);
        assertTrue(activity.isFinishing());
    }
}
