// Stand-in for the Webi HTTP library (com.ashrafi.webi), which no registry serves: a small real
// HTTP client on HttpURLConnection. The request runs off the main thread and every callback runs on
// the main thread. POST sends the fields form-encoded (or as multipart), GET puts them in the query.
package com.ashrafi.webi.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ashrafi.webi.enums.Methods;
import com.ashrafi.webi.interfaces.GetResponseTime;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnRedirect;
import com.ashrafi.webi.interfaces.OnResponse;
import com.ashrafi.webi.interfaces.OnTimeOut;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Webi {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "webi");
        t.setDaemon(true);
        return t;
    });

    private String url;
    private Methods method = Methods.POST;
    private boolean multipart = false;
    private int connectTimeOut = 15000;
    private int readTimeOut = 15000;
    private final List<String[]> fields = new ArrayList<>();
    private OnResponse onResponse;
    private OnFailed onFailed;
    private OnRedirect onRedirect;
    private OnTimeOut onTimeOut;
    private GetResponseTime responseTime;

    public static Webi with(Context context) {
        return new Webi();
    }

    public Webi from(String url) {
        this.url = url;
        return this;
    }

    public Webi addPost(String key, Object value) {
        fields.add(new String[]{key, String.valueOf(value), null});
        return this;
    }

    /** A field sent as a file part of a multipart request; the value is the file's content. */
    public Webi addPost(String key, String value, String type) {
        fields.add(new String[]{key, value, type});
        return this;
    }

    public Webi setMethod(Methods method) {
        this.method = method;
        return this;
    }

    public Webi setMultipart(boolean multipart) {
        this.multipart = multipart;
        return this;
    }

    public Webi setConnectTimeOut(int millis) {
        connectTimeOut = millis;
        return this;
    }

    public Webi setReadTimeOut(int millis) {
        readTimeOut = millis;
        return this;
    }

    public Webi onResponse(OnResponse listener) {
        onResponse = listener;
        return this;
    }

    public Webi setOnFailed(OnFailed listener) {
        onFailed = listener;
        return this;
    }

    public Webi setOnRedirect(OnRedirect listener) {
        onRedirect = listener;
        return this;
    }

    public Webi setOnTimeOut(OnTimeOut listener) {
        onTimeOut = listener;
        return this;
    }

    public Webi getResponseTime(GetResponseTime listener) {
        responseTime = listener;
        return this;
    }

    public void connect() {
        EXECUTOR.execute(this::run);
    }

    private void run() {
        long start = System.currentTimeMillis();
        try {
            String target = url;
            String form = formEncoded();
            if (method == Methods.GET && !form.isEmpty()) {
                target += (target.contains("?") ? "&" : "?") + form;
            }
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
            c.setConnectTimeout(connectTimeOut);
            c.setReadTimeout(readTimeOut);
            c.setInstanceFollowRedirects(onRedirect == null);
            if (method == Methods.POST) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                byte[] body;
                if (multipart) {
                    String boundary = "webi" + UUID.randomUUID().toString().replace("-", "");
                    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipartBody(boundary);
                } else {
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    body = form.getBytes(StandardCharsets.UTF_8);
                }
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = c.getResponseCode();
            long took = System.currentTimeMillis() - start;
            if (responseTime != null) post(() -> responseTime.time(took));
            if (code >= 300 && code < 400 && onRedirect != null) {
                String location = c.getHeaderField("Location");
                post(() -> onRedirect.redirect(code, location));
            } else if (code >= 200 && code < 300) {
                String text = read(c.getInputStream());
                String type = c.getContentType();
                if (onResponse != null) post(() -> onResponse.Response(text, type));
            } else {
                fail(code);
            }
            c.disconnect();
        } catch (SocketTimeoutException e) {
            if (onTimeOut != null) post(onTimeOut::timeOut);
            else fail(0);
        } catch (Exception e) {
            fail(0);
        }
    }

    private void fail(int code) {
        if (onFailed != null) post(() -> onFailed.failed(code));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private String formEncoded() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String[] f : fields) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(f[0], "UTF-8")).append('=').append(URLEncoder.encode(f[1], "UTF-8"));
        }
        return sb.toString();
    }

    private byte[] multipartBody(String boundary) {
        StringBuilder sb = new StringBuilder();
        for (String[] f : fields) {
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"").append(f[0]).append('"');
            if (f[2] != null) {
                sb.append("; filename=\"").append(f[0]).append("\"\r\nContent-Type: application/octet-stream");
            }
            sb.append("\r\n\r\n").append(f[1]).append("\r\n");
        }
        sb.append("--").append(boundary).append("--\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    public static String sha1Hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
