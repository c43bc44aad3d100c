/*
 * Opens the multi-host bank editor the way CAPS.updateConfiguration does and checks how its list,
 * menu and dialogs read and write conf.mh. open writes conf.mh with two banks, BANK_1 working and
 * BANK_2 stopped, and mhwebconf pointing at a local BinServer, creates CAPSService, takes the
 * activity intent the update started and sets the editor up from it. close tears all of them down
 * and deletes both files, because the work dir is a fixed path shared by every test. Menu actions
 * that ask for confirmation are answered through the latest AlertDialog, and the main looper is
 * idled so the list and the files reflect each step.
 */
package ru.valvaza.capskernel.multihost.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import ru.valvaza.capskernel.R;
import ru.valvaza.capskernel.multihost.CONSTANTS.NETWORK_KEY_VARIABLE;
import ru.valvaza.capsservice.CAPSService;
import standin.binserver.BinServer;

/** The bank editor, opened as the core's MHConfigure_Start opens it (CAPS.updateConfiguration). */
@RunWith(RobolectricTestRunner.class)
public class MultiHostSettingActivityTest {
    // the terminal's work dir, which the service and the editor name
    private final File workDir = new File("/data/data/ru.valvaza.capsservice/files");
    /**
     * Holds BANK_n names with STATE_n states, plus default_bank.
     */
    private final File confMh = new File(workDir, "conf.mh");
    /**
     * Tells the editor where the BIN server is and which protocol it speaks.
     */
    private final File webConf = new File(workDir, "mhwebconf");
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CAPSService> service;
    private ActivityController<MultiHostSettingActivity> controller;
    private MultiHostSettingActivity activity;
    private BinServer binServer;

    @Before
    public void open() throws Exception {
        // The fixed work dir may not exist yet, so it is created if needed.
        assertTrue(workDir.isDirectory() || workDir.mkdirs());
        store(confMh, "BANK_1", "NORTHBANK", "STATE_1", "WORK", "BANK_2", "SOUTHBANK", "STATE_2", "STOP",
                "default_bank", "NORTHBANK");
        Properties settings = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/binserver/binserver.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        // Port 0 lets the system choose a free port; getUrl then gives the address actually bound.
        settings.setProperty("port", "0");
        binServer = new BinServer(settings);
        // mhwebconf as MultiHostSystemManager.setBINServer writes it for protocol 1
        store(webConf, NETWORK_KEY_VARIABLE.URL.name(), binServer.getUrl(), NETWORK_KEY_VARIABLE.PROTOCOL_VER.name(), "1");

        service = Robolectric.buildService(CAPSService.class).create();
        service.get().getCAPS().updateConfiguration();
        // The intent must resolve to the editor, so the activity built below is the one the
        // service asked for.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiHostSettingActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        controller = Robolectric.buildActivity(MultiHostSettingActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        service.destroy();
        binServer.stop();
        confMh.delete();
        webConf.delete();
    }

    private static void store(File file, String... keyValues) throws Exception {
        Properties properties = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Arguments are key/value pairs; an odd count throws on the last key.
            properties.put(keyValues[i], keyValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    private Properties confMh() throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(confMh)) {
            properties.load(in);
        }
        return properties;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position, int id) {
        // Reads a view inside a row of the bank list; rows are addressed by their position among
        // the list's child views.
        return ((ListView) activity.findViewById(R.id.listView)).getChildAt(position).findViewById(id);
    }

    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void deleteSwitchAndApplyWriteConfMh() throws Exception {
        assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getChildCount());
        // The delete checkbox of each row shows the bank name.
        assertEquals("NORTHBANK", ((TextView) row(0, R.id.checkBoxDelete)).getText().toString());
        // BANK_2 is STOP, so its switch offers "switch off" text until clicked.
        assertEquals(activity.getString(R.string.Btn_SwitchOff_Text), ((TextView) row(1, R.id.swState)).getText().toString());

        row(0, R.id.checkBoxDelete).performClick();
        row(1, R.id.swState).performClick();
        assertEquals(activity.getString(R.string.Btn_SwitchOn_Text), ((TextView) row(1, R.id.swState)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.apply);
        idle();
        answerYes();

        Properties saved = confMh();
        // BANK_1 is gone after Apply while default_bank still names it; BANK_2 is saved as WORK.
        assertFalse(saved.containsKey("BANK_1"));
        assertEquals("SOUTHBANK", saved.getProperty("BANK_2"));
        assertEquals("WORK", saved.getProperty("STATE_2"));
        assertEquals("NORTHBANK", saved.getProperty("default_bank"));
        assertEquals("Изменения успешно сохранены", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addLoadsTheBanksFromTheBinServerAndExitTellsTheService() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.add);
        ListView offered = null;
        // The bank list loads off the main thread; polls every 10 ms, up to 3000 times, until the
        // dialog's list has an adapter.
        for (int i = 0; i < 3000 && (offered == null || offered.getAdapter() == null); i++) {
            Thread.sleep(10);
            idle();
            offered = ShadowDialog.getLatestDialog().findViewById(R.id.listView_Banks);
        }
        // the server's banks less the two already in conf.mh
        assertEquals(1, offered.getAdapter().getCount());
        assertEquals("EASTBANK", offered.getAdapter().getItem(0));
        // Picking EASTBANK and pressing Add appends it, saved on Apply as BANK_3 with state WORK.
        offered.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Add).performClick();
        idle();
        assertEquals(3, ((ListView) activity.findViewById(R.id.listView)).getChildCount());

        shadowOf(activity).clickMenuItem(R.id.apply);
        idle();
        answerYes();
        assertEquals("EASTBANK", confMh().getProperty("BANK_3"));
        assertEquals("WORK", confMh().getProperty("STATE_3"));

        // Exit asks first, then starts CAPSService with mhConfigured set and finishes the editor.
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        idle();
        answerYes();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CAPSService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("capsProperty.mhConfigured", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreDeleteAndAnUnreachableServer() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.del);
        // With nothing checked, delete only shows a toast.
        assertEquals("Нет выбраных элементов", ShadowToast.getTextOfLatestToast());

        row(1, R.id.checkBoxDelete).performClick();
        shadowOf(activity).clickMenuItem(R.id.del);
        idle();
        // Delete changes only the list; restore reloads conf.mh, which still holds BANK_2 as STOP.
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getChildCount());
        shadowOf(activity).clickMenuItem(R.id.restore);
        idle();
        answerYes();
        assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getChildCount());
        assertEquals("SOUTHBANK", confMh().getProperty("BANK_2"));
        assertEquals("STOP", confMh().getProperty("STATE_2"));
        // a change after the restore is saved by Apply and undone by the next restore
        row(1, R.id.swState).performClick();
        shadowOf(activity).clickMenuItem(R.id.apply);
        idle();
        // Apply shows its confirmation dialog before writing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answerYes();
        assertEquals("WORK", confMh().getProperty("STATE_2"));
        shadowOf(activity).clickMenuItem(R.id.restore);
        idle();
        answerYes();
        assertEquals("STOP", confMh().getProperty("STATE_2"));

        // With the server stopped, the add dialog ends with the ErrorGetListBank text, polled the
        // same way.
        binServer.stop();
        shadowOf(activity).clickMenuItem(R.id.add);
        TextView info = null;
        String expected = activity.getString(R.string.ErrorGetListBank);
        for (int i = 0; i < 3000 && (info == null || !expected.contentEquals(info.getText())); i++) {
            Thread.sleep(10);
            idle();
            info = ShadowDialog.getLatestDialog().findViewById(R.id.progBar_TextLoadList);
        }
        assertEquals(expected, info.getText().toString());
    }
}
