// Stand-in of the PAX SDK (a device that is not here): only what ru.valvaza.pax and ru.valvaza.hw call.
package com.pax.dal.entity;

/**
 * Tracks of a swiped card. The result code has bit 0x01/0x02/0x04 for each track read (1, 2, 3)
 * and 0x08/0x10/0x20 for each track missing, so a card with no tracks gives 0x38.
 */
public class TrackData {
    private final String[] tracks;

    public TrackData(String track1, String track2, String track3) {
        tracks = new String[]{track1, track2, track3};
    }

    public String getTrack1() {
        return tracks[0];
    }

    public String getTrack2() {
        return tracks[1];
    }

    public String getTrack3() {
        return tracks[2];
    }

    public int getResultCode() {
        int rc = 0;
        for (int i = 0; i < 3; i++)
            rc |= tracks[i].isEmpty() ? 0x08 << i : 0x01 << i;
        return rc;
    }
}
