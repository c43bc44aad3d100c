/*
 * Tests the permission window that a SALE opens when the service lacks its permissions, answering
 * it as a user would. answer waits for the service to start PermissionsActivity, confirms the
 * explanatory dialog and replies to the permission request. sale sends one SALE command, answers
 * the window, takes the 2103 reply and clears the record of started activities, so the next call
 * waits for a new window. The tests cover three outcomes: repeated refusal ending in -110, an
 * interrupted wait ending once with -106, and a grant that lets the sale complete.
 */
package ru.valvaza.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import ru.valvaza.capsservice.ServiceHost;

/** The permission window that a SALE opens on the service without its permissions, answered by the user. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    private static final long C = ServiceHost.CLIENT;

    /** Opens the window that the service asked for and answers it at once. */
    public static void answer(ServiceHost host, boolean grant) {
        // The SALE runs asynchronously, so the window may appear only some time after the command
        // is sent.
        host.await(() -> host.started(PermissionsActivity.class) != null, 20000);
        ActivityController<PermissionsActivity> window = Robolectric.buildActivity(PermissionsActivity.class, host.started(PermissionsActivity.class)).setup();
        // the PAX terminal explains first
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that the click's effect, the permission request, is posted
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(window.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // With a grant, the shadow application must also hold the permissions; otherwise a later
        // permission check by the service would still find them missing.
        if (grant)
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
        window.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(window.get().isFinishing());
        // Tears the window down so it is not still alive when the next SALE opens another one.
        window.pause().stop().destroy();
    }

    private static Bundle sale(ServiceHost host, boolean grant) throws Exception {
        host.send(2102, ServiceHost.command(C, "SALE", "amount", "100"));
        answer(host, grant);
        Bundle result = host.reply(2103, 30000).getData();
        host.pump();
        // Without this, started(PermissionsActivity.class) would still find the previous window
        // and answer would not wait for the new one.
        host.started.clear();
        return result;
    }

    @Test
    public void deniedPermissionsEndASaleWith110() throws Exception {
        try (ServiceHost host = new ServiceHost("CARD_TIMEOUT=1\n").start(false)) {
            host.await(() -> host.notificationText().endsWith("Ready"), 20000);
            host.send(2100, ServiceHost.client(C));
            // the first refusals let the SALE go on to the core (no card: its error); from the 6th request on it ends
            Bundle result = sale(host, false);
            int sales = 1;
            // Each refused SALE before the limit must end with -1005, because the core runs
            // without a card. The loop allows at most 10 sales for -110 to appear, and the
            // assertions below check that more than 5 requests were made.
            while (result.getInt("operationResult.ErrCode") != -110 && sales < 10) {
                assertEquals(-1005, result.getInt("operationResult.ErrCode"));
                result = sale(host, false);
                sales++;
            }
            assertEquals(-110, result.getInt("operationResult.ErrCode"));
            assertTrue(CAPSPermissions.countRequest > 5);
        }
    }

    @Test
    public void saleInterruptedWhileWaitingForTheWindowEndsOnceWith106() throws Exception {
        try (ServiceHost host = new ServiceHost("CARD_TIMEOUT=1\n").start(false)) {
            host.await(() -> host.notificationText().endsWith("Ready"), 20000);
            host.send(2100, ServiceHost.client(C));
            host.send(2102, ServiceHost.command(C, "SALE", "amount", "100"));
            // interrupted while it waits for the window to close
            host.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("Wait result permissions")), 20000);
            // The SALE thread is found by its thread group name and interrupted while it waits for
            // the window's result.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getThreadGroup() != null && "CAPSCommand".equals(t.getThreadGroup().getName()))
                    t.interrupt();
            }
            assertEquals(-106, host.reply(2103, 30000).getData().getInt("operationResult.ErrCode"));
            // The window is answered only after the -106 reply. The check below that no second
            // 2103 arrives within 5 s shows that the late answer produces no further result.
            answer(host, false);
            assertNull(host.reply(2103, 5000));
        }
    }

    @Test
    public void grantedPermissionsLetTheSaleGoOn() throws Exception {
        try (ServiceHost host = new ServiceHost(null).start(false)) {
            host.await(() -> host.notificationText().endsWith("Ready"), 20000);
            host.send(2100, ServiceHost.client(C));
            // The card is swiped before the SALE, so the core finds it once the permissions are
            // granted.
            host.swipe(ServiceHost.TRACK1, ServiceHost.TRACK2);
            Bundle result = sale(host, true);
            assertEquals(0, result.getInt("operationResult.ErrCode"));
            assertEquals("100", result.getString("operationResult.AMNT"));
        }
    }
}
