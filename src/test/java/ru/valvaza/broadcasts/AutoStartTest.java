/*
 * Robolectric test that the manifest routes BOOT_COMPLETED to exactly one receiver. That receiver
 * must start CAPSService for this action but start nothing for LOCKED_BOOT_COMPLETED.
 */
package ru.valvaza.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
    @Test
    public void bootCompletedStartsTheServiceAndOtherActionsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host's part: Android hands the boot broadcast to the receiver that the manifest names
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        // The receiver is built by reflection from the class name in the manifest, so it needs a
        // no-argument constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();

        // The locked-boot action must start no service; getNextStartedService returns null when
        // none was started.
        receiver.onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        receiver.onReceive(app, boot);
        // Null here, meaning no service was started, fails the test with an exception on the next
        // line.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ru.valvaza.capsservice", started.getComponent().getPackageName());
        assertEquals("ru.valvaza.capsservice.CAPSService", started.getComponent().getClassName());
    }
}
