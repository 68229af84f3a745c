// Stand-in replacement for the maker's separate library class com.rd.downfile.utils.DownLoadUtils:
// downloads one file over HTTP(S) with HttpURLConnection on a thread of its own.
package com.rd.downfile.utils;

import com.rd.http.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DownLoadUtils {

    private static final Set<DownLoadUtils> running = Collections.synchronizedSet(new HashSet<DownLoadUtils>());

    private final long id;
    private final String url;
    private final String extension;
    private boolean post;
    private volatile boolean canceled;

    /**
     * ext is the saved file's extension, with or without the dot ("mp3", ".zipp").
     */
    public DownLoadUtils(long id, String url, String ext) {
        this.id = id;
        this.url = url;
        this.extension = ext.startsWith(".") ? ext.substring(1) : ext;
    }

    /**
     * true sends the request as POST, false (the default) as GET.
     */
    public void setMethod(boolean post) {
        this.post = post;
    }

    /**
     * Cancels every download still running; each reports Canceled.
     */
    public static void forceCancelAll() {
        synchronized (running) {
            for (DownLoadUtils download : running) {
                download.canceled = true;
            }
        }
    }

    /**
     * Starts the download. The file goes to the temporary folder (on Android the app's cache
     * folder), named after the MD5 of the address and made unique, and is handed over by Finished.
     */
    public void DownFile(final IDownFileListener listener) {
        running.add(this);
        new Thread(new Runnable() {
            public void run() {
                File dir = new File(System.getProperty("java.io.tmpdir"), "rd_download");
                File file = null;
                boolean done = false;
                try {
                    dir.mkdirs();
                    // A file of its own, so two downloads of one address never write or hand over
                    // the same file.
                    file = File.createTempFile(MD5.getMD5(url) + "-", "." + extension, dir);
                    done = download(file, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    running.remove(DownLoadUtils.this);
                    if (!done && null != file) {
                        file.delete();
                    }
                }
                if (done) {
                    listener.Finished(id, file.getAbsolutePath());
                } else {
                    listener.Canceled(id);
                }
            }
        }, "DownLoadUtils-" + id).start();
    }

    /**
     * Copies the response into file; false when cancelled on the way.
     */
    private boolean download(File file, IDownFileListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(post ? "POST" : "GET");
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            int lastPercent = -1;
            try {
                byte[] buffer = new byte[16 * 1024];
                long received = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (canceled) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    int percent = length > 0 ? (int) (received * 100 / length) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(id, percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (canceled) {
                return false;
            }
            if (lastPercent != 100) {
                listener.onProgress(id, 100);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
