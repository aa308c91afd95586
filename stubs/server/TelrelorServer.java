// Stand-in for the app's own server, which cannot be had: a plain HTTP server on 127.0.0.1 that
// answers the app's requests (login, sign-up, SMS codes, details, settings, withdrawals, ad
// requests, ad statistics, ID upload) from accounts kept in memory. What a real server would send
// elsewhere, the SMS with a code, is printed instead. It also serves the ad images it names and
// answers the beacon and landing URLs it hands out.
// Start: java stubs/server/TelrelorServer.java [--seed PHONE PASSWORD BALANCE]
package com.telrelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class TelrelorServer {
    public static final int PORT = 18642;
    /** The app version that checkVersion.php reports; the app is 1.22. */
    public volatile String version = "1.22";
    public final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<>());
    /** The last SMS code sent to each phone. */
    public final Map<String, String> smsCodes = Collections.synchronizedMap(new HashMap<>());
    /** The paths requested so far, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private int adCount = 0;

    public static class Account {
        public String password;
        public String session = "";
        public String name = "User";
        public int age = 0;
        public int sex = 0;
        public String referral;
        public int upline = 0;
        public int upline2 = 0;
        public int paymentType = 0;
        public String paymentDetails = "";
        public double balance = 0;
        public int ledgerBalance = 0;
        public int requestStatus = 0;
        public double earning = 0;
        public int minPay = 50;
        public int verified = 0;
        public int cache = 3;
        public String idName;
        public String idNumber;
        public final List<List<Object>> history = new ArrayList<>();
        /** The ad view rows that sendAdStats.php has received. */
        public final List<Object> adStats = new ArrayList<>();
    }

    public TelrelorServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port + "/";
        http.createContext("/", this::handle);
    }

    public static TelrelorServer start() throws IOException {
        TelrelorServer server = new TelrelorServer(PORT);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** An account that can withdraw at once: payout details set and identity verified. */
    public Account seed(String phone, String password, int balance) {
        Account a = newAccount(phone, password);
        a.balance = balance;
        a.ledgerBalance = balance;
        a.paymentType = 1;
        a.paymentDetails = "alipay:" + phone;
        a.verified = 2;
        return a;
    }

    public static void main(String[] args) throws IOException {
        TelrelorServer server = start();
        if (args.length == 4 && args[0].equals("--seed")) {
            server.seed(args[1], args[2], Integer.parseInt(args[3]));
            System.out.println("Seeded account " + args[1]);
        }
        System.out.println("Telrelor server stand-in on " + server.base);
    }

    private Account newAccount(String phone, String password) {
        Account a = new Account();
        a.password = password;
        a.referral = token(6);
        accounts.put(phone, a);
        return a;
    }

    private String token(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        return sb.toString();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        try {
            if (path.startsWith("/ads/")) {
                send(ex, "image/png", image(path));
                return;
            }
            if (path.startsWith("/beacon/") || path.startsWith("/landing/")) {
                send(ex, "text/html", "<html><body>Telrelor</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> f = fields(ex);
            String reply = reply(path.substring(1), f);
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            send(ex, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String reply(String endpoint, Map<String, String> f) {
        String user = f.getOrDefault("user", "");
        Account a = accounts.get(user);
        switch (endpoint) {
            case "verify.php": {
                String phone = f.getOrDefault("phone", "");
                if (phone.length() < 10) return status("failed");
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, code);
                System.out.println("SMS to +" + phone + ": Your Telrelor code is " + code + ".");
                return status("success");
            }
            case "signup.php":
                if (a != null || f.get("pw") == null || f.get("pw").isEmpty() || !codeMatches(user, f.get("verify"))) {
                    return status("failed");
                }
                a = newAccount(user, f.get("pw"));
                a.session = token(16);
                return json("status", "success", "code", a.session);
            case "login.php":
                if (a == null || !a.password.equals(f.get("pw"))) return status("failed");
                a.session = token(16);
                return json("status", "success", "code", a.session);
            case "resetPassword.php": {
                Account b = accounts.get(f.getOrDefault("phone", ""));
                if (b == null || !codeMatches(f.get("phone"), f.get("code"))) return status("failed");
                b.password = f.get("pw");
                return status("success");
            }
            case "checkVersion.php":
                return json("status", "success", "version", version, "url", base + "download/telrelor.apk");
            default:
        }
        // Everything below needs a signed-in user; each endpoint signs its own fields.
        if (a == null || a.session.isEmpty()) return status("failed3");
        String s = a.session;
        switch (endpoint) {
            case "logout.php":
                if (!s.equals(f.get("code"))) return status("failed");
                a.session = "";
                return status("success");
            case "details.php":
                if (!signed(f, "22" + s + "1.22")) return status("failed3");
                return json("status", "success", "upline", a.upline, "upline_2", a.upline2, "name", a.name, "age", a.age,
                        "sex", a.sex, "referral", a.referral, "payment_type", a.paymentType, "payment_details", a.paymentDetails,
                        "balance", a.balance, "ledger_balance", a.ledgerBalance, "request_status", a.requestStatus,
                        "earning", a.earning, "min_pay", a.minPay, "verified", a.verified, "cache", a.cache,
                        "payment_history", a.history);
            case "setName.php":
                if (!signed(f, f.get("sex") + s + f.get("age"))) return status("failed3");
                a.name = f.get("name");
                a.age = Integer.parseInt(f.get("age"));
                a.sex = Integer.parseInt(f.get("sex"));
                return status("success");
            case "addPayment.php": {
                String verify = f.getOrDefault("verify", "");
                if (!signed(f, verify + s + f.get("amount"))) return status("failed3");
                int amount = Integer.parseInt(f.get("amount"));
                if (!codeMatches(user, verify) || a.requestStatus == 1 || a.verified != 2
                        || amount < a.minPay || amount > a.ledgerBalance) {
                    return status("failed");
                }
                a.ledgerBalance -= amount;
                a.balance -= amount;
                a.requestStatus = 1;
                a.history.add(Arrays.asList(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "-" + amount, "0", ""));
                return status("success");
            }
            case "deviceToken.php":
                return status(signed(f, s + f.get("token")) ? "success" : "failed3");
            case "sendAdStats.php": {
                List<Object> rows = new Json(f.getOrDefault("values", "[]")).array();
                if (!signed(f, rows.size() + s)) return status("failed3");
                a.adStats.addAll(rows);
                for (Object row : rows) {
                    double cost = ((Number) ((List<?>) row).get(7)).doubleValue();
                    if (!Double.isNaN(cost)) a.earning += cost;
                }
                return status("success");
            }
            case "adRequest.php":
            case "adRequest_default.php":
                // The app signs with the age it posts, which is none (so "0") before details.php has stored it.
                if (!signed(f, f.getOrDefault("age", "0") + s + (endpoint.equals("adRequest.php") ? "1" : "2"))) return status("failed3");
                return ad(endpoint.equals("adRequest_default.php"));
            case "upload.php":
                if (!signed(f, s + f.get("id_number")) || f.get("front") == null || f.get("back") == null) {
                    return status("failed3");
                }
                a.idName = f.get("name");
                a.idNumber = f.get("id_number");
                a.verified = 1;
                return status("success");
            default:
                return null;
        }
    }

    /**
     * The ads of this stand-in's inventory in turn: an image ad with one show beacon, an image ad
     * with two on colour bars, and a rich media ad. The default ad is an image ad of its own.
     */
    private String ad(boolean isDefault) {
        int n = adCount++;
        String id = isDefault ? "default" + n : "ad" + n;
        String show = base + "beacon/show/" + id;
        List<String> clicks = Collections.singletonList(base + "beacon/click/" + id);
        int type = isDefault ? 1 : n % 3 + 1;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "success");
        m.put("type", String.valueOf(type));
        m.put("curl", base + "landing/" + id);
        m.put("cburls", clicks);
        m.put("price", 0.05);
        m.put("provider", String.valueOf(type));
        m.put("uid", id);
        if (type == 1) {
            m.put("iurl", base + "ads/" + id + ".png");
            m.put("burl", show);
            m.put("bkcolor", "#FFFFFF");
        } else if (type == 2) {
            m.put("iurl", base + "ads/" + id + ".png");
            m.put("burls", Arrays.asList(show, show + "/2"));
            m.put("bkcolor", "#FFEBEE,#E3F2FD");
        } else {
            m.put("burls", Collections.singletonList(show));
            m.put("richmedia", "<html><body><h1>Telrelor ad " + n + "</h1></body></html>");
        }
        return toJson(m);
    }

    /** A plain placeholder ad image: one solid colour, different for each ad. */
    private byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, c.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private boolean codeMatches(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone));
    }

    private static boolean signed(Map<String, String> f, String text) {
        return sha1(text).equals(f.get("code"));
    }

    static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query and the form fields: url-encoded, or multipart parts by name. */
    private static Map<String, String> fields(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) decodeForm(query, f);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(boundary)) {
                int nameAt = part.indexOf("name=\"");
                int split = part.indexOf("\r\n\r\n");
                if (nameAt < 0 || split < 0) continue;
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                f.put(name, part.substring(split + 4, part.length() - 2));
            }
        } else {
            decodeForm(body, f);
        }
        return f;
    }

    private static void decodeForm(String form, Map<String, String> f) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String status(String status) {
        return json("status", status);
    }

    private static String json(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return toJson(m);
    }

    private static String toJson(Object v) {
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) v) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(o));
            }
            return sb.append(']').toString();
        }
        if (v instanceof Number) return v.toString();
        return '"' + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Reads the JSON arrays of numbers and strings that the app's statistics are sent as. */
    private static class Json {
        private final String s;
        private int i = 0;

        Json(String s) {
            this.s = s;
        }

        List<Object> array() {
            List<Object> out = new ArrayList<>();
            i++;
            while (s.charAt(i) != ']') {
                if (s.charAt(i) == '[') out.add(array());
                else if (s.charAt(i) == '"') {
                    int end = s.indexOf('"', i + 1);
                    out.add(s.substring(i + 1, end));
                    i = end + 1;
                } else {
                    int end = i;
                    while (",]".indexOf(s.charAt(end)) < 0) end++;
                    out.add(Double.parseDouble(s.substring(i, end)));
                    i = end;
                }
                if (s.charAt(i) == ',') i++;
            }
            i++;
            return out;
        }
    }
}
