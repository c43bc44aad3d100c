/*
 * Opens the terminal screen the way the core does: showDisplay runs on a DeviceAPI's display from
 * a second thread, and the IOActivity is started from the intent that call records. Key presses
 * and touches reach the keyboard listener installed in startDeviceApi, which records them in
 * toCore so a test can compare the exact sequence sent to the core. Calls made from the core's
 * side change the views only once the main looper runs, so most checks call idle first. Each test
 * starts with a window opened by start and must leave controller on a live activity for close.
 */
package ru.valvaza.capskernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capskernel.io.display.IOActivity;
import ru.valvaza.capskernel.io.display.interfaces.IEventDisplay;
import ru.valvaza.capsservice.ServiceHost;
import ru.valvaza.hw.listener.IKbdListener;

/** The terminal screen, opened as the core's showIOActivity opens it, on the device API of the PAX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IOActivityTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Its shadow records every activity started from the application; open and the tests take
     * their intents from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events in the order the listener got them, as "key <scanCode>" or "touch <action> <x> <y>".
     */
    private final List<String> toCore = new ArrayList<>();
    private DeviceAPI deviceAPI;
    private ActivityController<IOActivity> controller;
    private IOActivity activity;

    @Before
    public void start() throws Exception {
        startDeviceApi();
        open(new CAPSDisplay.CAPSDisplay_Property());
    }

    private void startDeviceApi() {
        // The device API works in the rule's temporary folder, so each test starts with its own
        // files.
        deviceAPI = new DeviceAPI(app, dir.getRoot());
        deviceAPI.init(null);
        // CAPS hands these on to the core (kbInsert, tsrInsert)
        deviceAPI.getKbd().setKbdListener(new IKbdListener() {
            @Override
            public void button(byte scanCode) {
                toCore.add("key " + scanCode);
            }

            @Override
            public void touchscreen(int action, int x, int y) {
                toCore.add("touch " + action + " " + x + " " + y);
            }
        });
    }

    @After
    public void close() {
        // Tears the window down in lifecycle order before the device API, and clears the model
        // property so a test that set it does not change the next one.
        controller.pause().stop().destroy();
        deviceAPI.close();
        System.clearProperty("pax.terminal.model");
    }

    /** showDisplay waits until the window is open; the host launches the recorded intent meanwhile. */
    private void open(CAPSDisplay.CAPSDisplay_Property property) throws Exception {
        // drops a reopen that a window without focus in its first 1.5 s asked for
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // showDisplay blocks until the window is open, so it runs on its own thread while this one
        // starts the activity.
        Thread core = new Thread(() -> deviceAPI.getDsp().showDisplay(property));
        core.start();
        Intent intent;
        // Polls every 10 ms for the intent showDisplay started.
        while ((intent = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(10);
        }
        // Giving the window focus keeps the focus watcher from restarting it.
        controller = Robolectric.buildActivity(IOActivity.class, intent).setup().windowFocusChanged(true);
        activity = controller.get();
        // Allows the core thread up to 3 s to see the open window and return.
        core.join(3000);
        assertFalse("waitOpen returns once the window is open", core.isAlive());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int id, float x, float y) {
        ServiceHost.press(activity.findViewById(id), x, y);
    }

    /** Keeps the frame that the display surface draws. */
    private static class SurfaceCanvas extends Canvas {
        Bitmap drawn;

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // Keeps the bitmap instead of drawing it, so the test can read the frame's pixels.
            drawn = bitmap;
        }
    }

    @Test
    public void showsTheCoresFrameAndSendsKeysAndTouchesToTheCore() {
        // A 512x512 frame, all opaque green; its centre pixel at 256,256 must come out green on
        // the surface.
        int[] frame = new int[512 * 512];
        Arrays.fill(frame, 0xFF00FF00);
        deviceAPI.getDsp().draw(frame);
        idle();
        SurfaceCanvas canvas = new SurfaceCanvas();
        activity.findViewById(R.id.main_dspl).draw(canvas);
        assertEquals(0xFF00FF00, canvas.drawn.getPixel(256, 256));

        // Each key press gives one key event; the press on the display gives two touch events at
        // one scaled point.
        press(R.id.KEY5, 10, 10);
        press(R.id.KEYENTER, 10, 10);
        // touches are scaled to the core's 512x512 grid and clamped
        press(R.id.main_dspl, 139, 800);
        // x 139 in view pixels becomes 100 on the grid; y 800 lies past its edge and is clamped to
        // 512.
        assertEquals(Arrays.asList("key 53", "key 13", "touch 1 100 512", "touch 0 100 512"), toCore);
    }

    @Test
    public void showsPinStarsLedsAndColours() {
        // Each DIGIT adds one "* " to the field, so two give "* * ", and the keypad table is
        // hidden meanwhile.
        deviceAPI.getDsp().getPinPadListener().show();
        deviceAPI.getDsp().getPinPadListener().DIGIT();
        deviceAPI.getDsp().getPinPadListener().DIGIT();
        idle();
        TextView stars = activity.findViewById(R.id.pwd_input_text);
        assertEquals("* * ", stars.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tableLayout).getVisibility());
        // CLEAR empties the stars and hide removes the field entirely (GONE, not INVISIBLE).
        deviceAPI.getDsp().getPinPadListener().CLEAR();
        deviceAPI.getDsp().getPinPadListener().hide();
        idle();
        assertEquals("", stars.getText().toString());
        assertEquals(View.GONE, stars.getVisibility());

        // the stand-in is an A920: its contactless LEDs are drawn on the screen
        deviceAPI.getLight().piccLed((byte) 0x05, (byte) 1);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ledLayout).getVisibility());
        assertEquals(R.drawable.led_red, ledOf(R.id.ledRed));
        assertEquals(R.drawable.led_grey, ledOf(R.id.ledGreen));
        assertEquals(R.drawable.led_yellow, ledOf(R.id.ledYellow));

        // The first colour becomes the keys' text colour, checked on KEY1.
        deviceAPI.getDsp().setFontColor(0xFFFFFFFF, 0xFF000080);
        idle();
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.KEY1)).getCurrentTextColor());
    }

    private int ledOf(int id) {
        // The resource id the background was created from tells which LED colour is shown.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void languageKeyAndBigButtons() {
        TextView key2 = activity.findViewById(R.id.KEY2);
        // The first language press shows the key's text label at 30 px; a second press goes back
        // to the digit.
        press(R.id.KEYL, 10, 10);
        assertEquals(app.getString(R.string.CAPS_Btn_text_key_2), key2.getText().toString());
        assertEquals(30f, key2.getTextSize(), 0.01f);
        press(R.id.KEYL, 10, 10);
        assertEquals("2", key2.getText().toString());
        // the layout's 39px, at any density
        assertEquals(39f, key2.getTextSize(), 0.01f);

        // showButton(true, 1) shows the big Break button and hides the keypad table.
        deviceAPI.getDsp().showButton(true, 1);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BTNBREAK_BIG).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tableLayout).getVisibility());
        press(R.id.BTNBREAK_BIG, 10, 10);
        // the language key only beeps; Break is the core's Cancel
        assertEquals(Arrays.asList("key 27"), toCore);
    }

    @Test
    public void hideDisplayAndTheExitKeyCloseTheWindow() throws Exception {
        // hideDisplay finishes the open window; the controller is then torn down so open can start
        // a new one.
        deviceAPI.getDsp().hideDisplay();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // Reopened with standAlone false before the exit cross is shown.
        open(new CAPSDisplay.CAPSDisplay_Property().setStandAlone(false));
        deviceAPI.getDsp().showExitCross(true);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCross).getVisibility());
        // the cross switches the keypad to the one big function key
        assertEquals(activity.findViewById(R.id.F2_bigg), ((android.view.ViewGroup) activity.findViewById(R.id.tableLayout)).getChildAt(1));
        activity.findViewById(R.id.btnCross).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // hideDisplayForce sends CLOSE while the window is open
        open(new CAPSDisplay.CAPSDisplay_Property());
        deviceAPI.getDsp().hideDisplayForce(new CAPSDisplay.CAPSDisplay_Property());
        Intent close = shadowOf(app).getNextStartedActivity();
        // started from the application's context, it needs a new task
        assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An IOActivity created from the CLOSE intent finishes at once, without being set up.
        ActivityController<IOActivity> closing = Robolectric.buildActivity(IOActivity.class, close).create();
        assertTrue(closing.get().isFinishing());
        closing.destroy();
        controller.pause().stop().destroy();

        // a window that never opens: showDisplay stops waiting and frees the display
        Thread core = new Thread(() -> deviceAPI.getDsp().showDisplay(new CAPSDisplay.CAPSDisplay_Property()));
        core.start();
        // No activity is started, so after up to 10 s the thread must have given up; interrupt
        // only ends it if it has not.
        core.join(10000);
        boolean waiting = core.isAlive();
        core.interrupt();
        // open must still succeed, and the wait's result is asserted only afterwards so close
        // still finds a live controller.
        open(new CAPSDisplay.CAPSDisplay_Property());
        assertFalse(waiting);
    }

    @Test
    public void aWindowWithoutFocusIsRestartedAndStaysOpen() throws Exception {
        // Removes the window from start; this test builds its own window without focus.
        controller.pause().stop().destroy();
        List<String> events = new ArrayList<>();
        deviceAPI.getDsp().registerEventStatus(new IEventDisplay() {
            @Override
            public void show() {
                events.add("show");
            }

            @Override
            public void hide() {
                events.add("hide");
            }
        });
        // Built without windowFocusChanged, so the window has no focus and the watcher restarts
        // it.
        ActivityController<IOActivity> old = Robolectric.buildActivity(IOActivity.class, new Intent(app, IOActivity.class)).setup();
        // the focus watcher restarts it after 1.5 s; Android starts the new window before it stops and destroys the old
        Intent restart;
        while ((restart = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(10);
        }
        controller = Robolectric.buildActivity(IOActivity.class, restart).setup().windowFocusChanged(true);
        old.pause().stop().destroy();
        // Two shows and no hide: destroying the old window after the new one opened reports
        // nothing.
        assertEquals(Arrays.asList("show", "show"), events);
        // still open, so a forced close reaches it
        deviceAPI.getDsp().hideDisplayForce(new CAPSDisplay.CAPSDisplay_Property());
        // The forced close goes out as an intent with action CLOSE.
        assertEquals("CLOSE", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void theA80HasTheCutKeyboard() throws Exception {
        // The device API and the window are rebuilt after the model property is set, so it is in
        // place when they are built.
        close();
        System.setProperty("pax.terminal.model", "A80");
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.tableLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tableLayoutSmall).getVisibility());
        press(R.id.UpSmLout, 10, 10);
        press(R.id.F2_biggSmLout, 10, 10);
        // The small layout's Up key and big function key send scan codes 28 and 20.
        assertEquals(Arrays.asList("key 28", "key 20"), toCore);
    }
}
