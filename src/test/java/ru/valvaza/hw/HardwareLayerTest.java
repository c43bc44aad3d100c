/*
 * Tests the hardware callbacks that the native core invokes on CAPSJni by calling its private
 * static methods through reflection, after a DeviceAPI has been built and handed to CAPSJni. Each
 * test first calls start with a terminal model, which gives it a fresh terminal folder named
 * through system properties. Tests drop card, PIN and chip data into that folder as text files,
 * and read printed images and installed files back from it. A proxy on the display's activity
 * callback records what reaches the screen, and small 3DES and image helpers check PIN blocks, key
 * check values and printed receipts.
 */
package ru.valvaza.hw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.valvaza.capskernel.DeviceAPI;
import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capskernel.io.display.interfaces.IOActivityCB;
import ru.valvaza.capskernel.native_caps.CAPSJni;
import ru.valvaza.capsservice.ServiceHost;
import ru.valvaza.device.ISdkState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The hardware services that the native core calls back (CAPSJni's private static methods),
 * through DeviceAPI wired as CAPS.initDeviceApi does it, down to the PAX stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareLayerTest {
    /**
     * Supplies both the terminal folder and the DeviceAPI work folder; it is deleted after each
     * test, so no files carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Folder shared with the terminal layer through pax.terminal.dir: card files go in, printed
     * and installed files come out.
     */
    private File terminal;
    private DeviceAPI api;

    /**
     * Rebuilds the whole device layer for one model. A test may call it again to switch models, so
     * the previous API is closed first. The properties are set before the DeviceAPI is
     * constructed, and init runs before CAPSJni receives the API.
     */
    private void start(String model) throws Exception {
        if (api != null)
            api.close();
        terminal = tmp.newFolder();
        System.setProperty("pax.terminal.dir", terminal.getPath());
        System.setProperty("pax.terminal.model", model);
        api = new DeviceAPI(RuntimeEnvironment.getApplication(), tmp.newFolder());
        Method init = DeviceAPI.class.getDeclaredMethod("init", ISdkState.class);
        init.setAccessible(true);
        // init is private, so it is reached by reflection, here with a null ISdkState.
        init.invoke(api, (ISdkState) null);
        // The callbacks that core invokes are static and are called with no receiver, so this
        // instance only serves to register the API for them.
        new CAPSJni().setDeviceAPI(api);
    }

    /**
     * Runs after every test, even a failing one. pax.terminal.modules and pax.terminal.sn are set
     * by one test only, but they are cleared here each time so that a later start cannot see them.
     */
    @After
    public void close() {
        if (api != null)
            api.close();
        new CAPSJni().close();
        System.clearProperty("pax.terminal.dir");
        System.clearProperty("pax.terminal.model");
        System.clearProperty("pax.terminal.modules");
        System.clearProperty("pax.terminal.sn");
    }

    /** Calls a callback of CAPSJni as the native core does. */
    private static Object core(String callback, Object... args) throws Exception {
        // Takes the first declared method with that name whatever its parameters, so overloads are
        // not told apart. Reflection unboxes the arguments, so a byte parameter needs a Byte such
        // as (byte) 1, not an Integer.
        for (Method m : CAPSJni.class.getDeclaredMethods())
            if (m.getName().equals(callback)) {
                m.setAccessible(true);
                // The receiver is null because the callbacks are static.
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(callback);
    }

    /**
     * Writes the text as UTF-8 into the terminal folder, replacing any earlier file of that name.
     */
    private void card(String file, String text) throws Exception {
        Files.write(new File(terminal, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The calls that reach the terminal screen from now on. */
    private List<String> screen() throws Exception {
        List<String> calls = new ArrayList<>();
        // Each call on the proxy is logged as its name plus Arrays.toString of its arguments, for
        // example setVLed[2, 1]. Methods returning int get 0 and all others get null.
        IOActivityCB cb = (IOActivityCB) Proxy.newProxyInstance(IOActivityCB.class.getClassLoader(),
                new Class[]{IOActivityCB.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return m.getReturnType() == int.class ? 0 : null;
                });
        // setIOActivityCB is private on CAPSDisplay, so the proxy is installed by reflection on
        // the API's display.
        Method set = CAPSDisplay.class.getDeclaredMethod("setIOActivityCB", IOActivityCB.class);
        set.setAccessible(true);
        set.invoke(api.getDsp(), cb);
        // Drops anything logged while the callback was installed; the returned list stays live and
        // then holds only later calls.
        calls.clear();
        return calls;
    }

    /**
     * Two hex digits make one byte: "0A1B" gives {10, 27}. Halving the length drops an odd
     * trailing digit.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** 3DES ECB with a double-length key. */
    private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        // NoPadding requires the data length to be a multiple of 8 bytes.
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        // Builds the K1|K2|K1 form of a double-length key: copyOf pads the 16 bytes to 24 with
        // zeros, then the first 8 bytes are copied over bytes 16 to 23.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    private static Bitmap png(File file) throws Exception {
        // The stream is closed even if decoding throws.
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Runs of rows with ink, parted by white rows. */
    private static int inkBands(Bitmap b) {
        int bands = 0;
        boolean inBand = false;
        for (int y = 0; y < b.getHeight(); y++) {
            boolean ink = false;
            for (int x = 0; x < b.getWidth() && !ink; x++)
                ink = (b.getPixel(x, y) & 0xff) < 128;
            if (ink && !inBand)
                bands++;
            inBand = ink;
        }
        return bands;
    }

    @Test
    public void receiptIsPrintedAsAnImageOfItsLines() throws Exception {
        start("A920");
        // Copies the printer's parameter files before any print callback runs.
        api.getPrint().copyParamFiles();
        core("PrnInit");
        assertEquals(0, core("PrnText", 0, "SALE        12.34"));
        assertEquals(0, core("PrnText", 0, ""));
        assertEquals(0, core("PrnTextLogo", "logo.bmp", 0));
        assertEquals(0, core("PrnText", 1, "THANK YOU"));
        assertEquals(0, core("PrnStart"));

        // PrnStart renders the buffered lines into one PNG in the terminal folder. The empty line
        // adds no ink, so the first line, the logo and the last line make three bands.
        File[] printed = terminal.listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, printed.length);
        Bitmap receipt = png(printed[0]);
        assertEquals(384, receipt.getWidth());
        assertEquals(3, inkBands(receipt));

        // the core's own image of the receipt
        int[] dump = new int[384 * 10];
        Arrays.fill(dump, 0xFF000000);
        // The (Object) cast keeps varargs from spreading the int array. 3840 opaque black pixels
        // make a 384 by 10 image, so the saved last receipt is 10 pixels high.
        core("PrnBmpDump", (Object) dump);
        assertEquals(10, png(new File(api.getSys().getWorkDir(), "lastreceipt.png")).getHeight());
    }

    @Test
    public void saveModeKeepsTheReceiptWithItsOverlayInsteadOfPrinting() throws Exception {
        start("A920");
        api.getPrint().copyParamFiles();
        // In mode 1, PrnModeEnd saves receipt.png into both the public Pictures and Documents
        // folders, and no PNG reaches the terminal folder.
        core("PrnModeStart", 1);
        assertEquals(0, core("PrnText", 0, "COPY"));
        assertEquals(0, core("PrnTextLogo", "logo.bmp", 1));
        core("PrnModeEnd");

        assertEquals(0, terminal.listFiles((d, n) -> n.endsWith(".png")).length);
        for (String dir : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOCUMENTS}) {
            Bitmap saved = png(new File(Environment.getExternalStoragePublicDirectory(dir), "receipt.png"));
            // the logo laid at the page's bottom lengthens the page
            assertEquals(2, inkBands(saved));
        }
    }

    @Test
    public void swipedCardTracksComeBack() throws Exception {
        start("A920");
        core("MagOpen");
        // 255 means nothing has been swiped yet; once mag.txt exists, the same call returns 0.
        // Each line of the file is one track, so a two-line file leaves track 3 empty.
        assertEquals(255, core("MagSwiped"));
        card("mag.txt", "B4111111111111111^TEST/CARD^25121010000\n4111111111111111=25121010000\n");
        assertEquals(0, core("MagSwiped"));
        core("MagRead");
        assertEquals("B4111111111111111^TEST/CARD^25121010000", core("MagGetTrack", 1));
        assertEquals("4111111111111111=25121010000", core("MagGetTrack", 2));
        assertEquals("", core("MagGetTrack", 3));
    }

    @Test
    public void pinEntryUnderLoadedKeysReachesTheScreen() throws Exception {
        start("A920");
        // The screen log is installed before any key or PIN call, because it records only calls
        // made after it.
        List<String> screen = screen();
        byte[] tmk = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] tpk = hex("1111111111111111A5A5A5A5A5A5A5A5");
        // TMK 1 in clear, then TPK 2 under TMK 1
        assertEquals(0, core("WriteKey", (byte) 0, (byte) 1, (byte) 1, tmk));
        assertEquals(0, core("WriteKey", (byte) 1, (byte) 2, (byte) 2, des(Cipher.ENCRYPT_MODE, tmk, tpk)));
        byte[] kcv = new byte[4];
        // The KCV is the first 4 bytes of 8 zero bytes encrypted under the key, so the expected
        // value is computed the same way from the clear TPK.
        assertEquals(0, core("GetKCV", (byte) 2, (byte) 2, kcv));
        assertArrayEquals(Arrays.copyOf(des(Cipher.ENCRYPT_MODE, tpk, new byte[8]), 4), kcv);

        // The digits in pin.txt are what EnterPin takes as the keyed PIN.
        card("pin.txt", "1234");
        byte[] block = new byte[8];
        assertEquals(0, core("EnterPin", "4111111111111111", (byte) 2, block));
        // Decrypting gives the ISO 9564 format 0 block XORed with the PAN field: 0000 followed by
        // the 12 rightmost PAN digits without the check digit, here 111111111111.
        byte[] clear = des(Cipher.DECRYPT_MODE, tpk, block);
        byte[] pan = hex("0000111111111111");
        for (int i = 0; i < 8; i++)
            clear[i] ^= pan[i];
        // The clear format 0 block is the format 0, the length 4, the PIN 1234, then F padding.
        assertArrayEquals(hex("041234FFFFFFFFFF"), clear);
        // Four asterisk calls with true, one for each of the four digits, then one with false
        // before the view closes.
        assertEquals(Arrays.asList("showPinView[true]", "drawPinAsterisk[true]", "drawPinAsterisk[true]",
                "drawPinAsterisk[true]", "drawPinAsterisk[true]", "drawPinAsterisk[false]", "showPinView[false]"), screen);
    }

    @Test
    public void contactlessLedsOfTheA920AreDrawnOnTheScreen() throws Exception {
        start("A920");
        List<String> screen = screen();
        core("PiccLight", Light.LED_GREEN, (byte) 1);
        // The light call reaches the display callback as setVLed, logged with the arguments 2 and
        // 1.
        assertEquals(Arrays.asList("setVLed[2, 1]"), screen);
    }

    @Test
    public void readMifareAuthenticatesWithTheKeysBlockAndReadsTheDataBlock() throws Exception {
        // Runs the full service through ServiceHost instead of start; its terminal folder is
        // host.terminal, and closing the host ends it.
        try (ServiceHost host = new ServiceHost(null).startReady()) {
            StringBuilder data = new StringBuilder();
            // 48 bytes 00 to 2F make three 16-byte blocks, so block 1 holds bytes 10 to 1F.
            for (int i = 0; i < 48; i++)
                data.append(String.format("%02X", i));
            // the card in the field; its key has number 3
            Files.write(new File(host.terminal, "picc.txt").toPath(),
                    ("04A1B2C3\nAES 3 2B7E151628AED2A6ABF7158809CF4F3C " + data + "\n").getBytes(StandardCharsets.UTF_8));

            host.send(2100, ServiceHost.client(ServiceHost.CLIENT));
            Bundle r = host.run(readMifare("2B7E151628AED2A6ABF7158809CF4F3C"), 60000);
            assertEquals(0, r.getInt("operationResult.ErrCode"));
            assertEquals("04A1B2C3", r.getString("mifareResult.UID"));
            assertEquals("101112131415161718191A1B1C1D1E1F", r.getString("mifareResult.data"));
            // a wrong key fails the card's check of the reader
            r = host.run(readMifare("000102030405060708090A0B0C0D0E0F"), 60000);
            // With a key the card rejects, the error is -1005 and no data field is set.
            assertEquals(-1005, r.getInt("operationResult.ErrCode"));
            assertEquals(null, r.getString("mifareResult.data"));
        }
    }

    /**
     * Builds a READ_MIFARE command for the client, with the key in hex, key address 3 and block 1,
     * all as strings.
     */
    private static Bundle readMifare(String key) {
        Bundle read = ServiceHost.command(ServiceHost.CLIENT, "READ_MIFARE");
        read.putString("mifareData.Key", key);
        read.putString("mifareData.KeyAddr", "3");
        read.putString("mifareData.Block", "1");
        return read;
    }

    @Test
    public void modelDecidesScreenSizeAndConfigFlags() throws Exception {
        // Both properties are set before start, so the DeviceAPI built there sees them.
        System.setProperty("pax.terminal.modules", "1,3");
        System.setProperty("pax.terminal.sn", "SN 82-00-17");
        start("A35");
        assertEquals("1035", core("GetTermModel"));
        // Only the digits of the serial are kept: "SN 82-00-17" gives 820017.
        assertEquals("820017", core("GetTermSN"));
        assertArrayEquals(new int[]{480, 480}, DeviceAPI.getDspSettings().DspSize());
        byte[] flags = new byte[32];
        // Fills flags with ASCII characters; only the first 17 are compared.
        core("GetTermInfor", flags, 32);
        assertEquals("00000000000110001", new String(flags, 0, 17, StandardCharsets.US_ASCII));

        // Cleared so that the next model runs without the module list.
        System.clearProperty("pax.terminal.modules");
        start("A920");
        assertEquals("1920", core("GetTermModel"));
        assertArrayEquals(new int[]{712, 620}, DeviceAPI.getDspSettings().DspSize());
        core("GetTermInfor", flags, 32);
        assertEquals("0T000000110110011", new String(flags, 0, 17, StandardCharsets.US_ASCII));

        start("IM30");
        assertArrayEquals(new int[]{712, 640}, DeviceAPI.getDspSettings().DspSize());
    }

    @Test
    public void cardReaderErrorsAreMapped() throws Exception {
        start("A920");
        byte[] atr = new byte[40];
        // No card file exists yet: the chip detect gives -1, and chip init, contactless detect and
        // contactless command each give 3.
        assertEquals((byte) -1, core("IccDetect", (byte) 0));
        assertEquals(3, core("IccInit", (byte) 0, atr, 40));
        assertEquals(3, core("PiccDetect", new byte[11]));
        byte[] sw = new byte[2];
        byte[] out = new byte[16];
        assertEquals((byte) 3, core("PiccIsoCommand", (byte) 0, hex("00A40400"), new byte[0], new int[]{0, 0}, sw, out));

        // icc.txt holds the ATR on its first line, then lines of command hex and response hex
        // separated by a space.
        card("icc.txt", "3B6800000073C84013009000\n00A4040007A0000000031010 6F07840500112233449000\n");
        assertEquals((byte) 0, core("IccDetect", (byte) 0));
        // Only slot 0 holds the card; slot 2 reports none.
        assertEquals((byte) -1, core("IccDetect", (byte) 2));
        assertEquals(0, core("IccInit", (byte) 0, atr, 40));
        // The ATR has 12 bytes (24 hex digits); atr[0] carries that length and the ATR follows it.
        assertEquals(12, atr[0]);
        // a buffer shorter than the ATR gets its first bytes
        byte[] shortAtr = new byte[8];
        assertEquals(0, core("IccInit", (byte) 0, shortAtr, 8));
        // With an 8-byte buffer, the length byte becomes 7 and the next 7 bytes are the start of
        // the ATR.
        assertArrayEquals(hex("073B6800000073C8"), shortAtr);
        // Header 00A40400 plus 7 data bytes (lc 7) match the command line in icc.txt. The last two
        // response bytes, 9000, go to sw and the rest go to out.
        assertEquals((byte) 0, core("IccIsoCommand", (byte) 0, hex("00A40400"), hex("A0000000031010"), new int[]{7, 0}, sw, out));
        assertArrayEquals(hex("9000"), sw);
        assertArrayEquals(hex("6F0784050011223344"), Arrays.copyOf(out, 9));

        card("picc.txt", "04A1B2C3\n3004 000102030405060708090A0B0C0D0E0F\n");
        byte[] snr = new byte[11];
        assertEquals(0, core("PiccDetect", snr));
        // snr starts with the UID length 4, followed by the 4 UID bytes from the first line of
        // picc.txt.
        assertArrayEquals(hex("0404A1B2C3"), Arrays.copyOf(snr, 5));
        int[] lcLe = {2, 0};
        // With mode 0x40 and no header, the 2 bytes 3004 are sent as they are, and lcLe[0] is
        // overwritten with the reply length, 16.
        assertEquals((byte) 0, core("PiccIsoCommand", (byte) 0x40, null, hex("3004"), lcLe, sw, out));
        assertEquals(16, lcLe[0]);
        // A null output buffer makes the command fail with -1.
        assertEquals((byte) -1, core("PiccIsoCommand", (byte) 0, hex("00A40400"), new byte[0], new int[]{0, 0}, sw, null));
    }

    @Test
    public void terminalClockIsSetAndReadInBcd() throws Exception {
        start("A920");
        // The (Object) cast passes the array as one argument. The 7 bytes are BCD for year 2025,
        // month, day, hour, minute and second.
        core("setDateTime", (Object) hex("20250102030405"));
        byte[] now = new byte[7];
        assertEquals(7, core("getDateTime", now, 7));
        // Seconds are left out because the clock may have moved on between the two calls.
        assertArrayEquals(hex("202501020304"), Arrays.copyOf(now, 6));
    }

    @Test
    public void firmwareFileIsHandedOverWithoutWriteRightsForOthers() throws Exception {
        start("A920");
        File firmware = tmp.newFile("update.zip");
        Files.write(firmware.toPath(), new byte[]{1, 2, 3});
        // 0 is success: the file lands in the terminal's firmware folder, and the original loses
        // its others-write permission.
        assertEquals(0, api.getSys().UpdateFirmware(firmware));
        assertTrue(new File(terminal, "firmware/update.zip").isFile());
        assertFalse(Files.getPosixFilePermissions(firmware.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void soundAskedForAgainWhileLoadingPlaysOnceLoaded() throws Exception {
        start("A920");
        // Sound's pool is private, so reflection reaches it to get the shadow that records loads
        // and playbacks.
        Field field = Sound.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = Shadows.shadowOf((SoundPool) field.get(api.getSound()));
        String ring = "/sdcard/ring.wav";
        // the second request comes while the first still loads; the pool reports the load when told
        core("PlaySound", ring, 0);
        // The pauses let the asynchronous sound handling act before the next step.
        ServiceHost.sleep(200);
        core("PlaySound", ring, 0);
        ServiceHost.sleep(300);
        assertFalse(pool.wasPathPlayed(ring));
        pool.notifyPathLoaded(ring, true);
        ServiceHost.sleep(1000);
        // Both requests play once the load is reported, so two playbacks are recorded.
        assertEquals(2, pool.getPathPlaybacks(ring).size());
    }
}
