// Stand-in for the FileLoader library (com.krishna.fileloader), which no registry serves: downloads
// a URL into a new file in the app's cache dir off the main thread; callbacks run on the main thread.
package com.krishna.fileloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.krishna.fileloader.listener.FileRequestListener;
import com.krishna.fileloader.pojo.FileResponse;
import com.krishna.fileloader.request.FileLoadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileLoader {
    private final Context context;
    private String url;

    private FileLoader(Context context) {
        this.context = context;
    }

    public static FileLoader with(Context context) {
        return new FileLoader(context);
    }

    public FileLoader load(String url) {
        this.url = url;
        return this;
    }

    public void asFile(final FileRequestListener<File> listener) {
        final FileLoadRequest request = new FileLoadRequest();
        final File dir = context.getCacheDir();
        new Thread(() -> {
            Runnable result;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (c.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + c.getResponseCode());
                File file = File.createTempFile("fileloader", ".tmp", dir);
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                result = () -> listener.onLoad(request, new FileResponse<>(file));
            } catch (Exception e) {
                result = () -> listener.onError(request, e);
            }
            new Handler(Looper.getMainLooper()).post(result);
        }, "fileloader").start();
    }
}
