/*
 * STAND-IN of the monitoring server (the other end of ru.valvaza.monitoring.http): a plain
 * server that commands terminals, written from the terminal's side of the protocol. Not the
 * real server.
 *
 * POST to any path: a P03 request (JSON, or multipart with the JSON in part "info" and a file),
 * signed by the "Signature" header (SHA-512 of the JSON, lower-case hex). A bad signature gets
 * 403. The server keeps, in its folder, per terminal (sn):
 *   SN.trans    each transaction received (dbTrans), one JSON a line; then "trrc":0
 *   SN.sys      the system data of the last request (the JSON without dbTrans)
 *   SN.results  each command result report (message, upload, prms, ...), one JSON a line
 * and stores an uploaded file under its file name. It answers {"rc":0,...} with the commands
 * queued in SN.commands: one a line, "KEY VALUE", KEY a key of the answer (message, upload,
 * delete, update, reboot, logs, prms, delete_files, listDir); message and listDir take the rest
 * of the line as text, the others a JSON value. Commands go only to a poll (a P03 with no
 * results), at most one of each key per answer. Each is handed once, except upload and update,
 * which the terminal may put off (user's consent, Wi-Fi): they are handed on every poll until
 * the terminal reports a result for them. An idle poll sees the commands without taking them.
 * Blank lines, lines starting with # and lines whose JSON does not parse are dropped.
 * GET PATH: the file PATH of its folder, for download.
 *
 * Settings (system properties of main): monitoring.port (0 = a free port), monitoring.dir.
 */
package standin.monitoring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonitoringServer {
    private static final List<String> RESULT_KEYS = Arrays.asList("message", "upload", "delete",
            "update", "reboot", "delete_files", "listDir", "logs", "prms", "start_log", "end_log", "log_size");

    private final File dir;
    private final HttpServer server;

    public MonitoringServer(int port, File dir) throws IOException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The monitoring URL a terminal is given. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/monitoring";
    }

    public static void main(String[] args) throws IOException {
        MonitoringServer s = new MonitoringServer(Integer.getInteger("monitoring.port", 8091),
                new File(System.getProperty("monitoring.dir", "monitoring-server")));
        s.start();
        System.out.println("Monitoring server stand-in: " + s.getUrl() + ", folder " + s.dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestMethod().equals("GET")) {
                File f = new File(dir, ex.getRequestURI().getPath()).getCanonicalFile();
                if (f.isFile() && f.getPath().startsWith(dir.getCanonicalPath() + File.separator))
                    reply(ex, 200, Files.readAllBytes(f.toPath()));
                else reply(ex, 404, new byte[0]);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String json = new String(body, StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] upload = null;
            String uploadName = null;
            if (type != null && type.startsWith("multipart/form-data")) {
                json = null;
                for (Object[] part : parts(body, type.substring(type.indexOf("boundary=") + 9))) {
                    if ("info".equals(part[0])) json = new String((byte[]) part[2], StandardCharsets.UTF_8);
                    else if (part[1] != null) { uploadName = new File((String) part[1]).getName(); upload = (byte[]) part[2]; }
                }
            }
            if (json == null || !sha512(json).equals(ex.getRequestHeaders().getFirst("Signature"))) {
                reply(ex, 403, new byte[0]);
                return;
            }
            reply(ex, 200, answer(new JsonParser().parse(json).getAsJsonObject(), uploadName, upload)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(ex, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JsonObject answer(JsonObject req, String uploadName, byte[] upload) throws IOException {
        String sn = new File(req.get("sn").getAsString()).getName();
        JsonObject out = new JsonObject();
        out.addProperty("rc", 0);
        if (req.has("dbTrans")) {
            StringBuilder lines = new StringBuilder();
            for (JsonElement tr : req.remove("dbTrans").getAsJsonArray()) lines.append(tr).append('\n');
            append(sn + ".trans", lines.toString());
            out.addProperty("trrc", 0);
        }
        Files.write(new File(dir, sn + ".sys").toPath(), req.toString().getBytes(StandardCharsets.UTF_8));
        if (upload != null) Files.write(new File(dir, uploadName).toPath(), upload);
        JsonObject results = new JsonObject();
        for (String key : RESULT_KEYS) if (req.has(key)) results.add(key, req.get(key));
        if (results.size() > 0) append(sn + ".results", results + "\n");
        File queue = new File(dir, sn + ".commands");
        if (!queue.isFile()) return out;
        List<String> left = new ArrayList<>();
        for (String line : Files.readAllLines(queue.toPath(), StandardCharsets.UTF_8)) {
            String[] kv = line.trim().split(" ", 2);
            String value = kv.length > 1 ? kv[1].trim() : "";
            boolean stays = kv[0].equals("upload") || kv[0].equals("update");
            if (kv[0].isEmpty() || kv[0].startsWith("#") || stays && results.has(kv[0])) continue;
            if (results.size() > 0 || out.has(kv[0])) {
                left.add(line);
                continue;
            }
            try {
                out.add(kv[0], kv[0].equals("message") || kv[0].equals("listDir")
                        ? new JsonPrimitive(value) : new JsonParser().parse(value));
                if (stays) left.add(line);
            } catch (RuntimeException e) {
                System.err.println("MonitoringServer: bad command dropped: " + line);
            }
        }
        if (!req.has("idle_mode") || req.get("idle_mode").getAsInt() != 1)
            Files.write(queue.toPath(), left, StandardCharsets.UTF_8);
        return out;
    }

    private void append(String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        if (code == 200 && ex.getRequestMethod().equals("POST"))
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    static String sha512(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(data.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body: {name, file name or null, content}. */
    private static List<Object[]> parts(byte[] body, String boundary) {
        byte[] delim = ("\r\n--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        List<Object[]> out = new ArrayList<>();
        int pos = indexOf(data, delim, 0);
        while (pos >= 0 && pos + delim.length + 1 < data.length && data[pos + delim.length] != '-') {
            int head = pos + delim.length + 2;
            int content = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
            int next = indexOf(data, delim, content);
            if (content < 4 || next < 0) break;
            String headers = new String(data, head, content - head, StandardCharsets.UTF_8);
            out.add(new Object[]{find(headers, "[; ]name=\"([^\"]*)\""), find(headers, "filename=\"([^\"]*)\""),
                    Arrays.copyOfRange(data, content, next)});
            pos = next;
        }
        return out;
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
