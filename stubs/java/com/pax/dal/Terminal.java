// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import android.util.Log;

import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPiccType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A terminal with no operator: no card, key or PIN comes unless a file in the terminal folder
 * gives it. Settings are Java system properties "pax.terminal.*" (see {@link #setting}); the
 * folder ({@link #dir}) also gets every printed receipt as a PNG. The terminal keeps its last
 * log lines in memory for a log request (Sys.getAppLogs).
 */
public class Terminal implements IDAL {
    static final String TAG = "PaxTerminal";
    private static final int LOG_LINES = 10000;
    private static final ArrayDeque<String> LOG = new ArrayDeque<>();

    private final Sys sys = new Sys();
    private final Ped ped = new Ped();
    private final Printer printer = new Printer();
    private final Icc icc = new Icc();
    private final Picc picc = new Picc();
    private final Mag mag = new Mag();
    private final KeyBoard keyBoard = new KeyBoard();

    /** A setting: the system property "pax.terminal." + name, or def. */
    public static String setting(String name, String def) {
        return System.getProperty("pax.terminal." + name, def);
    }

    /** The terminal folder (pax.terminal.dir, default: the temporary folder's pax-terminal). */
    public static File dir() {
        File dir = new File(setting("dir", new File(System.getProperty("java.io.tmpdir"), "pax-terminal").getPath()));
        if (!dir.isDirectory() && !dir.mkdirs())
            log("Error create:" + dir);
        return dir;
    }

    static void log(String msg) {
        Log.i(TAG, msg);
        synchronized (LOG) {
            if (LOG.size() >= LOG_LINES)
                LOG.removeFirst();
            LOG.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg);
        }
    }

    /** The lines logged (the last LOG_LINES), each with its time. */
    static List<String> logLines() {
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    /** Lines of a file in the terminal folder without '#' comments, or null when it is absent. */
    static List<String> readLines(String name) {
        File f = new File(dir(), name);
        if (!f.isFile())
            return null;
        try {
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                if (!line.trim().startsWith("#"))
                    lines.add(line.trim());
            return lines;
        } catch (IOException e) {
            log("Error read " + f + ":" + e.getMessage());
            return null;
        }
    }

    /** The first line of a chip or contactless card file: its ATR or serial number. */
    static byte[] cardId(List<String> card) {
        return card.isEmpty() ? new byte[0] : hex(card.get(0));
    }

    /** The answer that a card file gives to a command ("COMMAND ANSWER" lines in hex), or null. */
    static byte[] answer(List<String> card, byte[] command) {
        String cmd = hex(command);
        for (String line : card.subList(Math.min(1, card.size()), card.size())) {
            String[] pair = line.split("\\s+");
            if (pair.length == 2 && pair[0].equalsIgnoreCase(cmd))
                return hex(pair[1]);
        }
        log("No answer to " + cmd);
        return null;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    @Override
    public Sys getSys() {
        return sys;
    }

    /** Modules listed in pax.terminal.modules (default "1,2,3,10") are there. */
    @Override
    public IDeviceInfo getDeviceInfo() {
        List<String> modules = Arrays.asList(setting("modules", "1,2,3,10").split("\\s*,\\s*"));
        return module -> modules.contains(String.valueOf(module)) ? IDeviceInfo.ESupported.YES : IDeviceInfo.ESupported.NO;
    }

    @Override
    public Ped getPed(EPedType type) {
        return ped;
    }

    @Override
    public Puk getPuk() {
        return new Puk();
    }

    @Override
    public PhoneManager getPhoneManager() {
        return new PhoneManager();
    }

    @Override
    public Printer getPrinter() {
        return printer;
    }

    @Override
    public CommManager getCommManager() {
        return new CommManager();
    }

    @Override
    public Icc getIcc() {
        return icc;
    }

    @Override
    public Picc getPicc(EPiccType type) {
        return picc;
    }

    @Override
    public Mag getMag() {
        return mag;
    }

    @Override
    public KeyBoard getKeyBoard() {
        return keyBoard;
    }
}
