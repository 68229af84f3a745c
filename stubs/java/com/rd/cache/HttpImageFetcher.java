// Stand-in replacement for the maker's separate library class com.rd.cache.HttpImageFetcher:
// pictures fetched over HTTP(S), then scaled and cached as ImageResizer does.
package com.rd.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.rd.http.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpImageFetcher extends ImageResizer {

    public HttpImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    /**
     * An http:// or https:// address is downloaded to a temporary file and decoded; anything else
     * is read as a local file. A failed request gives null.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        String url = String.valueOf(data);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return super.processBitmap(data);
        }
        File file = new File(context.getCacheDir(), "http_" + MD5.getMD5(url) + "_" + Thread.currentThread().getId());
        try {
            download(url, file);
            return decodeSampledBitmap(file.getAbsolutePath(), imageWidth, imageHeight);
        } catch (IOException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
