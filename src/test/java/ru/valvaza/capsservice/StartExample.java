package ru.valvaza.capsservice;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.TreeSet;

import standin.monitoring.MonitoringServer;

/**
 * The start example (left out of the normal test run): Robolectric plays Android, the host starts
 * CAPSService, binds to it as a client app, sends HELLO and one command, and prints the 2103
 * reply. Run from the project root:
 * mvn -q test -Dtest=StartExample -Dexample.command=SALE -Dexample.amount=10000 -Dexample.card=src/test/resources/example-card.txt
 * example.card is a card for the PAX stand-in's magnetic reader (lines: tracks 1, 2, 3); the
 * amount is in minor units; example.currency is optional. The core reports to the monitoring
 * server stand-in, run here with its folder target/monitoring-server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        String command = System.getProperty("example.command", "SALE");
        String card = System.getProperty("example.card", "");
        File monitoringDir = new File("target/monitoring-server");
        MonitoringServer monitoring = new MonitoringServer(0, monitoringDir);
        monitoring.start();
        try (ServiceHost host = new ServiceHost("MONITORING_URL=" + monitoring.getUrl() + "\n").startReady()) {
            System.out.println("CAPSService: " + host.notificationText());
            host.send(2100, ServiceHost.client(ServiceHost.CLIENT));
            if (!card.isEmpty())
                Files.copy(new File(card).toPath(), new File(host.terminal, "mag.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
            Bundle reply = host.run(ServiceHost.command(ServiceHost.CLIENT, command,
                    "amount", System.getProperty("example.amount", ""),
                    "currency", System.getProperty("example.currency", "")), 120000);

            System.out.println("2103 reply to " + command + ":");
            for (String key : new TreeSet<>(reply.keySet())) {
                if (!key.equals("receiptInfo.allReceipts"))
                    System.out.println("  " + key + " = " + reply.get(key));
            }
            ArrayList<Bundle> receipts = reply.getParcelableArrayList("receiptInfo.allReceipts");
            if (receipts != null) {
                for (Bundle r : receipts) {
                    System.out.println("receipt image: " + r.getString("receiptInfo.pathImage", "-"));
                    System.out.println("receipt text:  " + r.getString("receiptInfo.pathText", "-"));
                }
            }
            host.await(() -> monitoringDir.list((d, name) -> name.endsWith(".trans")).length > 0, 30000);
            System.out.println("monitoring server stand-in " + monitoring.getUrl() + " got: "
                    + String.join(", ", monitoringDir.list()));
        } finally {
            monitoring.stop();
        }
    }
}
