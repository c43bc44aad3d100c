/*
 * Drives a running service through ServiceHost and checks the ErrCode each command's reply carries
 * when something stands in the way: an unknown command, a deleted config.sys, a stopped core, a
 * low battery or denied permissions. Every test first registers client C with message 2100, then
 * sends commands addressed to C and reads the code from the reply. Waits on the notification text
 * make sure the service has seen a changed state before the next command is sent, so the asserted
 * code belongs to that state.
 */
package ru.valvaza.capskernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ru.valvaza.capsservice.ServiceHost;
import ru.valvaza.permission.PermissionsActivityTest;

/** The checks of CAPS.getCommandWorker, each met through the running service. */
@RunWith(RobolectricTestRunner.class)
public class CAPSCommandErrorsTest {
    /**
     * One client id serves both the 2100 registration and every command, so the replies come back
     * to the client that registered.
     */
    static final long C = ServiceHost.CLIENT;

    static int err(ServiceHost host, String type) throws Exception {
        // Sends one command and waits up to 60 s for its reply; 0 is success and the negative
        // values are the errors asserted below.
        return host.run(ServiceHost.command(C, type), 60000).getInt("operationResult.ErrCode");
    }

    @Test
    public void unknownCommandGets103AndUnconfiguredTerminal104() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.send(2100, ServiceHost.client(C));
            assertEquals(0, err(host, "LINK_TEST"));
            assertEquals(-103, err(host, "NO_SUCH_COMMAND"));
            // Deleting config.sys while the service runs turns the same LINK_TEST from 0 into
            // -104.
            assertTrue(new File(ServiceHost.WORK, "config.sys").delete());
            assertEquals(-104, err(host, "LINK_TEST"));
        }
    }

    @Test
    public void stoppedCoreGets106UntilTheServiceStartsItAgain() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.send(2100, ServiceHost.client(C));
            // Creating droid.stop in the work dir stops the core; the command is sent only after
            // the notification shows the service has noticed.
            assertTrue(new File(ServiceHost.WORK, "droid.stop").createNewFile());
            host.await(() -> host.notificationText().endsWith("Not ready"), 60000);
            assertEquals(-106, err(host, "LINK_TEST"));

            host.controller.startCommand(0, 2);
            // "Not ready" also ends with "Ready", so that text is excluded to wait for the real
            // Ready state.
            host.await(() -> host.notificationText().endsWith("Ready") && !host.notificationText().endsWith("Not ready"), 60000);
            assertEquals(0, err(host, "LINK_TEST"));
        }
    }

    @Test
    public void lowBatteryGets1014UntilCharged() throws Exception {
        try (ServiceHost host = new ServiceHost(null)) {
            // config.sys exists before start, so the 2 percent battery is the only reason for the
            // refusal.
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
            PermissionsActivityTest.answer(host, false);

            // The menu command's result comes back as a 2103 reply after the permission answer, so
            // it is read here rather than through err.
            assertEquals(-110, host.reply(2103, 60000).getData().getInt("operationResult.ErrCode"));
        }
    }
}
