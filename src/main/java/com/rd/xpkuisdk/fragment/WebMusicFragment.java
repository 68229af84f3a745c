/*
 * Hosts two web views: a music list page and a singer page where tracks are picked or downloaded.
 * Each page calls back through a JavaScript bridge: musicJsBridge opens the singer page, and
 * singerJsBridge selects stored music or starts a download. Downloads are tracked in downloadTasks
 * by id; their callbacks post to progressHandler, which calls JavaScript functions on the singer
 * page, records finished tracks in MusicDataManager and updates the download state. The activity
 * learns titles, visibility, download state and chosen music only through broadcasts.
 */
package com.rd.xpkuisdk.fragment;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;

import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.xpkuisdk.managers.MusicDataManager;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.DownloadMusicInfo;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.web.IJSSinger;
import com.rd.xpkuisdk.web.IJSWebMusic;
import com.rd.xpkuisdk.web.WebUtils;

import java.util.HashMap;


public class WebMusicFragment extends BaseV4Fragment {

    private RdWebView webMusicView;
    private RdWebView singerWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The task map survives view recreation, so downloads started earlier stay counted; the
        // handler is rebuilt each time.
        if (null == downloadTasks) {
            downloadTasks = new HashMap<>();
        }
        progressHandler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 2 carries id in arg1 and percent in arg2; e.g. id 42 at 60% calls
                    // progress('42',60).
                    case 2:
                        singerWebView.loadUrl("javascript:progress('" + msg.arg1 + "'," +
                                msg.arg2 + " )");
                        break;
                    // Finished download: the page is told, the track is stored in MusicDataManager
                    // and its task removed before updateDownloadState, so that method sees the
                    // smaller count.
                    case 3:
                        DownloadMusicInfo info = (DownloadMusicInfo) msg.obj;
                        singerWebView.loadUrl("javascript:downend('" + info.getId() + "'" +
                                " )");
                        MusicDataManager.getInstance()
                                .addDownloadedMusic(info.getId(), info.getUrl(), info.getLocalPath(),
                                        info.getAuthor(), info.getName(), info.getDuration());
                        downloadTasks.remove(info.getId());
                        if (null == getActivity()) {
                            break;
                        }
                        getActivity().sendBroadcast(new Intent("action_download_music"));
                        updateDownloadState();
                        sendMusicInfo(info);
                        break;
                    // Failure or cancel carries the id as text in obj; the task was already
                    // removed by Canceled.
                    case 4:
                        singerWebView.loadUrl("javascript:downfailed('" + msg.obj.toString() +
                                "' )");
                        if (null == getActivity()) {
                            break;
                        }
                        updateDownloadState();
                        break;
                    // Sent by updateDownloadState when no download is left.
                    case 6:
                        singerWebView.loadUrl("javascript:recover()");
                        break;
                }
            }
        };
        // The views and their callbacks are built only once; a recreated view returns the same
        // rootView.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.xpk_webmusic_layout, container, false);
            webMusicView = (RdWebView) findViewById(R.id.mwebmusic_view);
            webMusicView.setTitleCallback(new RdWebView.RdWebViewCallback() {
                @Override
                public void onTitle(String title) {
                    currentCategory = title;
                    sendTitleBroadcast(title);
                }
            });
            singerWebView = (RdWebView) findViewById(R.id.mwebview_singer);
            singerWebView.setTitleCallback(new RdWebView.RdWebViewCallback() {
                @Override
                public void onTitle(String title) {
                    sendTitleBroadcast(title);
                }
            });
            singerWebView.setJsInterface(singerJsBridge);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reattaches the bridge and reloads the music list page.
        webMusicView.setJsInterface(musicJsBridge);
        webMusicView.loadUrl(WebUtils.singerlist());
    }

    @Override
    public void onResume() {
        singerWebView.resume();
        webMusicView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (null != singerWebView)
            singerWebView.pause();
        if (null != webMusicView)
            webMusicView.pause();
        // Pausing also asks a visible singer page to close its music through closemusic().
        closeMusicPage();
        super.onPause();
    }

    public void closeMusicPage() {
        if (null != singerWebView) {
            if (singerWebView.getVisibility() == View.VISIBLE) {
                singerWebView.loadUrl("javascript:closemusic()");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private String currentCategory = "ARTIST";
    private IJSWebMusic musicJsBridge = new IJSWebMusic() {
        @Override
        @JavascriptInterface
        public void PersonalMusic(final String url) {
            // Bridge methods are called off the main thread, so view work is posted to the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openMusicPage(url);
                }
            });
        }

    };

    private String baseUrl;
    private HashMap<Long, DownLoadUtils> downloadTasks;
    private Handler progressHandler;

    private void openMusicPage(String url) {
        baseUrl = url;
        webMusicView.setVisibility(View.GONE);
        Animation animation = AnimationUtils
                .loadAnimation(getActivity(), R.anim.push_bottom_in);
        singerWebView.startAnimation(animation);
        singerWebView.setVisibility(View.VISIBLE);
        sendVisibilityBroadcast(false);

        // Appends the stored music ids as midstr with "&", so baseUrl must already carry a query
        // part.
        singerWebView.loadUrl(baseUrl + "&midstr=" + MusicDataManager.getInstance().getMusicIds());
        singerWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload only while no download is running
                if (downloadTasks.size() > 0) {
                    return;
                }
                singerWebView.loadUrl(baseUrl + "&midstr=" +
                        MusicDataManager.getInstance().getMusicIds());
            }
        });
    }

    private void startDownload(String url, long ID, String fenname, String zuoname) {
        final DownloadMusicInfo info = new DownloadMusicInfo();
        info.setAuthor(zuoname);
        info.setName(fenname);
        info.setId(ID);
        info.setUrl(url);
        // The task is registered before DownFile starts, so the updateDownloadState call right
        // after startDownload counts it.
        DownLoadUtils down = new DownLoadUtils(info.getId(), info.getUrl(),
                "mp3");
        downloadTasks.put(info.getId(), down);
        down.DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int percent) {
                // The id is cast to int for arg1; ids beyond int range reach the page truncated.
                progressHandler.sendMessage(progressHandler.obtainMessage(2, (int) id,
                        percent));
            }

            @Override
            public void Canceled(long id) {
                if (null != downloadTasks) {
                    downloadTasks.remove(id);
                }
                progressHandler.sendMessage(progressHandler.obtainMessage(4,
                        String.valueOf(id)));
            }

            @Override
            public void Finished(long id, String savePath) {
                info.setLocalPath(savePath);
                // Duration is read from the saved file; a missing or non-numeric duration, or an
                // unreadable file, throws and is routed to Canceled, so the page sees a failure
                // instead of a finish. The retriever is released in every case.
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                try {
                    retr.setDataSource(info.getLocalPath());
                    info.setDuration(Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    progressHandler.sendMessage(progressHandler.obtainMessage(3,
                            info));
                } catch (Exception e) {
                    e.printStackTrace();
                    Canceled(id);
                } finally {
                    try {
                        retr.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private IJSSinger singerJsBridge = new IJSSinger() {

        @Override
        @JavascriptInterface
        public void SelectedMusic(final String ID, String downloadurl) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // sendMusicInfo ignores a null lookup, so an ID unknown to MusicDataManager
                    // only refreshes the download state.
                    sendMusicInfo(MusicDataManager.getInstance().getMusicInfo(ID));
                    updateDownloadState();
                }
            });
        }

        @Override
        @JavascriptInterface
        public void DowningMusic(final String url, final String ID, long paramLong1, final String fenname,
                                 final String zuoname) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-numeric ID throws NumberFormatException here on the UI thread.
                    long mid = Long.parseLong(ID);
                    startDownload(url, mid, fenname, zuoname);
                    updateDownloadState();
                }
            });
        }

        @Override
        @JavascriptInterface
        public void DetailsInfo(String remid) {
        }

        @Override
        @JavascriptInterface
        public void FansListJump(String remid) {
        }

    };

    @Override
    public void onDestroy() {
        webMusicView.destroy();
        singerWebView.destroy();
        super.onDestroy();
    }

    private void sendMusicInfo(DownloadMusicInfo info) {
        if (null != info) {
            Intent data = new Intent("webmusicinfo");
            // Passes 0 and the duration twice, each cast to int, with the local path and name.
            data.putExtra("content_string", new AudioMusicInfo(info.getLocalPath(), info.getName(), 0,
                    (int) info.getDuration(), (int) info.getDuration()));
            getActivity().sendBroadcast(data);
        }
    }

    private void sendVisibilityBroadcast(Boolean isvisibile) {
        Intent broadcast = new Intent("action_gone_string");
        broadcast.putExtra("visibible_extra", isvisibile);
        getActivity().sendBroadcast(broadcast);
    }

    /**
     * While any download runs, the label says downloading and pull-to-refresh is off, matching the
     * guard in onRefresh; once none remain, the page gets recover() and refresh is re-enabled.
     */
    private void updateDownloadState() {
        Intent broadcast = new Intent("action_right");
        if (downloadTasks.size() > 0) {
            broadcast.putExtra("content_string", getString(R.string.download_ing));
            singerWebView.setRefreshEnabled(false);
        } else {
            progressHandler.sendEmptyMessage(6);
            broadcast.putExtra("content_string", getString(R.string.download_over));
            singerWebView.setRefreshEnabled(true);
        }
        if (null != getActivity()) {
            getActivity().sendBroadcast(broadcast);
        }
    }

    private void sendTitleBroadcast(String title) {
        Intent titlebroadcast = new Intent("action_title");
        titlebroadcast.putExtra("content_string", title);
        getActivity().sendBroadcast(titlebroadcast);
    }
}
