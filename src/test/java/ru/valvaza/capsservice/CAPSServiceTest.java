/*
 * Drives CAPSService the way a client app would, through ServiceHost. Each test builds a host,
 * optionally with lines for the core's settings file, and starts the service until its
 * notification text ends with "Ready". It then registers client C with a 2100 message and sends
 * commands as 2102 messages, whose results come back as 2103 replies. The checks cover results,
 * receipts, opened windows, the notification and restart. Closing the host in try-with-resources
 * stops the core and destroys the service and windows, so the next test starts with an emptied
 * work folder.
 */
package ru.valvaza.capsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Supplier;

import ru.valvaza.capskernel.R;
import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capskernel.multihost.activities.MultiHostSettingActivity;

/** The service's jobs as a client app uses them: real CAPS, the core and PAX stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CAPSServiceTest {
    /**
     * The client id every test registers. C + 1 is used only where a second client is needed.
     */
    static final long C = ServiceHost.CLIENT;

    @Test
    public void startsThroughTheCoreToReady() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            // ServiceHost's constructor deletes the work folder, so this file can only come from
            // this start.
            assertTrue(new File(ServiceHost.WORK, "config.sys").exists());
            assertTrue(host.controller.get().getCAPS().isStarted());
        }
    }

    @Test
    public void helloThenSaleAnswersTheAmountRrnAndReceipts() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            // Registers client C before any command. The goodbye test shows that results go only
            // to registered clients.
            host.send(2100, ServiceHost.client(C));
            // Writes the test card's tracks into mag.txt before the sale starts, so the card is
            // there when the sale asks for one.
            host.swipe(ServiceHost.TRACK1, ServiceHost.TRACK2);
            // The amount is in minor units: 12345 appears in the receipt text as "AMOUNT 123.45
            // 643".
            Bundle r = host.run(ServiceHost.command(C, "SALE", "amount", "12345", "currency", "643"), 60000);

            assertEquals(0, r.getInt("operationResult.ErrCode"));
            assertEquals("SALE", r.getString("operationResult.OperType"));
            assertEquals("12345", r.getString("operationResult.AMNT"));
            // Only the first six and last four digits of TRACK2's card number stay readable.
            assertEquals("411111******1111", r.getString("operationResult.MPan"));
            assertTrue(r.getString("operationResult.RRN").matches("\\d{12}"));
            assertEquals("00", r.getString("operationResult.RcHost"));
            // The receipts come as a list of Bundles; the first one's text file and image file are
            // read from their paths.
            ArrayList<Bundle> receipts = r.getParcelableArrayList("receiptInfo.allReceipts");
            String text = new String(Files.readAllBytes(new File(receipts.get(0).getString("receiptInfo.pathText")).toPath()), StandardCharsets.UTF_8);
            assertTrue(text.contains("AMOUNT 123.45 643") && text.contains("411111******1111"));
            assertTrue(new File(receipts.get(0).getString("receiptInfo.pathImage")).length() > 0);
            assertNotNull(r.getString("operationResult.slip64"));
            // At least one IOActivity window was started while the sale ran.
            assertTrue(host.screensOpened() > 0);
        }
    }

    @Test
    public void saleWithNoCardInTimeEndsWithTheCoreError() throws Exception {
        // CARD_TIMEOUT=1 goes into the core's settings, and no card is swiped, so the sale runs
        // out of time waiting for one.
        try (ServiceHost host = new ServiceHost("CARD_TIMEOUT=1\n").startReady()) {
            host.send(2100, ServiceHost.client(C));
            Bundle r = host.run(ServiceHost.command(C, "SALE", "amount", "100"), 60000);
            assertEquals(-1005, r.getInt("operationResult.ErrCode"));
            assertTrue(r.getBoolean("commandInfo.showError"));
            // A failed sale leaves no lastreceipt.u in the work folder.
            assertFalse(new File(ServiceHost.WORK, "lastreceipt.u").exists());
        }
    }

    @Test
    public void isConfiguredIsAnsweredFromTheTerminalConfiguration() throws Exception {
        // The terminal id and merchant name set here are the ones expected back in the result.
        try (ServiceHost host = new ServiceHost("TERMINAL_ID=12345678\nMERCHANT_NAME=SHOP\n").startReady()) {
            host.send(2100, ServiceHost.client(C));
            Bundle r = host.run(ServiceHost.command(C, "IS_CONFIGURED"), 60000);
            assertEquals(0, r.getInt("operationResult.ErrCode"));
            assertTrue(r.getBoolean("operationInfo.isReady"));
            assertEquals("12345678", r.getString("operationResult.TermId"));
            assertEquals("SHOP", r.getString("operationResult.Merchant"));
        }
    }

    @Test
    public void standaloneTerminalAnswersHelloAndStandaloneWith2000() throws Exception {
        // MODE=0 puts the service in standalone mode; the capsmode file it leaves in the work
        // folder is checked first.
        try (ServiceHost host = new ServiceHost("MODE=0\n").startReady()) {
            assertTrue(new File(ServiceHost.WORK, "capsmode").exists());
            host.send(2100, ServiceHost.client(C));
            // A 2000 reply is awaited here, after 2100, and again after 2000; each wait is at most
            // 5000 ms.
            assertNotNull(host.reply(2000, 5000));
            host.send(2000, ServiceHost.client(C));
            assertNotNull(host.reply(2000, 5000));

            // the window that the standalone mode opens shows the core's menu; a touch closes it
            host.await(() -> host.screen() != null && frame(host) != null, 10000);
            // Touching the main display view at 10, 10 is enough to close the window; the window
            // closing is awaited next.
            ServiceHost.press(host.screen().findViewById(R.id.main_dspl), 10, 10);
            host.await(() -> host.screen() == null, 10000);
        }
    }

    /** The frame that the core drew last, which the window shows. */
    static int[] frame(ServiceHost host) {
        try {
            Field f = CAPSDisplay.class.getDeclaredField("dspBitmap");
            f.setAccessible(true);
            return (int[]) f.get(CAPSDisplay.getInstance(host.app));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void capsMenuShowsTheCoresMenuAndItsFirstItemOpensTheBankEditor() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.send(2100, ServiceHost.client(C));
            assertEquals(0, host.run(ServiceHost.command(C, "CAPSMENU_SHOW"), 60000).getInt("operationResult.ErrCode"));
            host.await(() -> host.screen() != null && frame(host) != null, 10000);
            // KEY1 is the first menu item's key.
            ServiceHost.press(host.screen().findViewById(R.id.KEY1), 10, 10);
            // Searches the intents that pump records for the manage action; it yields null until
            // such an intent has been started.
            Supplier<Intent> editor = () -> host.started.stream()
                    .filter(i -> "ru.valvaza.multihost.action.manage".equals(i.getAction())).findFirst().orElse(null);
            host.await(() -> editor.get() != null, 10000);
            // Resolving the intent checks that the action leads to MultiHostSettingActivity.
            assertEquals(MultiHostSettingActivity.class.getName(), host.app.getPackageManager().resolveActivity(editor.get(), 0).activityInfo.name);
            host.await(() -> host.screen() == null, 10000);
        }
    }

    @Test
    public void updateConfigInfoReReadsTheBank() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            // prop.mh is written only after the service is Ready. The 2105 message below is what
            // makes the service read it again, and the notification then shows "BANK_2, Ready".
            Files.write(new File(ServiceHost.WORK, "prop.mh").toPath(), "bank=BANK_2\n".getBytes(StandardCharsets.UTF_8));
            host.send(2105, new Bundle());
            assertEquals("BANK_2, Ready", host.notificationText());
        }
    }

    @Test
    public void breakCancelsTheSaleWaitingForACard() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.send(2100, ServiceHost.client(C));
            // Sent without waiting for a reply, so the sale is still waiting for a card when BREAK
            // arrives. A window being opened marks that point.
            host.send(2102, ServiceHost.command(C, "SALE", "amount", "100"));
            host.await(() -> host.screensOpened() > 0, 60000);
            // run takes the first 2103 that arrives, so BREAK's reply comes before the sale's; the
            // sale then ends with its own error code.
            Bundle b = host.run(ServiceHost.command(C, "BREAK"), 60000);
            assertEquals("BREAK", b.getString("operationResult.OperType"));
            assertEquals(0, b.getInt("operationResult.ErrCode"));
            Message sale = host.reply(2103, 60000);
            assertEquals("SALE", sale.getData().getString("operationResult.OperType"));
            assertEquals(-1004, sale.getData().getInt("operationResult.ErrCode"));
        }
    }

    @Test
    public void a80SaleEndsOnTheHardwareCancelKey() throws Exception {
        // Set before the host is built and cleared in finally, so the other tests run without this
        // model setting.
        System.setProperty("pax.terminal.model", "A80");
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.send(2100, ServiceHost.client(C));
            host.send(2102, ServiceHost.command(C, "SALE", "amount", "100"));
            // the A80's screen has no cancel key, its keypad has; the prompt throws keys typed before it away
            Message sale = null;
            // keys.txt is rewritten every round, so a CANCEL is there once the prompt is up. 300
            // rounds of 200 ms bound the wait at about 60 seconds.
            for (int i = 0; i < 300 && sale == null; i++) {
                Files.write(new File(host.terminal, "keys.txt").toPath(), "CANCEL\n".getBytes(StandardCharsets.UTF_8));
                sale = host.reply(2103, 200);
            }
            assertEquals("SALE", sale.getData().getString("operationResult.OperType"));
            assertEquals(-1004, sale.getData().getInt("operationResult.ErrCode"));
        } finally {
            System.clearProperty("pax.terminal.model");
        }
    }

    @Test
    public void goodbyeStopsTheResultsToThatClient() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.send(2100, ServiceHost.client(C));
            // A second client is registered, then client C says goodbye with 2101.
            host.send(2100, ServiceHost.client(C + 1));
            host.send(2101, ServiceHost.client(C));
            host.send(2102, ServiceHost.command(C, "IS_CONFIGURED"));
            // The first 2103 to arrive belongs to C + 1. No reply to C's command shows up within
            // the next 500 ms either.
            Bundle other = host.run(ServiceHost.command(C + 1, "IS_CONFIGURED"), 60000);
            assertEquals(C + 1, other.getLong("operationData.idObj"));
            assertNull(host.reply(2103, 500));
        }
    }

    @Test
    public void notificationOpensTheAdminMenuOfTheCore() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.send(2100, ServiceHost.client(C));
            // 13056 is the same notification id that notificationText reads. Its content intent,
            // as Robolectric saved it, is replayed below as a service start.
            Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(13056);
            Intent action = shadowOf(n.contentIntent).getSavedIntent();
            host.controller.withIntent(action).startCommand(0, 2);
            host.await(() -> host.screensOpened() > 0, 60000);
            // the menu waits for a key: the client's BREAK cancels it
            host.run(ServiceHost.command(C, "BREAK"), 60000);
            // Once BREAK has been answered, the test waits for the core to stop being busy before
            // the host is closed.
            host.await(() -> !host.controller.get().getCAPS().isBusy(), 60000);
        }
    }

    @Test
    public void rebootActionStopsTheCoreAndRestartsTheService() throws Exception {
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            host.controller.withIntent(new Intent(host.app, CAPSService.class)
                    .setAction("ru.valvaza.action.payment_service").putExtra("reboot", true)).startCommand(0, 2);
            // The reboot action makes the service call stopSelf.
            host.await(() -> shadowOf(host.controller.get()).isStoppedBySelf(), 60000);
            // a client still bound says hello and asks for a config update: both are dropped
            host.send(2100, ServiceHost.client(C));
            host.send(2105, new Bundle());
            // The core counts as stopped when no live thread named Native_CAPS is left.
            host.await(() -> !ServiceHost.coreRunning(), 60000);
            assertTrue(new File(ServiceHost.WORK, "droid.stop").exists());
            // Destroys the service as Android would after stopSelf; the next started service is
            // expected to be CAPSService itself.
            host.destroy();
            Intent restart = shadowOf(host.app).getNextStartedService();
            assertEquals(CAPSService.class.getName(), restart.getComponent().getClassName());
        }
    }
}
