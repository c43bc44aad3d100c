/*
 * Runs the service against a monitoring server that keeps its data in a temporary folder, and
 * checks monitoring end to end through that folder. The terminal registers by causing an <sn>.sys
 * file to appear, which start waits for to learn the serial. A test then appends commands to
 * <sn>.commands and reads what the terminal sent from <sn>.trans and <sn>.results. Since report
 * periods run by the terminal's clock, the main looper, report advances that clock and waits for
 * the report thread until a condition holds.
 */
package ru.valvaza.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvaza.capsservice.ServiceHost.sleep;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.valvaza.capsservice.ServiceHost;
import ru.valvaza.monitoring.ui.activity.InstallListActivity;
import standin.monitoring.MonitoringServer;

/**
 * Monitoring as the program runs it: the core stand-in gives the URL of the monitoring server
 * stand-in at start (MONITORING_URL), payments are recorded and reported, queued commands acted on.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    /**
     * The client id that every command here is sent for.
     */
    static final long C = ServiceHost.CLIENT;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The server's folder: the per-serial files written by the server, and the commands file that
     * tests append to.
     */
    private File folder;
    private MonitoringServer server;
    private ServiceHost host;
    /**
     * The terminal's serial, taken from the name of its .sys file.
     */
    private String sn;

    @Before
    public void start() throws Exception {
        folder = dir.newFolder("server");
        // getUrl gives the address passed to the service in its MONITORING_URL setting.
        server = new MonitoringServer(0, folder);
        server.start();
        host = new ServiceHost("MONITORING_URL=" + server.getUrl() + "\n").startReady();
        host.send(2100, ServiceHost.client(C));
        // Waits for the terminal's first contact to create its .sys file; every test relies on sn,
        // so none runs before this.
        host.await(() -> folder.list((d, name) -> name.endsWith(".sys")).length > 0, 20000);
        sn = folder.list((d, name) -> name.endsWith(".sys"))[0].replace(".sys", "");
    }

    @After
    public void stop() throws InterruptedException {
        host.close();
        // the report thread waits by the terminal's clock: let that time pass so that it ends
        // (within its second of sleep) before the next test's clock starts again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Joins each report thread so that none is still running into the next test.
        for (Thread t : reportThreads())
            t.join(5000);
        // The server stops last, once nothing is left to report to it.
        server.stop();
    }

    @Test
    public void saleIsRecordedAndReachesTheServerInTheNextReport() throws Exception {
        host.swipe(ServiceHost.TRACK1, ServiceHost.TRACK2);
        Bundle r = host.run(ServiceHost.command(C, "SALE", "amount", "12345", "currency", "643"), 20000);
        assertEquals(0, r.getInt("operationResult.ErrCode"));

        // Waits until the server's transaction file holds the sale's RRN.
        host.await(() -> read(sn + ".trans").contains(r.getString("operationResult.RRN")), 20000);
        String trans = read(sn + ".trans");
        // The card number arrives masked to its first 6 and last 4 digits, with Operation 1 and
        // the amount as sent.
        assertTrue(trans, trans.contains("\"Operation\":\"1\"") && trans.contains("\"ReqAmnt\":\"12345\"")
                && trans.contains("\"PAN\":\"411111******1111\""));
        // the server took the signed report ("trrc":0): the terminal's record is cleared
        host.await(() -> !new File(ServiceHost.WORK, "trans.db").exists()
                && !new File(ServiceHost.WORK, "trbridge.db").exists(), 10000);
        // one record for one payment
        assertEquals(2, read(sn + ".trans").split(r.getString("operationResult.RRN"), -1).length);
    }

    @Test
    public void queuedMessageOpensMonitoringDialogWithItsText() throws Exception {
        // A queued command is one line with a name and its argument; the dialog starts only after
        // a report brings the command to the terminal.
        queue("message Смена закрыта сервером");
        report(() -> host.started(MonitoringDialog.class) != null);

        MonitoringDialog window = Robolectric.buildActivity(MonitoringDialog.class, host.started(MonitoringDialog.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Смена закрыта сервером", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog finishes the window, and the terminal then reports the command as
        // 2 (in progress) followed by 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending click handling on the main looper before the window is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.isFinishing());
        host.await(() -> codes("message").equals(Arrays.asList(2, 0)), 10000);
    }

    @Test
    public void queuedInstallListRaisesTheNotificationAndInstallAnswersTheServer() throws Exception {
        // The package is placed in the server folder, where the url /shop.apk points.
        Files.write(new File(folder, "shop.apk").toPath(), new byte[]{1, 2, 3});
        InstallListActivity list = installList("shop", "/shop.apk");
        // Nothing is reported for the install list before Install is pressed.
        assertFalse(read(sn + ".results").contains("upload"));
        // The header shows the list label and the package count, 1 here.
        assertEquals(host.app.getString(R.string.List_Applications) + ":1", ((TextView) list.findViewById(R.id.header_TView)).getText().toString());
        ListView apps = list.findViewById(R.id.app_ListV);
        assertEquals("shop", ((TextView) apps.getAdapter().getView(0, null, apps)).getText().toString());
        list.findViewById(R.id.btn_Install).performClick();

        // installing started (2), then its result (0): the PAX terminal keeps the package installed
        host.await(() -> codes("upload").equals(Arrays.asList(2, 0)), 20000);
        // The installed copy in the terminal's apps folder must hold the same bytes, and the
        // commands file is empty once the command has been taken.
        File[] installed = new File(host.terminal, "apps").listFiles();
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(installed[0].toPath())));
        assertTrue(read(sn + ".commands").isEmpty());

        // a package missing on the server: the error (3)
        installList("gone", "/gone.apk").findViewById(R.id.btn_Install).performClick();
        // The second install adds 2 and then 3 after the first pair 2, 0.
        host.await(() -> codes("upload").equals(Arrays.asList(2, 0, 2, 3)), 20000);
    }

    /** Queues an install list of one package and opens the list from the notification it raises. */
    private InstallListActivity installList(String name, String url) throws IOException {
        // The JSON lists one app with its name and url, with force and wifi both 0.
        queue("upload {\"force\":0,\"wifi\":0,\"apps\":[{\"name\":\"" + name + "\",\"url\":\"" + url + "\"}]}");
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // Report periods run until notification 10100 is raised; its content intent then opens the
        // list.
        report(() -> shadowOf(nm).getNotification(10100) != null);
        Intent intent = shadowOf(shadowOf(nm).getNotification(10100).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(InstallListActivity.class, intent).setup().get();
    }

    @Test
    public void stoppedReportThreadSleepsOutItsPeriodAndEnds() throws Exception {
        // Waits until the report thread is inside RealTime.sleep, so that closing the host
        // interrupts that wait.
        host.await(this::reportThreadAsleep, 10000);
        Thread report = reportThreads().get(0);
        // the service's Clear stops monitoring: the report thread is interrupted in its wait
        host.close();
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        // CPU time is in nanoseconds: less than 200_000_000 over one second of wall time means the
        // thread used under a fifth of a second, so it waited rather than looped.
        long used = cpu.getThreadCpuTime(report.getId());
        sleep(1000);
        // the terminal's clock stands here: the thread waits without spinning, ...
        assertTrue(cpu.getThreadCpuTime(report.getId()) - used < 200_000_000L);
        // ... and ends once its period is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Once the clock has passed its period, the thread has 10 seconds to end.
        report.join(10000);
        assertFalse(report.isAlive());
    }

    @Test
    public void queuedParameterFileIsDownloadedIntoPlace() throws Exception {
        Files.write(new File(folder, "terminal.prm").toPath(), "TIMEOUT=30\n".getBytes(StandardCharsets.UTF_8));
        File target = new File(dir.getRoot(), "params");
        // The command names a target folder and a list of urls; the file appears there under its
        // own name, terminal.prm.
        queue("prms [{\"path\":\"" + target.getPath() + "\",\"url\":[\"/terminal.prm\"]}]");
        report(() -> codes("prms").equals(Arrays.asList(2, 0)));
        assertEquals("TIMEOUT=30\n", new String(Files.readAllBytes(new File(target, "terminal.prm").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void idleWorkerReportsAndWakesTheTerminalForQueuedCommands() throws Exception {
        WorkManager wm = WorkManager.getInstance(host.app);
        // One idle work request is enqueued under the tag from the start.
        List<WorkInfo> idle = wm.getWorkInfosByTag(IdleTime.WORK_REQUEST_TAG).get();
        assertEquals(1, idle.size());
        assertEquals(WorkInfo.State.ENQUEUED, idle.get(0).getState());
        // the terminal has made its start reports and waits for its next period
        host.await(this::reportThreadAsleep, 10000);
        // Waiting twice with a pause in between makes sure the start reports are over and the
        // thread is asleep again.
        sleep(1500);
        host.await(this::reportThreadAsleep, 10000);
        queue("message Обновите приложение");

        // the host's part: the job scheduler runs the work once the device is idle; its report
        // finds a command queued and wakes the terminal, which takes it
        WorkManagerImpl.getInstance(host.app).startWork(idle.get(0).getId().toString());
        host.await(() -> host.started(MonitoringDialog.class) != null, 20000);
        // The run succeeds and one enqueued request remains under the tag, so idle work stays
        // scheduled.
        host.await(() -> state(wm, idle.get(0)) == WorkInfo.State.SUCCEEDED, 10000);
        host.await(() -> count(wm, WorkInfo.State.ENQUEUED) == 1, 10000);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void onlyGoodResultsOfTransactionsAreRecorded() throws Exception {
        // a failed sale (bad amount) and a shift open are not recorded, a balance is
        assertEquals(-1006, host.run(ServiceHost.command(C, "SALE", "amount", "1x"), 20000).getInt("operationResult.ErrCode"));
        // The shift open succeeds but is not recorded.
        assertEquals(0, host.run(ServiceHost.command(C, "SHIFT_OPEN"), 20000).getInt("operationResult.ErrCode"));
        host.swipe(ServiceHost.TRACK1, ServiceHost.TRACK2);
        assertEquals(0, host.run(ServiceHost.command(C, "BALANCE"), 20000).getInt("operationResult.ErrCode"));

        host.await(() -> read(sn + ".trans").contains("\"Operation\":\"4\""), 20000);
        // Every recorded line must be the balance, Operation 4.
        for (String line : read(sn + ".trans").split("\n"))
            assertTrue(line, line.contains("\"Operation\":\"4\""));
    }

    @Test
    public void commandResultsGoInProgressThenSuccessOrError() throws Exception {
        File keep = dir.newFile("keep.txt");
        File gone = dir.newFile("gone.txt");
        // prms points at a url the server lacks, then a delete and a listing follow; report runs
        // until listDir reports 0.
        queue("prms [{\"path\":\"" + dir.getRoot() + "\",\"url\":[\"/missing.prm\"]}]");
        queue("delete_files [\"" + gone.getPath() + "\"]");
        queue("listDir " + dir.getRoot());
        report(() -> codes("listDir").contains(0));

        // Each command's codes in order: 2 for in progress, possibly more than once, then 0 for
        // done or 3 for an error.
        assertEquals("[2, 3]", codes("prms").toString());
        assertEquals("[2, 2, 0]", codes("delete_files").toString());
        assertEquals("[2, 2, 2, 0]", codes("listDir").toString());
        assertFalse(gone.exists());
        // the listing came as a signed upload (the signature covers its info part)
        File[] listing = folder.listFiles((d, name) -> name.endsWith(sn + ".txt"));
        assertEquals(1, listing.length);
        assertTrue(new String(Files.readAllBytes(listing[0].toPath()), StandardCharsets.UTF_8).contains(keep.getPath()));

        queue("listDir /no/such/dir");
        report(() -> codes("listDir").size() == 6);
        // The first four listDir codes belong to the first listing, so the new listing's codes are
        // entries 4 and 5.
        assertEquals("[2, 3]", codes("listDir").subList(4, 6).toString());

        // a file that cannot be deleted: the error (3)
        queue("delete_files [\"/proc/version\"]");
        report(() -> codes("delete_files").size() == 5);
        // The first delete's three codes come first, so the new delete's codes are entries 3 and
        // 4.
        assertEquals("[2, 3]", codes("delete_files").subList(3, 5).toString());
    }

    @Test
    public void emptyUrlStopsMonitoring() throws Exception {
        WorkManager wm = WorkManager.getInstance(host.app);
        // An empty URL stops monitoring at once, and the idle work is no longer enqueued.
        host.controller.get().getCAPS().updateURL("");
        assertFalse(host.controller.get().getCAPS().getMonitoring().isRun());
        host.await(() -> count(wm, WorkInfo.State.ENQUEUED) == 0, 10000);

        // payments are no longer recorded
        host.swipe(ServiceHost.TRACK1, ServiceHost.TRACK2);
        assertEquals(0, host.run(ServiceHost.command(C, "SALE", "amount", "500"), 20000).getInt("operationResult.ErrCode"));
        sleep(1000);
        // With monitoring off, the terminal keeps no transaction record.
        assertFalse(new File(ServiceHost.WORK, "trans.db").exists());
    }

    // ---------------------------------------------------------------- helpers

    private void queue(String command) throws IOException {
        // Appends one line, creating the file for the first command.
        Files.write(new File(folder, sn + ".commands").toPath(), (command + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private String read(String name) {
        try {
            File f = new File(folder, name);
            // A missing file reads as empty, so callers can poll before the server has written it.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The result codes that the terminal reported for a command, in order. */
    private List<Integer> codes(String command) {
        List<Integer> out = new ArrayList<>();
        // The command name goes into the pattern unquoted: results holding "upload":2 and then
        // "upload":0 give [2, 0].
        Matcher m = Pattern.compile("\"" + command + "\":(\\d+)").matcher(read(sn + ".results"));
        while (m.find())
            out.add(Integer.parseInt(m.group(1)));
        return out;
    }

    /** The monitoring's report threads (RealTime's HandlerThread) that are alive. */
    private static List<Thread> reportThreads() {
        List<Thread> out = new ArrayList<>();
        // Matched by the thread name RTMonitoring; all such live threads are returned.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("RTMonitoring".equals(t.getName()))
                out.add(t);
        return out;
    }

    /** The report thread waits for its next period (by the terminal's clock). */
    private boolean reportThreadAsleep() {
        for (Thread t : reportThreads()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // The thread counts as asleep only while RealTime.sleep is on its stack.
                if (e.getClassName().equals(RealTime.class.getName()) && e.getMethodName().equals("sleep"))
                    return true;
            }
        }
        return false;
    }

    /** Lets report periods pass until the condition holds. */
    private void report(BooleanSupplier condition) {
        // Gives up after 30 seconds of wall time. Each round waits for the thread to sleep,
        // advances the terminal's clock 5 minutes so a period passes, then pauses so the report
        // can reach the server.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            host.await(this::reportThreadAsleep, 10000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            host.await(() -> true, 0);
            sleep(300);
        }
    }


    private static WorkInfo.State state(WorkManager wm, WorkInfo info) {
        try {
            // A blocking get on the future; checked exceptions become IllegalStateException so
            // that lambdas can call it.
            return wm.getWorkInfoById(info.getId()).get().getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long count(WorkManager wm, WorkInfo.State state) {
        try {
            // Counts the work requests under the idle tag that are in the given state.
            return wm.getWorkInfosByTag(IdleTime.WORK_REQUEST_TAG).get().stream().filter(w -> w.getState() == state).count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
