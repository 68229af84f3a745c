package com.rd.xpkuisdk.model;

import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;

import java.io.File;
import java.io.Serializable;

/**
 * A web music track and the local file it is downloaded to.
 */
public class DownloadMusicInfo implements Serializable {
    private long id;
    private String url;
    private String name;
    private String author;
    private String localPath;
    private long duration;
    private boolean downloaded;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * @return the duration in ms
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Whether the local file was there at the last checkExists.
     */
    public boolean isDownloaded() {
        return downloaded;
    }

    public void checkExists() {
        downloaded = null != localPath && new File(localPath).exists();
    }

    /**
     * Downloads url to localPath unless the file is there already. The download runs in the
     * background; the finished file replaces localPath.
     */
    public void startDownload() {
        checkExists();
        if (downloaded) {
            return;
        }
        new DownLoadUtils(url.hashCode(), url, "mp3").DownFile(new IDownFileListener() {
            public void onProgress(long id, int progress) {
            }

            public void Finished(long id, String path) {
                File file = new File(localPath);
                file.delete();
                if (new File(path).renameTo(file)) {
                    checkExists();
                }
            }

            public void Canceled(long id) {
            }
        });
    }
}
