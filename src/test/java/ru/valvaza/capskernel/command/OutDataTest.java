/*
 * Builds an OutData from a SALE request and checks the bundle getPacket returns: the request's
 * operationData keys copied over, the results under operationResult keys, the receipt list from
 * the request extended by setReceiptsInfo, and the slip as base64 with one print-mode byte in
 * front.
 */
package ru.valvaza.capskernel.command;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The 2103 bundle that OutData builds from the request and the result. */
@RunWith(RobolectricTestRunner.class)
public class OutDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resultBundleCarriesTheRequestTheResultAndTheReceipts() throws Exception {
        Bundle req = new Bundle();
        req.putLong("operationData.idObj", 7);
        req.putString("operationData.type", "SALE");
        req.putString("operationData.amount", "100");
        // oldstyle 2 in the request comes back as operationResult.OldStyle 2.
        req.putInt("operationData.oldstyle", 2);
        ArrayList<Bundle> earlier = new ArrayList<>();
        earlier.add(new Bundle());
        // One earlier receipt, so after setReceiptsInfo the list holds two and the new one is
        // last.
        InData in = new InData(req).updateReceiptsContainer(earlier);
        OutData out = new OutData(in);

        out.setErrCode(0);
        out.setAmount("12345");
        // An empty amount does not replace the earlier one: AMNT stays "12345".
        out.setAmount("");
        File slip = tmp.newFile("lastreceipt.u");
        Files.write(slip.toPath(), "AMOUNT 123.45".getBytes(StandardCharsets.UTF_8));
        out.setReceiptB64(slip);
        Bundle paths = new Bundle();
        paths.putString("receiptInfo.pathText", "/sdcard/receipt_.txt");
        out.setReceiptsInfo(paths);

        Bundle packet = out.getPacket();
        assertEquals(7, packet.getLong("operationData.idObj"));
        assertEquals("100", packet.getString("operationData.amount"));
        assertEquals("SALE", packet.getString("operationResult.OperType"));
        assertEquals("12345", packet.getString("operationResult.AMNT"));
        assertEquals(0, packet.getInt("operationResult.ErrCode"));
        assertEquals(2, packet.getInt("operationResult.OldStyle"));
        ArrayList<Bundle> receipts = out.getReceiptsInfo();
        assertEquals(2, receipts.size());
        assertEquals("/sdcard/receipt_.txt", receipts.get(1).getString("receiptInfo.pathText"));
        // one print-mode byte (default 0x11, 0x20 for a .u text) before the slip's bytes
        byte[] b = Base64.decode(packet.getString("operationResult.slip64"), Base64.DEFAULT);
        // For a .u file the mode byte is 0x11 plus 0x20, which is 0x31.
        assertEquals(0x31, b[0]);
        assertEquals("AMOUNT 123.45", new String(b, 1, b.length - 1, StandardCharsets.UTF_8));
        // a long slip (an X report, say) is kept whole
        byte[] report = new byte[10000];
        Arrays.fill(report, (byte) 'R');
        Files.write(slip.toPath(), report);
        out.setReceiptB64(slip);
        // 10000 slip bytes plus the mode byte decode to 10001.
        assertEquals(10001, Base64.decode(out.getReceiptB64(), Base64.DEFAULT).length);
    }
}
