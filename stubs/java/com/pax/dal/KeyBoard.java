// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.EKeyCode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The hardware keypad. Keys are typed into the file keys.txt in the terminal folder, one a line:
 * a name of {@link EKeyCode} without "KEY_" (0..9, ALPH, CANCEL, ENTER, CLEAR, FUNC). getKey()
 * takes the first line (each key is taken once; the file goes with its last key); clear() throws
 * the keys not yet taken away.
 */
public class KeyBoard {
    static final String KEYS = "keys.txt";

    /** The keys typed and not yet taken. */
    private static List<String> keys() {
        List<String> keys = Terminal.readLines(KEYS);
        if (keys == null)
            return new ArrayList<>();
        keys.removeIf(String::isEmpty);
        return keys;
    }

    public synchronized boolean isHit() {
        return !keys().isEmpty();
    }

    public synchronized EKeyCode getKey() {
        List<String> keys = keys();
        if (keys.isEmpty())
            return EKeyCode.NO_KEY;
        File file = new File(Terminal.dir(), KEYS);
        try {
            if (keys.size() == 1)
                Files.delete(file.toPath());
            else
                Files.write(file.toPath(), keys.subList(1, keys.size()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Terminal.log("Error write " + file + ":" + e.getMessage());
        }
        try {
            EKeyCode key = EKeyCode.valueOf("KEY_" + keys.get(0).toUpperCase());
            Terminal.log("Key " + key);
            return key;
        } catch (IllegalArgumentException e) {
            Terminal.log("Unknown key:" + keys.get(0));
            return EKeyCode.NO_KEY;
        }
    }

    public synchronized void clear() {
        File file = new File(Terminal.dir(), KEYS);
        if (file.exists() && !file.delete())
            Terminal.log("Error delete:" + file);
        Terminal.log("Keypad cleared");
    }
}
