/*
 * Plays the core's side of the file exchange with NativeCommand: createRequest writes droid.in and
 * droid.run in the work dir and waits for both to be deleted, and readNativeResult later reads
 * droid.out into the same OutData. takeRequest runs the core on a second thread that loads
 * droid.in as properties and deletes both files so createRequest can return; answer writes the
 * droid.out that the next readNativeResult reads. Between the two calls NativeCommand is busy and
 * refuses a second request. An anonymous CAPSSetting fixes mode, vendor and merchant name so
 * results do not depend on a real configuration.
 */
package ru.valvaza.capskernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valvaza.capskernel.command.InData;
import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.native_caps.NativeCommand;

/** NativeCommand's side of the droid.in / droid.run / droid.out protocol; the test plays the core. */
@RunWith(RobolectricTestRunner.class)
public class NativeCommandTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private NativeCommand command;

    @Before
    public void setUp() {
        dir = tmp.getRoot();
        // " SHOP " comes back as merchant name "SHOP", so the value is trimmed on the way.
        CAPSSetting settings = new CAPSSetting(RuntimeEnvironment.getApplication(), dir.getPath()) {
            @Override int getCAPSMode() { return NORMAL_MODE; }
            @Override int getVendorId() { return 1; }
            @Override String getConfigParam(String key) { return "MERCHANT_NAME".equals(key) ? " SHOP " : ""; }
        };
        // The bank set here is the one a SALE result reports.
        settings.setBank("BANK_1");
        command = new NativeCommand(settings, dir);
    }

    private static OutData request(String type, String... extras) {
        Bundle b = new Bundle();
        // Every request has idObj 7; extras are key/value pairs under "operationData.", and the i
        // + 1 bound drops an unpaired last element.
        b.putLong("operationData.idObj", 7);
        b.putString("operationData.type", type);
        for (int i = 0; i + 1 < extras.length; i += 2)
            b.putString("operationData." + extras[i], extras[i + 1]);
        return new OutData(new InData(b));
    }

    /** The core's part: takes droid.in and droid.run away as soon as they appear. */
    private Properties takeRequest(OutData out) throws Exception {
        Properties in = new Properties();
        Thread core = new Thread(() -> {
            // droid.in is read once droid.run exists, so it must be complete by the time droid.run
            // appears.
            File run = new File(dir, "droid.run");
            while (!run.exists())
                Thread.yield();
            try (InputStream is = new FileInputStream(new File(dir, "droid.in"))) {
                in.load(is);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Deleting both files is the answer createRequest waits for; true only if both deletes
            // succeed.
            assertTrue(new File(dir, "droid.in").delete() && run.delete());
        });
        core.start();
        assertTrue(command.createRequest(out));
        // The core thread is joined after createRequest returns, so its assertion has run before
        // the properties are used.
        core.join();
        return in;
    }

    private void answer(String droidOut) throws Exception {
        Files.write(new File(dir, "droid.out").toPath(), droidOut.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void paymentGoesOutAsDroidInAndComesBackFromDroidOut() throws Exception {
        OutData sale = request("SALE", "amount", "12345", "currency", "643");
        sale.getParentReq().setDisablePrint();
        Properties in = takeRequest(sale);
        // SALE goes out as OPTYPE 1, and setDisablePrint adds DISABLE_PRINT=1.
        assertEquals("1", in.getProperty("OPTYPE"));
        assertEquals("12345", in.getProperty("AMNT"));
        assertEquals("643", in.getProperty("CUR"));
        assertEquals("1", in.getProperty("DISABLE_PRINT"));
        assertTrue(command.isBusy());

        answer("AMNT=12345\nINAMNT=12345\nCUR=643\nRRN=635117000001\nAUTH=123456\nPAN=411111******1111\n"
                + "RECNUM=3\nRC=00\nSTATUS=APPROVED\nBIN=411111\nBANK=OTHER\nCARDTYPE=VISA\n");
        Files.write(new File(dir, "lastreceipt.u").toPath(), "SALE 123.45\n".getBytes(StandardCharsets.UTF_8));
        // The first argument matches the OPTYPE that was sent (1 for SALE); the second is the
        // core's error code, 0 for success.
        OutData r = command.readNativeResult(1, 0);

        // The result fills in the OutData given to createRequest, not a new object, and clears the
        // busy state.
        assertSame(sale, r);
        assertFalse(command.isBusy());
        assertEquals(0, r.getErrCode());
        assertEquals("635117000001", r.getRRN());
        assertEquals("411111******1111", r.getMaskedPan());
        assertEquals("3", r.getReceiptNumber());
        assertEquals("BANK_1", r.getBank());
        assertEquals("SHOP", r.getMerchantName());
        assertEquals("411111", r.getParentReq().getBIN());
        assertEquals("SALE", r.getPacket().getString("operationResult.transactionOperType"));
        // The slip comes from lastreceipt.u, and droid.out is deleted once read.
        assertFalse(r.getReceiptB64().isEmpty());
        assertFalse(new File(dir, "droid.out").exists());
    }

    @Test
    public void keysReadDependOnTheCommand() throws Exception {
        takeRequest(request("SHIFT_CLOSE"));
        answer("AMNT=10500\nINAMNT=1\nREPNUM=4\n");
        // For SHIFT_CLOSE, AMNT goes to the request's amount and REPNUM to the report number.
        OutData close = command.readNativeResult(8, 0);
        assertEquals("10500", close.getParentReq().getAmount());
        assertEquals("4", close.getReportNumber());

        OutData viewDb = request("VIEWDB");
        // The work banks are set on the request before it goes out; the result's bank comes from
        // droid.out's BANK.
        viewDb.getParentReq().setWorkBanks("BANK_1,BANK_2");
        takeRequest(viewDb);
        answer("BANK=BANK_2\n");
        assertEquals("BANK_2", command.readNativeResult(14, 0).getBank());

        // GET_DB goes to the core as GET_TOTALS, which leaves no droid.out: a stray one is dropped
        assertEquals("17", takeRequest(request("GET_DB")).getProperty("OPTYPE"));
        answer("AMNT=1\n");
        // The amount in the stray droid.out is not taken.
        assertEquals("", command.readNativeResult(17, 0).getAmount());
        assertFalse(new File(dir, "droid.out").exists());
    }

    @Test
    public void refusalsAndCoreErrors() throws Exception {
        // no request pending: the answer is dropped with its droid.out
        answer("AMNT=1\n");
        // With nothing pending there is no OutData to fill, so the result is null.
        assertNull(command.readNativeResult(1, 0));
        assertFalse(new File(dir, "droid.out").exists());

        takeRequest(request("SALE", "amount", "100"));
        OutData second = request("REFUND", "amount", "100");
        // The first SALE is still pending, so a second request is refused with -101.
        assertFalse(command.createRequest(second));
        assertEquals(-101, second.getErrCode());

        // the core's own error passes through and droid.out is not read
        answer("AMNT=100\n");
        // -1005 is kept and the amount stays empty although droid.out carries AMNT=100.
        OutData failed = command.readNativeResult(1, -1005);
        assertEquals(-1005, failed.getErrCode());
        assertEquals("", failed.getAmount());

        takeRequest(request("SALE", "amount", "100"));
        // 99 matches no command, which gives -105 and still ends the busy state.
        assertEquals(-105, command.readNativeResult(99, 0).getErrCode());
        assertFalse(command.isBusy());
    }

    @Test
    public void requestThatTheCoreDoesNotTakeTimesOutWith107() throws Exception {
        OutData sale = request("SALE", "amount", "100");
        // Starts true, so false can only come from createRequest.
        AtomicBoolean taken = new AtomicBoolean(true);
        Thread waiting = new Thread(() -> taken.set(command.createRequest(sale)));
        waiting.start();
        // Waits until the request is written; nothing here deletes the files, so the core never
        // takes it.
        while (!new File(dir, "droid.run").exists())
            Thread.yield();
        // the clock moves only when told: past the 15 s, once the wait has read its start
        for (int i = 0; i < 50 && waiting.isAlive(); i++) {
            // Each step moves the clock 16 s, past the 15 s limit; up to 50 steps with a 100 ms
            // join each.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
            waiting.join(100);
        }

        assertFalse(taken.get());
        assertEquals(-107, sale.getErrCode());
        // On timeout both request files are removed and NativeCommand is free again.
        assertFalse(new File(dir, "droid.in").exists() || new File(dir, "droid.run").exists());
        assertFalse(command.isBusy());
    }
}
