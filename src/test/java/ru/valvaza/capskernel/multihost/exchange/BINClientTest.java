/*
 * Runs BINClient against a local BinServer that is built before each test from
 * stubs/binserver/binserver.properties and stopped after it. Each test writes a web configuration
 * file into a fresh temporary folder and opens a client on that file's path. It then checks two
 * things: the bank list, and the bank chosen for a BIN among candidate banks. Protocol 1 runs
 * without credentials. Protocol 2 sends Basic credentials taken from the same server settings, and
 * with a wrong password both calls come back empty.
 */
package ru.valvaza.capskernel.multihost.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import ru.valvaza.capskernel.multihost.CONSTANTS.NETWORK_KEY_VARIABLE;
import standin.binserver.BinServer;

/** BINClient against the BIN server stand-in (stubs/binserver), protocols 1 and 2. */
@RunWith(RobolectricTestRunner.class)
public class BINClientTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Filled in startServer and read again by the protocol 2 tests, so the client's user and
     * password are the ones the server was built with.
     */
    private final Properties serverSettings = new Properties();
    private BinServer server;

    @Before
    public void startServer() throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/binserver/binserver.properties"), StandardCharsets.UTF_8)) {
            serverSettings.load(in);
        }
        // Overrides any port in the file, so the port that file names doesn't matter here. Clients
        // never use it; they take the address from server.getUrl().
        serverSettings.setProperty("port", "0");
        server = new BinServer(serverSettings);
    }

    @After
    public void stopServer() {
        // Runs after every test, so each test gets its own server and none is left behind for the
        // next.
        server.stop();
    }

    /** Writes mhwebconf as MultiHostSystemManager.setBINServer does and opens a client on it. */
    private BINClient client(String protocol, String user, String password) throws Exception {
        Properties webConf = new Properties();
        webConf.put(NETWORK_KEY_VARIABLE.URL.name(), server.getUrl());
        webConf.put(NETWORK_KEY_VARIABLE.PROTOCOL_VER.name(), protocol);
        webConf.put(NETWORK_KEY_VARIABLE.MERCHANT.name(), "Shop");
        webConf.put(NETWORK_KEY_VARIABLE.TAXNUM.name(), "7700000000");
        // A null user writes no authentication keys at all, which is how the protocol 1 client is
        // set up.
        if (user != null) {
            webConf.put(NETWORK_KEY_VARIABLE.AUTHENTICATION.name(), "BASIC");
            webConf.put(NETWORK_KEY_VARIABLE.USERNAME.name(), user);
            webConf.put(NETWORK_KEY_VARIABLE.PASSWORD.name(), password);
        }
        File file = new File(dir.getRoot(), "mhwebconf");
        try (OutputStream out = new FileOutputStream(file)) {
            webConf.store(out, null);
        }
        // The client reads the configuration from the path. The try block above has already closed
        // the stream, so the stored properties are complete on disk.
        return new BINClient(file.getPath());
    }

    /**
     * Builds the request Bundle (BIN, CHIP entry, amount "1000", candidate names) and lets
     * getBankName fill a fresh map, whose "bank" and "default_bank" entries the tests read.
     */
    private static HashMap<String, String> bankFor(BINClient client, String bin, String... candidates) {
        Bundle data = new Bundle();
        data.putString("bin", bin);
        data.putString("entryMode", "CHIP");
        data.putString("amount", "1000");
        // Copied into an ArrayList because putStringArrayList takes that type, not the fixed-size
        // list Arrays.asList returns.
        data.putStringArrayList("candidateList", new ArrayList<>(Arrays.asList(candidates)));
        HashMap<String, String> result = new HashMap<>();
        client.getBankName(data, result);
        return result;
    }

    @Test
    public void protocol1SignsItsRequestsAndGetsTheListAndTheBank() throws Exception {
        // The stand-in answers only requests whose Signature header matches the body
        BINClient client = client("1", null, null);

        assertEquals(Arrays.asList("NORTHBANK", "SOUTHBANK", "EASTBANK"), client.getBankList());
        HashMap<String, String> chosen = bankFor(client, "455555", "NORTHBANK", "SOUTHBANK");
        assertEquals("SOUTHBANK", chosen.get("bank"));
        // The default is reported as NORTHBANK even though SOUTHBANK was chosen, so the default is
        // kept apart from the choice.
        assertEquals("NORTHBANK", chosen.get("default_bank"));
        // A BIN in no range of the candidates: no bank, the default named
        chosen = bankFor(client, "600100", "NORTHBANK", "SOUTHBANK");
        // No match gives an empty string under "bank", not a missing key.
        assertEquals("", chosen.get("bank"));
        assertEquals("NORTHBANK", chosen.get("default_bank"));
    }

    @Test
    public void protocol2SendsBasicCredentialsAndGetsTheListAndTheBank() throws Exception {
        BINClient client = client("2", serverSettings.getProperty("user"), serverSettings.getProperty("password"));

        assertEquals(Arrays.asList("NORTHBANK", "SOUTHBANK", "EASTBANK"), client.getBankList());
        // The BIN 600100 matched no candidate in the protocol 1 test, where EASTBANK was not
        // offered. Here EASTBANK is a candidate and is chosen.
        assertEquals("EASTBANK", bankFor(client, "600100", "NORTHBANK", "EASTBANK").get("bank"));
    }

    @Test
    public void protocol2WithWrongCredentialsGetsNoBanks() throws Exception {
        BINClient client = client("2", serverSettings.getProperty("user"), "wrong");

        assertTrue(client.getBankList().isEmpty());
        // With rejected credentials the result map stays empty: neither "bank" nor "default_bank"
        // is put.
        assertTrue(bankFor(client, "600100", "EASTBANK").isEmpty());
    }
}
