/*
 * Checks capsutils helpers under Robolectric. The helpers covered are BCD packing and unpacking,
 * base URLs, AES-CMAC over message prefixes of growing length, ThreadGroupEx's run state by thread
 * name, and zipping with renamed entries and deletion of marked files. The hex helper built on the
 * BCD converter also decodes the AES key, message and expected tags.
 */
package ru.valvaza.capsutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import ru.valvaza.capsutils.filesystem.Compress;
import ru.valvaza.capsutils.filesystem.FileInfo;
import ru.valvaza.capsutils.security.AES_CMAC;
import ru.valvaza.capsutils.thread_manager.ThreadGroupEx;

@RunWith(RobolectricTestRunner.class)
public class CapsUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * strToBcd packs two hex digits per byte, so it also serves as a hex decoder for the key and
     * the vectors.
     */
    private static byte[] hex(String s) {
        return Converter.strToBcd(s, Converter.EPaddingPosition.PADDING_RIGHT);
    }

    @Test
    public void bcdPacksTwoDigitsPerByteAndPadsOddLengthRight() {
        assertArrayEquals(new byte[]{0x20, 0x23, 0x12, 0x31}, hex("20231231"));
        // "111" has an odd length, so it is padded on the right: 0x11, then 0x10.
        assertArrayEquals(new byte[]{0x11, 0x10}, hex("111"));
        // Fourteen digits pack into seven bytes and unpack back to the same string.
        assertEquals("20231231235959", Converter.bcdToStr(hex("20231231235959")));
    }

    @Test
    public void baseUrlKeepsSchemeHostAndPort() throws Exception {
        // The path is dropped; scheme, host, port and a trailing slash remain.
        assertEquals("http://localhost:8080/", Converter.getBaseUrl("http://localhost:8080/api/v1/p03"));
    }

    @Test
    public void aesCmacMatchesRfc4493() {
        byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c");
        byte[] msg = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411");
        String[][] vectors = {{"0", "bb1d6929e95937287fa37d129b756746"},
                {"16", "070a16b46b4d4144f79bdd9dd04a287c"},
                {"40", "dfa66747de9ae63030ca32611497c827"}};
        // Each vector gets a fresh AES_CMAC and hashes the first n bytes of the message. 40 bytes
        // is the whole message, which is 80 hex digits.
        for (String[] v : vectors) {
            AES_CMAC cmac = new AES_CMAC();
            cmac.doInit(key);
            cmac.doUpdate(msg, 0, Integer.parseInt(v[0]));
            // v[0] is passed as the assertion message, so a failure names the message length.
            assertArrayEquals(v[0], hex(v[1]), cmac.doFinal());
        }
    }

    @Test
    public void threadGroupReportsANamedThreadOnlyWhileItRuns() throws Exception {
        ThreadGroupEx group = new ThreadGroupEx("test");
        CountDownLatch release = new CountDownLatch(1);
        // The thread blocks on the latch, so it is still running while the first isRun checks are
        // made.
        Thread t = group.startNewThread(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        }, "Reboot", false);
        assertTrue(group.isRun("Reboot"));
        assertFalse(group.isRun("CAPS"));
        release.countDown();
        // Joining before the last check means the thread has surely ended, so the check can't race
        // it.
        t.join();
        assertFalse(group.isRun("Reboot"));
    }

    @Test
    public void zipStoresFilesUnderTheirNewNamesAndDeletesMarkedOnes() throws Exception {
        File trace = tmp.newFile("trace.log.mer");
        File log = tmp.newFile("logcat.txt");
        Files.write(trace.toPath(), "trace".getBytes());
        Files.write(log.toPath(), "log".getBytes());
        File zip = new File(tmp.getRoot(), "monlog.zip");

        // The list holds three files: one renamed and marked for deletion, one plain, and one that
        // doesn't exist. zip still returns true.
        assertTrue(new Compress().zip(Arrays.asList(new FileInfo(trace).setDelete(true).setRename("BANK_trace.log"),
                new FileInfo(log), new FileInfo(new File(tmp.getRoot(), "absent"))), zip));

        try (ZipFile z = new ZipFile(zip)) {
            // The missing file yields no entry, so there are two. Their sizes are 5 bytes for
            // "trace" and 3 bytes for "log".
            assertEquals(2, z.size());
            assertEquals(5, z.getEntry("BANK_trace.log").getSize());
            assertEquals(3, z.getEntry("logcat.txt").getSize());
        }
        // Only the file marked for deletion is removed after zipping; the plain one stays.
        assertFalse(trace.exists());
        assertTrue(log.exists());
    }
}
