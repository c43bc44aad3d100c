// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal;

import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.MagDevException;

import java.io.File;
import java.util.List;

/**
 * The magnetic stripe reader. A card is swiped when the file mag.txt appears in the terminal
 * folder while the reader is open: its lines 1..3 are tracks 1..3 (an empty line for a missing
 * track). read() takes the card (deletes the file); reset() throws a pending swipe away.
 */
public class Mag {
    static final String CARD = "mag.txt";
    private boolean open;

    public void open() throws MagDevException {
        open = true;
    }

    public void close() throws MagDevException {
        open = false;
    }

    public void reset() throws MagDevException {
        File card = new File(Terminal.dir(), CARD);
        if (card.exists() && !card.delete())
            Terminal.log("Error delete:" + card);
    }

    public boolean isSwiped() throws MagDevException {
        return open && new File(Terminal.dir(), CARD).isFile();
    }

    public TrackData read() throws MagDevException {
        List<String> lines = Terminal.readLines(CARD);
        if (!open || lines == null)
            throw new MagDevException(1, "no card swiped");
        reset();
        String[] t = {"", "", ""};
        for (int i = 0; i < Math.min(3, lines.size()); i++)
            t[i] = lines.get(i);
        return new TrackData(t[0], t[1], t[2]);
    }
}
