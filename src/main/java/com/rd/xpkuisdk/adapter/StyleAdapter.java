package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.database.SpecialManager;
import com.rd.xpkuisdk.manager.TrackManager;
import com.rd.xpkuisdk.model.ClipInfo;
import com.rd.xpkuisdk.ui.CircleProgressBarView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The style grid of the subtitle and special-effect editors. A style not downloaded yet shows a
 * download mark; updateProgress downloads and unpacks it into PathUtils.getStylePath(), after
 * which the editor hears "sub_downLoaded" (subtitle) or "special_downLoaded" with the extra
 * "downloaded_item_position". "action_show_right_btn" tells with "item_is_downloading" when the
 * first download starts and the last one ends.
 */
public class StyleAdapter extends BaseAdapter {
    private final Context context;
    private final boolean subtitle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<ClipInfo> styles = new ArrayList<ClipInfo>();
    private int selected = -1;
    private long lastFetch;
    private boolean detached;
    private final HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
    private final HashSet<Integer> downloading = new HashSet<Integer>();
    /** Progress views of the cells whose download is running, by style id. */
    private final HashMap<Integer, CircleProgressBarView> progressViews = new HashMap<Integer, CircleProgressBarView>();

    public StyleAdapter(Context context, boolean subtitle) {
        this.context = context;
        this.subtitle = subtitle;
    }

    /**
     * Back on screen: the cells show again what happened meanwhile.
     */
    public void onResume() {
        detached = false;
        notifyDataSetChanged();
    }

    /**
     * Off screen: running downloads go on, but no longer touch the cells.
     */
    public void onDetach() {
        detached = true;
        progressViews.clear();
    }

    public void release() {
        onDetach();
        icons.clear();
    }

    /**
     * The styles shown; applied on the main thread, so it may be called from a worker.
     */
    public void setStyles(final ArrayList<ClipInfo> list) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                styles = new ArrayList<ClipInfo>(list);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Time of the style list fetch the icons belong to; another time drops the loaded icons.
     */
    public void setLastFetch(long time) {
        if (time != lastFetch) {
            lastFetch = time;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    icons.clear();
                }
            });
        }
    }

    /**
     * Rebinds the cells the grid shows.
     */
    public void updateStyles(GridView gridView) {
        notifyDataSetChanged();
        gridView.invalidateViews();
    }

    @Override
    public int getCount() {
        return styles.size();
    }

    @Override
    public Object getItem(int position) {
        return getStyle(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The style at position, or null.
     */
    public ClipInfo getStyle(int position) {
        if (position < 0 || position >= styles.size()) {
            return null;
        }
        return styles.get(position);
    }

    /**
     * Position of the style with this id, -1 when it is not in the grid.
     */
    public int getIndexOf(int styleId) {
        for (int i = 0; i < styles.size(); i++) {
            if (styles.get(i).id == styleId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Highlights position; -1 highlights none.
     */
    public void selectStyle(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectStyle(-1);
    }

    /**
     * The highlighted position, or the first style when none is highlighted: the style a new word
     * starts with.
     */
    public int getSelected() {
        return selected >= 0 ? selected : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.style_grid_item, parent, false);
        }
        ClipInfo info = styles.get(position);
        ((ImageView) convertView.findViewById(R.id.style_icon)).setImageBitmap(getIcon(info));
        CircleProgressBarView progress = (CircleProgressBarView) convertView.findViewById(R.id.ttf_pbar);
        boolean running = downloading.contains(info.id);
        progress.setVisibility(running ? View.VISIBLE : View.GONE);
        progressViews.values().remove(progress);
        if (running) {
            progressViews.put(info.id, progress);
        } else if (progressViews.get(info.id) == progress) {
            progressViews.remove(info.id);
        }
        convertView.findViewById(R.id.ttf_state).setVisibility(info.downloaded || running ? View.GONE : View.VISIBLE);
        convertView.setBackgroundColor(position == selected ? Color.rgb(0xFF, 0x8C, 0x00) : Color.TRANSPARENT);
        return convertView;
    }

    /**
     * The style's icon from the unpacked icon archive (PathUtils.getStylePath()/icon/name.png).
     */
    private Bitmap getIcon(ClipInfo info) {
        if (TextUtils.isEmpty(info.name)) {
            return null;
        }
        Bitmap icon = icons.get(info.name);
        if (null == icon) {
            File file = new File(new File(PathUtils.getStylePath(), "icon"), info.name + ".png");
            if (file.exists()) {
                icon = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (null != icon) {
                    icons.put(info.name, icon);
                }
            }
        }
        return icon;
    }

    /**
     * Downloads the style at position (its caption is the address) unless it is already running,
     * showing the progress in the cell's views.
     */
    public void updateProgress(final int position, ImageView stateView, CircleProgressBarView progressView) {
        final ClipInfo info = getStyle(position);
        if (null == info || info.downloaded || TextUtils.isEmpty(info.caption)) {
            return;
        }
        stateView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressViews.put(info.id, progressView);
        if (downloading.contains(info.id)) {
            return;
        }
        if (downloading.isEmpty()) {
            sendDownloading(true);
        }
        downloading.add(info.id);
        progressView.setProgress(0);
        new DownLoadUtils(info.id, info.caption, "zip").DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, final int percent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CircleProgressBarView view = progressViews.get(info.id);
                        if (!detached && null != view) {
                            view.setProgress(percent);
                        }
                    }
                });
            }

            @Override
            public void Finished(long id, String savePath) {
                boolean done = false;
                try {
                    String dir = FileUtils2.unzip(savePath, new File(PathUtils.getStylePath(), info.name).getAbsolutePath());
                    if (!TextUtils.isEmpty(dir) && SpecialManager.getInstance().loadStyle(new File(dir), info)) {
                        info.localPath = dir;
                        info.downloaded = true;
                        SpecialManager.getInstance().saveStyles(TrackManager.getInstance().getStyles());
                        done = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                new File(savePath).delete();
                finish(position, info, done);
            }

            @Override
            public void Canceled(long id) {
                finish(position, info, false);
            }
        });
    }

    private void finish(final int position, final ClipInfo info, final boolean done) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloading.remove(info.id);
                progressViews.remove(info.id);
                notifyDataSetChanged();
                if (downloading.isEmpty()) {
                    sendDownloading(false);
                }
                if (done) {
                    context.sendBroadcast(new Intent(subtitle ? "sub_downLoaded" : "special_downLoaded")
                            .putExtra("downloaded_item_position", position));
                }
            }
        });
    }

    private void sendDownloading(boolean running) {
        context.sendBroadcast(new Intent("action_show_right_btn").putExtra("item_is_downloading", running));
    }
}
