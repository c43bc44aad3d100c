package ru.valvaza.capskernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import ru.valvaza.capsservice.ServiceHost;
import ru.valvaza.permission.PermissionsActivity;

/** The checks of CAPS.getCommandWorker, each met through the running service. */
@RunWith(RobolectricTestRunner.class)
public class CAPSCommandErrorsTest {
    static final long C = ServiceHost.CLIENT;

    static int err(ServiceHost host, String type) throws Exception {
        return host.run(ServiceHost.command(C, type), 60000).getInt("operationResult.ErrCode");
    }

    @Test
    public void unknownCommandGets103AndUnconfiguredTerminal104() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.send(2100, ServiceHost.client(C));
            assertEquals(0, err(host, "LINK_TEST"));
            assertEquals(-103, err(host, "NO_SUCH_COMMAND"));
            assertTrue(new File(ServiceHost.WORK, "config.sys").delete());
            assertEquals(-104, err(host, "LINK_TEST"));
        }
    }

    @Test
    public void stoppedCoreGets106UntilTheServiceStartsItAgain() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.send(2100, ServiceHost.client(C));
            assertTrue(new File(ServiceHost.WORK, "droid.stop").createNewFile());
            host.await(() -> host.notificationText().endsWith("Not ready"), 60000);
            assertEquals(-106, err(host, "LINK_TEST"));

            host.controller.startCommand(0, 2);
            host.await(() -> host.notificationText().endsWith("Ready") && !host.notificationText().endsWith("Not ready"), 60000);
            assertEquals(0, err(host, "LINK_TEST"));
        }
    }

    @Test
    public void lowBatteryGets1014UntilCharged() throws Exception {
        try (ServiceHost host = new ServiceHost(null)) {
            assertTrue(new File(ServiceHost.WORK, "config.sys").createNewFile());
            host.setBattery(2);
            host.start(true);
            host.await(() -> host.notificationText().contains("Low battery"), 60000);
            host.send(2100, ServiceHost.client(C));
            assertEquals(-1014, err(host, "LINK_TEST"));

            host.setBattery(80);
            host.await(() -> host.notificationText().endsWith("Ready"), 60000);
            assertEquals(0, err(host, "LINK_TEST"));
        }
    }

    @Test
    public void deniedPermissionsGet110ForTheMenu() throws Exception {
        try (ServiceHost host = new ServiceHost(null)) {
            host.start(false);
            host.await(() -> host.notificationText().endsWith("Ready"), 60000);
            host.send(2100, ServiceHost.client(C));
            host.send(2102, ServiceHost.command(C, "CAPSMENU_SHOW"));

            // the host opens the permission window and the user says no
            host.await(() -> host.started.stream().anyMatch(i -> i.getComponent().getClassName().equals(PermissionsActivity.class.getName())), 60000);
            Intent ask = host.started.stream().filter(i -> i.getComponent().getClassName().equals(PermissionsActivity.class.getName())).findFirst().get();
            ActivityController<PermissionsActivity> window = Robolectric.buildActivity(PermissionsActivity.class, ask).setup();
            // the user takes a while: the command looks for the open window every 200 ms
            Thread.sleep(1000);
            AlertDialog prepare = ShadowAlertDialog.getLatestAlertDialog();
            if (prepare != null) {
                prepare.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                host.pump();
            }
            String[] asked = shadowOf(window.get()).getLastRequestedPermission().requestedPermissions;
            assertNotNull(asked);
            int[] denied = new int[asked.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            window.get().onRequestPermissionsResult(1, asked, denied);
            window.pause().stop().destroy();

            assertEquals(-110, host.reply(2103, 60000).getData().getInt("operationResult.ErrCode"));
        }
    }
}
