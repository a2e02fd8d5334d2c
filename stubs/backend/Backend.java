/*
 * Backend stand-in: a small working replacement for the company's TimeReportWeb ISAPI backend,
 * which can't be had here. It answers the requests that BackendRequest makes, from data.txt
 * beside this file, and appends the clockings it receives to clockings.txt beside it.
 * The registration check (op 12) is a licence check: this stand-in always refuses it.
 *
 * Start: java stubs/backend/Backend.java [port]   (127.0.0.1, port 8085 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    static final String LETTERS = "VQ8SL9BPKE3TMICDNJZAXGHOUWF640571Y2R";
    static final int[] CHECKSUM_KEY = {2, 7, 1, 8, 2, 8, 1, 8, 2, 8, 4, 5, 9, 4, 5, 2, 3, 5};
    static final Pattern CLOCKING = Pattern.compile("(\\d{4})(\\d{14})(\\d)(\\d)(\\d{3})(.*)");
    static final DateTimeFormatter CLOCKING_TIME =
            DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT);

    final Path dir;
    final List<String[]> records = new ArrayList<>();

    Backend(Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("data.txt"))) {
            if (!line.isBlank() && !line.startsWith("#"))
                records.add(line.split("\\|", -1));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        Backend backend = new Backend(Path.of(System.getProperty("jdk.launcher.sourcefile")).toAbsolutePath().getParent());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/TimeReportWeb", backend::handle);
        server.start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/TimeReportWeb");
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        int status = 200;
        if (!path.endsWith("/TimeReportWeb.dll")) {
            answer = "<html><head><title>TimeReportWeb</title></head><body>TimeReportWeb</body></html>";
        } else {
            String query = "POST".equals(exchange.getRequestMethod())
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parse(query);
            int[] op = decipher(params.getOrDefault("op", ""));
            answer = op == null ? null : answer(op[0], op[2], params);
            if (answer == null) {
                status = 403;
                answer = "refused";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Reverses DCript's rotation. Returns op, admin flag, user id, enterprise id, or null when the
     * text is not a key of the right form or its checksum does not hold.
     */
    static int[] decipher(String cipher) {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < cipher.length(); i++) {
            int pos = LETTERS.indexOf(cipher.charAt(i));
            int add = i == 0 ? 100 : cipher.charAt(i - 1);
            plain.append(pos < 0 ? cipher.charAt(i) : LETTERS.charAt(Math.floorMod(pos - add + 1, LETTERS.length())));
        }
        String key = plain.toString();
        if (!key.matches("\\d{23}"))
            return null;
        int checksum = 0;
        for (int i = 0; i < 21; i++)
            checksum += key.charAt(i) * CHECKSUM_KEY[i % 18];
        if (checksum % 100 != Integer.parseInt(key.substring(21)))
            return null;
        return new int[]{Integer.parseInt(key.substring(0, 2)), Integer.parseInt(key.substring(2, 4)),
                Integer.parseInt(key.substring(4, 9)), Integer.parseInt(key.substring(9, 13))};
    }

    List<String[]> find(String kind, String owner) {
        List<String[]> found = new ArrayList<>();
        for (String[] record : records) {
            if (record[0].equals(kind) && (owner == null || record[1].equals(owner)))
                found.add(record);
        }
        return found;
    }

    String answer(int op, int userId, Map<String, String> params) throws IOException {
        String user = params.getOrDefault("id", String.valueOf(userId));
        StringJoiner list = new StringJoiner(",", "[", "]");
        switch (op) {
            case 1: // enterprises|id|name
                for (String[] e : find("enterprise", null))
                    list.add("{\"id\":" + e[1] + ",\"name\":" + quote(e[2]) + "}");
                return "{\"enterprises\":" + list + "}";
            case 2: // user|name|password|type|id
                List<String[]> users = find("user", params.getOrDefault("usr", ""));
                if (users.isEmpty())
                    return "{\"id\":0,\"type\":0}";
                String password = new String(Base64.getDecoder().decode(params.getOrDefault("pwd", "")), StandardCharsets.UTF_8);
                String[] u = users.get(0);
                return password.equals(u[2]) ? "{\"id\":" + u[4] + ",\"type\":" + u[3] + "}" : "{\"id\":-1,\"type\":0}";
            case 6: // permission|user id|module|change|value
                for (String[] p : find("permission", user))
                    list.add("{\"id\":" + p[2] + ",\"change\":" + p[3] + ",\"value\":" + quote(p[4]) + "}");
                return "{\"permissions\":" + list + "}";
            case 11: // employee|user id|id|name|number|last clocking
                for (String[] e : find("employee", user))
                    list.add("{\"id\":" + e[2] + ",\"name\":" + quote(e[3]) + ",\"number\":" + quote(e[4])
                            + ",\"date\":" + quote(e[5]) + "}");
                return "{\"employees\":" + list + "}";
            case 12: // the licence check: always refused
                return "{\"result\":0,\"days\":0}";
            case 13: // wifi|on or off; mac|address
                for (String[] m : find("mac", null))
                    list.add(quote(m[1]));
                List<String[]> wifi = find("wifi", null);
                return "{\"rst_wifi\":" + (!wifi.isEmpty() && wifi.get(0)[1].equals("true")) + ",\"wifis\":" + list + "}";
            case 21: // terminal|terminal id|employee id
                for (String[] t : find("terminal", params.getOrDefault("imei", "")))
                    list.add(t[2]);
                return "{\"temployees\":" + list + "}";
            case 15:
                return "{\"result\":" + storeClockings(params.getOrDefault("data", "")) + "}";
            default:
                return null;
        }
    }

    /** Stores each line that parses as a clocking; answers 1 for each one stored, 0 for the others. */
    String storeClockings(String data) throws IOException {
        StringJoiner results = new StringJoiner(",", "[", "]");
        StringBuilder stored = new StringBuilder();
        for (String line : new String(Base64.getMimeDecoder().decode(data), StandardCharsets.ISO_8859_1).split("\n")) {
            String clocking = parseClocking(line);
            results.add(clocking == null ? "0" : "1");
            if (clocking != null)
                stored.append(clocking).append('\n');
        }
        Files.writeString(dir.resolve("clockings.txt"), stored, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return results.toString();
    }

    /**
     * Parses one line as FaceRecognitionActivity.sendClockings writes it: employee (4 digits),
     * date and hour (yyyyMMddHHmmss), reader, reader type, then the terminal serial number, punch
     * type, latitude, longitude and incident, each text after its length in 3 digits.
     */
    static String parseClocking(String line) {
        Matcher m = CLOCKING.matcher(line);
        if (!m.matches())
            return null;
        try {
            LocalDateTime.parse(m.group(2), CLOCKING_TIME);
            String rest = m.group(6);
            int serialLength = Integer.parseInt(m.group(5));
            String serial = rest.substring(0, serialLength);
            rest = rest.substring(serialLength);
            String punchType = rest.substring(0, 1);
            List<String> fields = new ArrayList<>();
            rest = rest.substring(1);
            for (int i = 0; i < 3; i++) {
                int length = Integer.parseInt(rest.substring(0, 3));
                fields.add(rest.substring(3, 3 + length));
                rest = rest.substring(3 + length);
            }
            if (!rest.isEmpty() || !punchType.matches("\\d"))
                return null;
            return String.join(";", m.group(1), m.group(2), m.group(3), m.group(4), serial, punchType,
                    fields.get(0), fields.get(1), fields.get(2));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
