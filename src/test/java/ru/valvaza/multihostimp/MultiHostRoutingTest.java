package ru.valvaza.multihostimp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import ru.valvaza.capsservice.CAPSChild_1;
import ru.valvaza.capsservice.ServiceHost;
import standin.binserver.BinServer;

/**
 * Multihost routing as a client app sees it: CAPSService (bank NORTHBANK) and CAPSChild_1 (bank
 * SOUTHBANK) in conf.mh, the BIN server stand-in choosing the bank by the card. Robolectric runs
 * one process and CAPSJni keeps the core's callbacks in static fields, so one core runs at a time;
 * a service whose core is off answers -102.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiHostRoutingTest {
    static final long C = ServiceHost.CLIENT;
    static final File WORK = ServiceHost.WORK;
    /** A card in SOUTHBANK's BIN range (stubs/binserver/banks.txt). */
    static final String SOUTH_TRACK = ";4555551234567890=25121011234567890?";

    /** The host's part: the child service runs and Android binds it to the dispatcher. */
    static class TwoBanks implements AutoCloseable {
        final BinServer binServer;
        final ServiceHost host;
        final ServiceController<CAPSChild_1> child;

        TwoBanks() throws Exception {
            Properties settings = new Properties();
            try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/binserver/binserver.properties"), StandardCharsets.UTF_8)) {
                settings.load(in);
            }
            settings.setProperty("port", "0");
            binServer = new BinServer(settings);
            // the core of CAPSService hands this URL on (MHSetBinUrl) when it starts
            host = new ServiceHost("BIN_URL=" + binServer.getUrl() + "\n");
            write(new File(WORK, "conf.mh"), "BANK_1=NORTHBANK\nSTATE_1=WORK\nBANK_2=SOUTHBANK\nSTATE_2=WORK\n");
            // the child's folder, as the dispatcher makes it; its terminal is configured
            write(new File(WORK, "child1/config.sys"), "");

            ComponentName name = new ComponentName(host.app, CAPSChild_1.class);
            child = Robolectric.buildService(CAPSChild_1.class, new Intent().setComponent(name)).create();
            shadowOf(host.app).setComponentNameAndServiceForBindService(name, child.get().onBind(new Intent().setComponent(name)));
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = name;
            shadowOf(host.app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        }

        /**
         * Starts the child's core (the main one must be off); the looper is held, so no message
         * reaches the child before its core is ready (the controller's startCommand would run it).
         */
        void startChild() {
            child.get().onStartCommand(new Intent(), 0, 1);
            hold(() -> {
                Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(13057);
                return n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("Ready");
            });
        }

        /**
         * CAPSService's core has done its part of the command: it goes off (the looper still
         * held), then the child's core takes what was sent to it; the client's 2103.
         */
        Bundle childAnswers() {
            hold(() -> !host.controller.get().getCAPS().isBusy());
            host.controller.get().getCAPS().Clear();
            hold(() -> !ServiceHost.coreRunning());
            startChild();
            return host.reply(2103, 30000).getData();
        }

        @Override
        public void close() {
            try {
                // CAPSService goes first (it says goodbye to the child), then the child's core;
                // a window started after the cores' display is closed would outlive the test
                host.pump();
                if (host.controller != null) {
                    host.controller.get().getCAPS().Clear();
                    host.destroy();
                }
                shadowOf(Looper.getMainLooper()).idle();
                child.get().reboot("test end");
                hold(() -> shadowOf(child.get()).isStoppedBySelf());
                while (shadowOf(host.app).getNextStartedActivity() != null) {
                    // dropped
                }
            } finally {
                host.close();
                child.destroy();
                binServer.stop();
            }
        }
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static Properties read(File file) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    /** Waits without running the main looper, so no message reaches a service meanwhile. */
    static void hold(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void saleGoesToTheChildOfTheCardsBankAndEndTransactionFollowsIt() throws Exception {
        try (TwoBanks banks = new TwoBanks()) {
            ServiceHost host = banks.host;
            host.startReady();
            host.send(2100, ServiceHost.client(C));
            host.send(2102, ServiceHost.command(C, "SALE", "amount", "5000", "currency", "643"));
            // CAPSService reads the card with its core; the looper is held from the swipe until
            // that core is off, then the child's core takes the payment sent to it
            host.await(() -> host.screensOpened() > 0, 10000);
            host.swipe("", SOUTH_TRACK);
            Bundle r = banks.childAnswers();

            assertEquals(0, r.getInt("operationResult.ErrCode"));
            assertEquals("SALE", r.getString("operationResult.OperType"));
            assertEquals("455555******7890", r.getString("operationResult.MPan"));
            assertEquals("SOUTHBANK", r.getString("multiHostData.bankName"));
            assertFalse(r.getBoolean("multiHostData.mhReq"));
            assertTrue(new File(WORK, "child1/capslib.jrn").exists());
            assertFalse(new File(WORK, "capslib.jrn").exists());
            assertEquals("SOUTHBANK", read(new File(WORK, "lastoper.mh")).getProperty("BANK"));

            Bundle end = host.run(ServiceHost.command(C, "END_TRANSACTION"), 20000);
            assertEquals(0, end.getInt("operationResult.ErrCode"));
            assertEquals("SOUTHBANK", end.getString("multiHostData.bankName"));
            assertFalse(end.getBoolean("multiHostData.mhReq"));
        }
    }

    @Test
    public void viewDbGoesToTheBankPickedOnTheScreen() throws Exception {
        try (TwoBanks banks = new TwoBanks()) {
            ServiceHost host = banks.host;
            write(new File(WORK, "child1/.c"), "CARD_TIMEOUT=1\n");
            host.startReady();
            host.send(2100, ServiceHost.client(C));
            host.send(2102, ServiceHost.command(C, "VIEWDB"));
            // CAPSService's core lists the banks; the second, SOUTHBANK, is picked by its digit
            host.await(() -> host.screen() != null, 10000);
            ServiceHost.press(host.screen().findViewById(ru.valvaza.capskernel.R.id.KEY2), 10, 10);
            Bundle r = banks.childAnswers();

            assertEquals(0, r.getInt("operationResult.ErrCode"));
            assertEquals("VIEWDB", r.getString("operationResult.OperType"));
            assertEquals("SOUTHBANK", r.getString("multiHostData.bankName"));
        }
    }

    @Test
    public void shiftCloseGoesRoundTheBanksAndTheClientGetsTheGroupResult() throws Exception {
        try (TwoBanks banks = new TwoBanks()) {
            banks.startChild();
            banks.host.create();
            banks.host.send(2100, ServiceHost.client(C));
            Bundle r = banks.host.run(ServiceHost.command(C, "SHIFT_CLOSE"), 30000);

            assertEquals("SHIFT_CLOSE", r.getString("operationResult.OperType"));
            // SOUTHBANK closed its shift; NORTHBANK, its core off, failed: the group takes its code
            assertEquals("2\n", new String(Files.readAllBytes(new File(WORK, "child1/capslib.rep").toPath()), StandardCharsets.UTF_8));
            assertEquals(-102, r.getInt("operationResult.ErrCode"));
            assertFalse(r.getBoolean("multiHostData.mhReq"));
            assertNull(banks.host.reply(2103, 1000));
        }
    }

    @Test
    public void unknownBankAndBusyInterceptorAreRefused() throws Exception {
        try (TwoBanks banks = new TwoBanks()) {
            ServiceHost host = banks.host;
            host.startReady();
            host.send(2100, ServiceHost.client(C));
            // no payment yet: lastoper.mh names no bank (END_TRANSACTION counts that as done)
            assertEquals(-201, host.run(ServiceHost.command(C, "TRANSSLIPCOPY"), 10000).getInt("operationResult.ErrCode"));
            assertEquals(0, host.run(ServiceHost.command(C, "END_TRANSACTION"), 10000).getInt("operationResult.ErrCode"));

            // the card is awaited: the interceptor is busy
            host.send(2102, ServiceHost.command(C, "SALE", "amount", "100"));
            host.await(() -> host.screensOpened() > 0, 10000);
            assertEquals(-101, host.run(ServiceHost.command(C, "SHIFT_OPEN"), 10000).getInt("operationResult.ErrCode"));
            // BREAK cancels the card reading, which ends the SALE and frees the interceptor
            host.run(ServiceHost.command(C, "BREAK"), 10000);
            Bundle sale = host.reply(2103, 10000).getData();
            assertEquals("SALE", sale.getString("operationResult.OperType"));
            assertEquals(-1004, sale.getInt("operationResult.ErrCode"));

            // the client's own card read runs on CAPSService's core and frees the interceptor
            host.swipe("", SOUTH_TRACK);
            Bundle read = host.run(ServiceHost.command(C, "READ_CARD"), 10000);
            assertEquals(0, read.getInt("operationResult.ErrCode"));
            assertEquals("READ_CARD", read.getString("operationResult.OperType"));
            assertEquals("455555******7890", read.getString("operationResult.MPan"));
            assertEquals(0, host.run(ServiceHost.command(C, "END_TRANSACTION"), 10000).getInt("operationResult.ErrCode"));
        }
    }

    @Test
    public void fewerThanTwoBanksRunsTheCommandLocally() throws Exception {
        try (ServiceHost host = new ServiceHost(null)) {
            write(new File(WORK, "conf.mh"), "BANK_1=NORTHBANK\nSTATE_1=WORK\n");
            host.startReady();
            host.send(2100, ServiceHost.client(C));
            host.swipe("", SOUTH_TRACK);
            Bundle r = host.run(ServiceHost.command(C, "SALE", "amount", "100"), 20000);

            assertEquals(0, r.getInt("operationResult.ErrCode"));
            assertTrue(new File(WORK, "capslib.jrn").exists());
            assertFalse(new File(WORK, "lastoper.mh").exists());
            assertNull(shadowOf(host.app).getNextStartedService());
        }
    }

    @Test
    public void unreadableBankConfigurationGivesNotConfigured() throws Exception {
        try (ServiceHost host = new ServiceHost(null)) {
            // a broken escape: the dispatcher cannot read conf.mh and stays unconfigured
            write(new File(WORK, "conf.mh"), "BANK_1=\\u00zz\n");
            host.startReady();
            host.send(2100, ServiceHost.client(C));
            host.send(2102, ServiceHost.command(C, "SALE", "amount", "100"));
            // the interceptor waits 5 s of the system clock, which the host moves on
            Message r = null;
            for (int i = 0; i < 20 && r == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                r = host.reply(2103, 200);
            }
            assertEquals(-104, r.getData().getInt("operationResult.ErrCode"));
        }
    }
}
