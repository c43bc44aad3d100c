package ru.valvaza.capsservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.valvaza.capskernel.io.display.IOActivity;

/**
 * The host's part for the service tests and the start example: the terminal's folders, battery and
 * permissions, a client app bound to CAPSService, and the launch of the IOActivity windows that
 * the code starts (Robolectric only records them), the start of the app's WorkManager by its
 * initialization provider, as Android starts it with the process. The PAX stand-in's folder is a fresh
 * temporary one; a card is swiped by putting its tracks into mag.txt there.
 */
public class ServiceHost implements AutoCloseable {
    public static final File WORK = new File("/data/data/ru.valvaza.capsservice/files");
    public static final long CLIENT = 7;

    public final Application app = RuntimeEnvironment.getApplication();
    public final File terminal;
    public final List<Intent> started = new ArrayList<>();
    public ServiceController<CAPSService> controller;
    private final List<ActivityController<IOActivity>> screens = new ArrayList<>();
    private final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    private final HandlerThread clientThread = new HandlerThread("client");
    private Messenger client;
    private Messenger service;

    /**
     * @param coreSettings lines of the core stand-in's settings (.c in the work dir), or null
     */
    public ServiceHost(String coreSettings) throws IOException {
        deleteTree(WORK);
        deleteTree(new File("/cache/data/public"));
        for (String dir : new String[]{WORK.getPath(), "/cache/data/public", "/sdcard"}) {
            if (!new File(dir).isDirectory() && !new File(dir).mkdirs())
                throw new IOException("cannot create " + dir);
        }
        if (coreSettings != null)
            Files.write(new File(WORK, ".c").toPath(), coreSettings.getBytes(StandardCharsets.UTF_8));
        terminal = Files.createTempDirectory("pax-terminal").toFile();
        System.setProperty("pax.terminal.dir", terminal.getPath());
        setBattery(80);
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.valvaza.capsservice.androidx-startup");
    }

    public void setBattery(int percent) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Creates and starts the service with its permissions granted, and binds a client. */
    public ServiceHost start(boolean grant) {
        controller = Robolectric.buildService(CAPSService.class, new Intent(app, CAPSService.class)).create();
        if (grant)
            shadowOf(app).grantPermissions(controller.get().getPermissionList().toArray(new String[0]));
        controller.startCommand(0, 1);
        return bindClient();
    }

    /** Creates the service without starting it (its core stays off) and binds a client. */
    public ServiceHost create() {
        controller = Robolectric.buildService(CAPSService.class, new Intent(app, CAPSService.class)).create();
        return bindClient();
    }

    private ServiceHost bindClient() {
        service = new Messenger(controller.get().onBind(new Intent(app, CAPSService.class)
                .putExtra("ru.valvaza.capsapi.appName", "test client")));
        clientThread.start();
        client = new Messenger(new Handler(clientThread.getLooper(), m -> replies.add(Message.obtain(m))));
        return this;
    }

    public ServiceHost startReady() {
        start(true);
        await(() -> notificationText().endsWith("Ready"), 60000);
        return this;
    }

    public String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(13056);
        CharSequence text = n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? "" : text.toString();
    }

    /**
     * Does what Android would do meanwhile: runs the main thread, opens the windows that the code
     * starts (with focus; a new task clears the old one) and destroys the finished ones.
     */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            if (intent.getComponent() != null && IOActivity.class.getName().equals(intent.getComponent().getClassName())) {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    for (ActivityController<IOActivity> screen : screens)
                        screen.pause().stop().destroy();
                    screens.clear();
                }
                screens.add(Robolectric.buildActivity(IOActivity.class, intent).setup().windowFocusChanged(true));
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).get().isFinishing())
                screens.remove(i).pause().stop().destroy();
        }
    }

    public void await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            pump();
            sleep(20);
        }
    }

    public void send(int what, Bundle data) throws RemoteException {
        Message m = Message.obtain(null, what);
        m.setData(data);
        m.replyTo = client;
        service.send(m);
        pump();
    }

    public static Bundle client(long id) {
        Bundle b = new Bundle();
        b.putLong("ru.valvaza.capsapi.idObj", id);
        b.putString("ru.valvaza.capsapi.mainversion", "1.0");
        return b;
    }

    /** A 2102 command; extras are "operationData." key-value pairs, e.g. "amount", "10000". */
    public static Bundle command(long id, String type, String... extras) {
        Bundle b = new Bundle();
        b.putLong("operationData.idObj", id);
        b.putString("operationData.type", type);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            if (!extras[i + 1].isEmpty())
                b.putString("operationData." + extras[i], extras[i + 1]);
        }
        return b;
    }

    /** The next reply of the given kind, or null after ms. */
    public Message reply(int what, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump();
            try {
                Message m = replies.poll(20, TimeUnit.MILLISECONDS);
                if (m != null && m.what == what)
                    return m;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    public Bundle run(Bundle command, long ms) throws RemoteException {
        send(2102, command);
        Message m = reply(2103, ms);
        if (m == null)
            throw new AssertionError("no 2103 for " + command);
        return m.getData();
    }

    /** The test card's magnetic tracks. */
    public static final String TRACK1 = "%B4111111111111111^TEST/CARD^2512101?";
    public static final String TRACK2 = ";4111111111111111=25121011234567890?";

    public void swipe(String track1, String track2) throws IOException {
        Files.write(new File(terminal, "mag.txt").toPath(), (track1 + "\n" + track2 + "\n\n").getBytes(StandardCharsets.UTF_8));
    }

    public static boolean coreRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("Native_CAPS".equals(t.getName()) && t.isAlive())
                return true;
        }
        return false;
    }

    /** The first intent recorded for the given activity, or null. */
    public Intent started(Class<?> activity) {
        return started.stream().filter(i -> i.getComponent() != null
                && activity.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null);
    }

    /** The newest open window, or null. */
    public IOActivity screen() {
        pump();
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** A finger pressed and released on the view, as on the terminal's screen. */
    public static void press(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    public long screensOpened() {
        return started.stream().filter(i -> i.getComponent() != null
                && IOActivity.class.getName().equals(i.getComponent().getClassName())).count();
    }

    /** The host destroys the service (after stopSelf, say). */
    public void destroy() {
        if (controller != null)
            controller.destroy();
        controller = null;
    }

    /** Stops the core (CAPS.Clear writes droid.stop) and the service; the next test starts clean. */
    @Override
    public void close() {
        if (controller != null && controller.get().getCAPS() != null)
            controller.get().getCAPS().Clear();
        await(() -> !coreRunning(), 60000);
        destroy();
        for (ActivityController<IOActivity> screen : screens)
            screen.pause().stop().destroy();
        screens.clear();
        clientThread.quit();
        pump();
        deleteTree(terminal);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void deleteTree(File f) {
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list)
                deleteTree(c);
        }
        if (f.exists() && !f.delete())
            throw new IllegalStateException("cannot delete " + f);
    }
}
