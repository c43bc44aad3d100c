/*
 * Stand-in of the BIN routing server that BINClient (ru.valvaza.capskernel.multihost.exchange)
 * talks to. A small working replacement: it serves the bank list and picks a bank for a card's BIN
 * from a plain data file of BIN ranges per bank (stubs/binserver/banks.txt).
 * Protocol 1: POST JSON {"action":"LIST"|"BANK",...} with a Signature header (SHA-512 of the body,
 * hex) -> {"time","rc","text","list"} or {"time","rc","text","bank","default_bank","fee"}.
 * Protocol 2: GET ?merchant=&taxNumber= -> JSON array of bank names; POST FindBankRequest -> the
 * bank name as a JSON string; both need HTTP Basic credentials when the settings give a user.
 * Settings (stubs/binserver/binserver.properties): port (0 = a free port), data, user, password.
 * Run: java -cp target/classes:GSON_JAR standin.binserver.BinServer [settings file]
 */
package standin.binserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BinServer {
    /** The fields of BINClient's requests (BINRequest, ListBankRequest, FindBankRequest). */
    private static class Request {
        String action;
        Long time;
        String bin;
        List<String> banks;
    }

    private final Gson gson = new Gson();
    private final List<String> bankNames = new ArrayList<>();
    private final List<String[]> ranges = new ArrayList<>(); // {bank, low, high}
    private String defaultBank = "";
    private final String credentials;
    private final HttpServer server;

    public BinServer(Properties settings) throws IOException {
        for (String line : Files.readAllLines(Paths.get(settings.getProperty("data", "stubs/binserver/banks.txt")), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("default")) {
                defaultBank = words[1];
                continue;
            }
            bankNames.add(words[0]);
            for (int i = 1; i < words.length; i++) {
                String[] lowHigh = words[i].split("-");
                ranges.add(new String[]{words[0], lowHigh[0], lowHigh[lowHigh.length - 1]});
            }
        }
        String user = settings.getProperty("user", "");
        credentials = user.isEmpty() ? null : "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + settings.getProperty("password", "")).getBytes(StandardCharsets.UTF_8));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty("port", "0").trim())), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to give the terminal (MHSetBinUrl, mhwebconf URL). */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/bin";
    }

    public void stop() {
        server.stop(0);
    }

    /** The first range holding the BIN whose bank is one of the candidates (any when none given). */
    private String chooseBank(String bin, List<String> candidates) {
        for (String[] range : ranges) {
            String low = range[1];
            if (bin == null || bin.length() < low.length()) continue;
            long prefix = Long.parseLong(bin.substring(0, low.length()));
            if (prefix >= Long.parseLong(low) && prefix <= Long.parseLong(range[2])
                    && (candidates == null || candidates.isEmpty() || candidates.contains(range[0]))) {
                return range[0];
            }
        }
        return "";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            Request request = "GET".equals(exchange.getRequestMethod()) ? null : gson.fromJson(body, Request.class);
            if (request != null && request.action != null) {
                // Protocol 1: the body must match its signature
                String signature = exchange.getRequestHeaders().getFirst("Signature");
                if (!sha512(body).equalsIgnoreCase(signature)) {
                    status = 403;
                    answer = "{\"rc\":1,\"text\":\"bad signature\"}";
                } else {
                    Map<String, Object> response = new LinkedHashMap<>();
                    response.put("time", request.time);
                    response.put("rc", 0);
                    response.put("text", "OK");
                    if ("LIST".equals(request.action)) {
                        response.put("list", bankNames);
                    } else if ("BANK".equals(request.action)) {
                        response.put("bank", chooseBank(request.bin, request.banks));
                        response.put("default_bank", defaultBank);
                        response.put("fee", "");
                    } else {
                        response.put("rc", 2);
                        response.put("text", "unknown action " + request.action);
                    }
                    answer = gson.toJson(response);
                }
            } else if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // Protocol 2 needs HTTP Basic credentials
                status = 401;
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"bin\"");
                answer = "\"unauthorized\"";
            } else if (request == null) {
                answer = gson.toJson(bankNames);
            } else {
                String bank = chooseBank(request.bin, request.banks);
                answer = gson.toJson(bank.isEmpty() ? defaultBank : bank);
            }
        } catch (Exception e) {
            status = 400;
            answer = gson.toJson(String.valueOf(e.getMessage()));
        }
        System.out.println("BIN server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/binserver/binserver.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        System.out.println("BIN server stand-in at " + new BinServer(settings).getUrl());
    }
}
