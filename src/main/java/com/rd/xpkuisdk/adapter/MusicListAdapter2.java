/*
 * Backs a pinned-section list of music entries and plays a preview of the one the user selects.
 * Rows are TreeNode objects: type 1 rows are pinned section titles, and other rows carry a
 * MusicInfo. Selecting a row goes through updatePlayer, which does one of two things. If the file
 * is not on disk, it starts a download whose callbacks post messages to the handler. If the file
 * is on disk, it reads the duration, sets up the row's range seek bar and calls preparePlayer,
 * whose async prepare comes back as MSG_PREPARED. selectedPosition, startTime, endTime, duration,
 * startOnPrepared and the single AudioPlayer are shared by every callback. Each visual update
 * finds the selected row through getCurrentItemView.
 */
package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.recorder.AudioPlayer;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.hb.views.PinnedSectionListView;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.DownloadMusicInfo;
import com.rd.xpkuisdk.model.MusicInfo;
import com.rd.xpkuisdk.Utils.TimeFormatter;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarBaidu;
import com.rd.xpkuisdk.ui.RangeSeekBarBaidu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements SectionIndexer over the sections list, and marks header rows as pinned for
 * PinnedSectionListView.
 */
public class MusicListAdapter2 extends BaseAdapter implements SectionIndexer, PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * Read by the MSG_PREPARED handler: when true, a freshly prepared player starts at once; when
     * false, it only gets its seek bar set up.
     */
    private boolean startOnPrepared = false;
    /**
     * Sentinel for "no row selected"; selectedPosition is compared with it before any previous row
     * is collapsed.
     */
    private final int noPosition = -1;

    /**
     * Stops the preview and empties both row and section lists; currentPath is left as it was.
     */
    public void clear() {
        selectedPosition = -1;
        if (null != player)
            player.stop();
        items.clear();
        sections.clear();
        notifyDataSetChanged();
    }

    /**
     * BaseAdapter needs each type to lie in 0..getViewTypeCount()-1, so TreeNode.type must be 0 or
     * 1.
     */
    @Override
    public int getItemViewType(int position) {
        return this.getNode(position).type;
    }

    /**
     * Only section titles (type 1) stay pinned at the top while scrolling.
     */
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 1;
    }

    /**
     * items holds every row in display order; sections holds only the header nodes, in the order
     * addSection received them.
     */
    private ArrayList<TreeNode> items = new ArrayList<TreeNode>();
    private ArrayList<TreeNode> sections = new ArrayList<TreeNode>();

    /**
     * A header's index in sections is its section index for getPositionForSection; the size
     * argument is not stored.
     */
    public void addSection(TreeNode treeNode, int size) {
        sections.add(treeNode);
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    /**
     * Maps a section index to a list row through the header's listPosition.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Clamps to the last section: with 3 sections, index 7 becomes 2; with none, the index
        // becomes -1 and the next check returns 0.
        if (sectionIndex >= sections.size()) {
            sectionIndex = sections.size() - 1;
        }
        if (sectionIndex < 0) {
            return 0;
        }
        return sections.get(sectionIndex).listPosition;
    }

    /**
     * position is clamped to the last row before lookup, and getNode falls back to the last row
     * for any other bad index.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (position >= getCount()) {
            position = getCount() - 1;
        }
        return getNode(position).sectionPosition;
    }

    /**
     * Two row layouts are recycled separately: items (0) and pinned titles (1).
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private Context context;
    private LayoutInflater inflater;
    private PinnedSectionListView listView;

    /**
     * Local path of the track to auto-select. getView selects the row whose file matches it while
     * nothing is selected; setData sets it and suspendUpdates clears it.
     */
    private String currentPath = "";

    public MusicListAdapter2(Context context) {
        this.context = context;
        this.selectedPosition = -1;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Replaces the rows and drops any selection, so the next bind can auto-select the row matching
     * path.
     */
    public void setData(ArrayList<TreeNode> objects, String path) {
        items.clear();
        items.addAll(objects);
        currentPath = path;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers cannot change the adapter's rows without notifyDataSetChanged.
     */
    public ArrayList<TreeNode> getItems() {
        return new ArrayList<>(items);
    }

    public void setListView(PinnedSectionListView list) {
        listView = list;
    }

    /**
     * Makes position the selected row: collapses the previous row, stops the player, then either
     * downloads the file or prepares playback over its full length. With reset false, choosing the
     * already-selected row does nothing; reset true forces a reload of the same row.
     */
    public void updatePlayer(View currentListItemView, int position, boolean reset) {
        if (null == currentListItemView) {
            return;
        }
        ImageView state_image = (ImageView) currentListItemView.findViewById(R.id.iv_select_music_state);
        currentListItemView.findViewById(R.id.artname).setVisibility(View.GONE);
        ExpRangeSeekBarBaidu mrangseekbar = (ExpRangeSeekBarBaidu) currentListItemView.findViewById(R.id.mrangseekbar);
        FrameLayout llRangeSeekBar = (FrameLayout) currentListItemView.findViewById(R.id.llRangeSeekBar);
        View mAdd = currentListItemView.findViewById(R.id.item_add);
        View child_hintview = currentListItemView.findViewById(R.id.child_hintview);
        currentListItemView.findViewById(R.id.cbHistoryCheck);
        TreeNode tempNode = getNode(position);
        MusicInfo randNode = tempNode.children;
        DownloadMusicInfo info = randNode.getInfo();
        // The old row is collapsed only if there was a selection. This has to happen before
        // selectedPosition changes at the assignment below, because getCurrentItemView locates
        // that row by selectedPosition.
        if (this.selectedPosition != this.noPosition) {
            if (this.selectedPosition == position && !reset) {
                return;
            }
            // Switching from one selection to another makes the new track start playing as soon as
            // it is prepared.
            setStartOnPrepared(true);
            View mLastSelect = getCurrentItemView();
            if (null != mLastSelect) {
                ExpRangeSeekBarBaidu tempSeekBar = (ExpRangeSeekBarBaidu) mLastSelect.findViewById(R.id.mrangseekbar);
                tempSeekBar.setOnRangeSeekBarChangeListener((RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long>) null);
                FrameLayout tempSeekBarLayout = (FrameLayout) mLastSelect.findViewById(R.id.llRangeSeekBar);
                mLastSelect.findViewById(R.id.item_add).setVisibility(View.INVISIBLE);
                tempSeekBarLayout.setVisibility(View.GONE);
                ImageView lastImageView = (ImageView) mLastSelect.findViewById(R.id.iv_select_music_state);
                lastImageView.setVisibility(View.GONE);
                mLastSelect.findViewById(R.id.child_hintview).setVisibility(View.GONE);
                // Rows in state 3 show a history checkbox when not selected, so the collapsed row
                // gets it back.
                if (this.items.get(this.selectedPosition).state == 3) {
                    mLastSelect.findViewById(R.id.cbHistoryCheck).setVisibility(View.VISIBLE);
                }
            }
        }

        // The player is stopped and reset before selectedPosition moves, so no audio from the old
        // track carries over.
        if (null != player) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
        }
        this.selectedPosition = position;
        // Refreshes the on-disk flag, since the file may have been written or removed since the
        // last check.
        info.checkExists();
        if (!info.isDownloaded()) {
            //没有下载
            startDownload(position, info);
        } else {
            // The full length becomes both duration and the end of the selection, so a newly
            // selected track covers 0..duration.
            this.duration = EnhanceVideoEditor.getMediaInfo(info.getLocalPath(), null, null);
            this.endTime = duration;

            if (null != mrangseekbar) {
                mrangseekbar.setRange(0l, (long) duration);
                mrangseekbar.setSelectedMinValue(0l);
                mrangseekbar.setSelectedMaxValue((long) duration);
                mrangseekbar.resetSlide();
                mrangseekbar.invalidate();
                mrangseekbar.resetSlide();
            }

            preparePlayer(0, duration);
            state_image.setVisibility(View.VISIBLE);
            mAdd.setVisibility(View.VISIBLE);
            llRangeSeekBar.setVisibility(View.VISIBLE);
            child_hintview.setVisibility(View.VISIBLE);
            mAdd.setOnClickListener(addListener);
            mrangseekbar.setOnRangeSeekBarChangeListener(seekBarListener);
            Intent intent = new Intent("action_showscansd");
            // Rows other than the last two broadcast bcanshowvalue true. With 10 rows, selecting
            // row 8 or 9 sends false and row 5 sends true.
            if (selectedPosition != getCount() - 1 && selectedPosition != getCount() - 2) {
                intent.putExtra("bcanshowvalue", true);
                context.sendBroadcast(intent);
            } else {
                intent.putExtra("bcanshowvalue", false);
                context.sendBroadcast(intent);
            }

        }
    }

    /**
     * Downloads the selected track's URL as an mp3. Progress, success and failure all reach the
     * handler as messages carrying position.
     */
    private void startDownload(final int position, final DownloadMusicInfo info) {
        // With no network, a toast is shown and nothing is queued.
        if (CoreUtils.checkNetworkInfo(context) == 0) {
            ToastUtils.showMessage(context, 0, R.string.please_check_network, 0);
            return;
        }
        // suspendUpdates sets downloading to null, so it is rebuilt here on the next download.
        if (null == downloading) {
            downloading = new ArrayList<String>();
        }
        // downloading holds URLs that are in progress, so a second tap on the same track does not
        // start a second transfer. The URL's hashCode is the download id.
        if (!downloading.contains(info.getUrl())) {
            DownLoadUtils downLoad = new DownLoadUtils(info.getUrl().hashCode(), info.getUrl(), fileExtension);
            downLoad.setMethod(false);
            // The spinner is shown on the selected row at once with progress 1, before the first
            // progress callback arrives.
            View currenView = getCurrentItemView();
            if (null != currenView) {
                currenView.findViewById(R.id.music_state).setVisibility(View.GONE);
                CircleProgressBarView currenreProgress = ((CircleProgressBarView) currenView.findViewById(R.id.music_pbar));
                if (null != currenreProgress) {
                    currenreProgress.setVisibility(View.VISIBLE);
                    currenreProgress.setProgress(1);
                }
            }
            // Every callback posts to the handler instead of touching views. Handler() was built
            // on the looper of the thread that created the adapter, so view work runs there.
            downLoad.DownFile(new IDownFileListener() {
                public void onProgress(long id, int progress) {
                    // arg1 carries the download id and arg2 the percentage; the handler only reads
                    // arg2.
                    if (null != handler) {
                        handler.obtainMessage(MSG_DOWNLOAD_PROGRESS, (int) id, progress).sendToTarget();
                    }

                }

                // The file at the track's local path is deleted, and the new download is renamed
                // onto that path, so checkExists then sees it.
                public void Finished(long id, String newPath) {
                    File oldFile = new File(info.getLocalPath());
                    File newFile = new File(newPath);
                    FileUtils.deleteAll(oldFile);
                    if (newFile.renameTo(oldFile)) {
                        if (null != handler) {
                            info.checkExists();
                            handler.obtainMessage(MSG_DOWNLOAD_FINISHED, position).sendToTarget();
                        }
                    } else {
                        // A failed rename is reported exactly like a cancelled download.
                        this.Canceled(id);
                    }
                }

                // Removing the URL lets the same track be downloaded again later.
                public void Canceled(long id) {
                    if (null != downloading) {
                        downloading.remove(info.getUrl());
                    }

                    if (null != handler) {
                        handler.obtainMessage(MSG_DOWNLOAD_FAILED, position).sendToTarget();
                    }

                }
            });
            // The URL is added only after DownFile has been called, so it is in the list while the
            // transfer runs.
            downloading.add(info.getUrl());
        }
    }

    /**
     * Re-prepares the selected track over the last saved range without auto-starting, since
     * startOnPrepared is cleared first.
     */
    public void resumePlayback() {
        if (this.selectedPosition != this.noPosition) {
            setStartOnPrepared(false);
            preparePlayer(startTime, endTime);
        }
    }

    /**
     * Stops audio and puts the seek bar and play icon back to the saved startTime..endTime.
     */
    public void resetPlayback() {
        if (null != player) {
            player.stop();
        }
        View currentView = getCurrentItemView();
        if (null != currentView) {
            ExpRangeSeekBarBaidu seekbar = (ExpRangeSeekBarBaidu) currentView.findViewById(R.id.mrangseekbar);
            if (null != seekbar) {
                seekbar.setSelectedMinValue((long) startTime);
                seekbar.setSelectedMaxValue((long) endTime);
                seekbar.resetSlide();
            }
            ((ImageView) currentView.findViewById(R.id.iv_select_music_state)).setImageResource(R.drawable.edit_music_play);
        }
    }

    private boolean suspended = false;

    public void resumeUpdates() {
        suspended = false;
    }

    /**
     * Unlike resumeUpdates, also rebinds the rows, but only if there are any.
     */
    public void resumeAndRefresh() {
        suspended = false;
        if (items != null && items.size() != 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * While suspended, the handler skips its follow-up updatePlayer after download results. All
     * downloads are force-cancelled and the in-progress list and currentPath are dropped.
     */
    public void suspendUpdates() {
        this.suspended = true;
        if (null != player) {
            player.stop();
        }

        View currentView = getCurrentItemView();
        if (null != currentView) {
            ExpRangeSeekBarBaidu seekbar = (ExpRangeSeekBarBaidu) currentView.findViewById(R.id.mrangseekbar);
            if (null != seekbar) {
                seekbar.resetSlide();
            }
        }
        // Cancels all downloads through DownLoadUtils, not only the ones this adapter started.
        DownLoadUtils.forceCancelAll();
        if (null != downloading) {
            currentPath = "";
            downloading.clear();
            downloading = null;
        }
    }

    /**
     * With handler null, the download callbacks stop posting. The player's listeners are removed
     * before it is released, and the field is nulled so preparePlayer builds a new player if it is
     * used again.
     */
    public void release() {
        handler = null;
        View currentView = getCurrentItemView();
        if (null != currentView) {
            ExpRangeSeekBarBaidu seekbar = (ExpRangeSeekBarBaidu) currentView.findViewById(R.id.mrangseekbar);
            if (null != seekbar) {
                seekbar.setOnRangeSeekBarChangeListener((RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long>) null);
            }
        }

        if (null != player) {
            player.setOnCompletionListener(null);
            player.setProgressListener(null);
            player.setOnPreparedListener(null);
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Runs from the player's completion callback. It rewinds to 0 and shows the play icon. The
     * seek bar is set back to the saved range rather than the played position.
     */
    private void onPlaybackCompleted() {
        setStartOnPrepared(false);
        if (null != player) {
            player.seekTo(0);
        }
        View currentView = getCurrentItemView();
        if (null != currentView) {
            ExpRangeSeekBarBaidu seekbar = (ExpRangeSeekBarBaidu) currentView.findViewById(R.id.mrangseekbar);
            if (null != seekbar) {
                seekbar.setSelectedMinValue((long) startTime);
                seekbar.setSelectedMaxValue((long) endTime);
                seekbar.resetSlide();
            }
            ((ImageView) currentView.findViewById(R.id.iv_select_music_state)).setImageResource(R.drawable.edit_music_play);
        }
    }

    private AudioPlayer player;

    /**
     * Loads the selected row's local file and limits playback to startime..endtime. The result
     * comes back asynchronously through preparedListener. startTime and endTime change only when
     * setDataSource does not throw, so a failed load keeps the previous range.
     */
    private void preparePlayer(int startime, int endtime) {
        if (null == player) {
            player = new AudioPlayer();
        } else {
            player.stop();
            player.reset();
        }
        // getNode falls back to the last row for an out-of-range index, so this may load a
        // different row's file rather than fail.
        TreeNode node = getNode(selectedPosition);
        if (null != node) {
            MusicInfo randNode = node.children;
            if (null != randNode) {
                String path = randNode.getInfo().getLocalPath();
                if (!TextUtils.isEmpty(path)) {
                    try {
                        player.setDataSource(path);
                        duration = EnhanceVideoEditor.getMediaInfo(path, null, null);
                        player.setTimeRange(startime, endtime);
                        startTime = startime;
                        endTime = endtime;
                        player.setProgressListener(progressListener);
                        player.setOnPreparedListener(preparedListener);
                        player.setOnErrorListener(errorListener);
                        player.setOnInfoListener(infoListener);
                        player.setOnCompletionListener(completionListener);
                        // Preparing is async: the seek bar is set up and playback may start only
                        // when MSG_PREPARED arrives.
                        player.prepareAsync();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Finds the selected row's view among the list's visible children, or returns null when it is
     * scrolled off.
     */
    private View getCurrentItemView() {
        if (null == this.listView) {
            return null;
        }
        int visibleStart = this.listView.getFirstVisiblePosition();
        // Adapter position minus first visible position gives the child index. For example,
        // selected 12 with 9 first visible gives child 3. A row above the screen gives a negative
        // index and returns null.
        int current = selectedPosition - visibleStart;
        if (current < 0) {
            return null;
        }
        try {
            return this.listView.getChildAt(current);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void pausePlayback() {
        if (null != player) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    private void startPlayback() {
        if (null != player) {
            player.start();
        }
        View currentView = getCurrentItemView();
        if (null != currentView) {
            ((ImageView) currentView.findViewById(R.id.iv_select_music_state)).setImageResource(R.drawable.edit_music_pause);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Called on MSG_PREPARED. The range is sized to the freshly read duration, the current thumbs
     * are kept, and the idle play icon is shown.
     */
    private void initSeekBar() {
        View currentView = getCurrentItemView();
        if (null != currentView) {
            ExpRangeSeekBarBaidu seekbar = (ExpRangeSeekBarBaidu) currentView.findViewById(R.id.mrangseekbar);
            ImageView playState = (ImageView) currentView.findViewById(R.id.iv_select_music_state);
            seekbar.setRange(0l, (long) duration);
            seekbar.setSelectedMinValue(seekbar.getSelectedMinValue());
            seekbar.setSelectedMaxValue(seekbar.getSelectedMaxValue());
            seekbar.invalidate();
            seekbar.resetSlide();
            seekbar.resetSlide();
            playState.setImageResource(R.drawable.edit_music_play);
        }
    }

    /**
     * Any bad index falls back to the last row: with 5 rows, both 7 and -1 return items[4]. The
     * result is null only when the list is empty.
     */
    public TreeNode getNode(int position) {
        try {
            return items.get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
            int tempPosion = items.size() - 1;
            if (tempPosion >= 0)
                return items.get(tempPosion);
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getNode(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Caches one row's child views so a recycled convertView skips findViewById.
     */
    private class ViewHolder {
        TextView titleView;
        ImageView stateIcon;
        TextView nameView;
        TextView artistView;
        View addButton;
        ExpRangeSeekBarBaidu rangeSeekBar;
        FrameLayout seekBarContainer;
        FrameLayout downloadLayout;
        TextView durationView;
        View hintView;
        CheckBox checkBox;
        View contentView;
        View itemRoot;
    }

    /**
     * One layout serves both row types. Headers show only the title. Items show name, duration and
     * download state, and the selected item also shows the play icon, range seek bar and add
     * button.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final TreeNode node = getNode(position);
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.xpk_mymusic_child, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.node_title);
            holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_select_music_state);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbHistoryCheck);
            holder.nameView = (TextView) convertView.findViewById(R.id.songname);
            holder.artistView = (TextView) convertView.findViewById(R.id.artname);
            holder.addButton = convertView.findViewById(R.id.item_add);
            holder.contentView = convertView.findViewById(R.id.mymusic_item_content);
            holder.itemRoot = convertView.findViewById(R.id.mymusic_item);
            holder.rangeSeekBar = (ExpRangeSeekBarBaidu) convertView.findViewById(R.id.mrangseekbar);
            holder.rangeSeekBar.resetSlide();
            holder.seekBarContainer = (FrameLayout) convertView.findViewById(R.id.llRangeSeekBar);
            holder.durationView = (TextView) convertView.findViewById(R.id.duration);
            holder.downloadLayout = (FrameLayout) convertView.findViewById(R.id.music_down_layout);
            // One toggle listener is made per row view and kept as the icon's tag. It always acts
            // on the shared player, whatever row it belongs to.
            PlayToggleListener playtoggle = new PlayToggleListener();
            holder.stateIcon.setOnClickListener(playtoggle);
            holder.stateIcon.setTag(playtoggle);
            // The checkbox writes into whichever node is currently in its tag, so it follows the
            // row the view is bound to.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((TreeNode) buttonView.getTag()).checked = isChecked;
                }
            });
            holder.hintView = convertView.findViewById(R.id.child_hintview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            PlayToggleListener playtoggle = (PlayToggleListener) holder.stateIcon.getTag();
        }
        // The tag must be set before setChecked below. setChecked fires the listener, which would
        // otherwise write into the node this recycled view showed before.
        holder.checkBox.setTag(node);

        // A header hides the item content, and its title is also hidden for states 2 and 3.
        if (node.type == 1) {
            holder.contentView.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(node.text);
            convertView.findViewById(R.id.viewDivider).setVisibility(View.GONE);
            convertView.findViewById(R.id.viewTopDivider).setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(parent.getResources().getColor(R.color.transparent));
            if (node.state == 2 || node.state == 3) {
                holder.titleView.setVisibility(View.GONE);
            }
        } else {
            convertView.findViewById(R.id.viewDivider).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.viewTopDivider).setVisibility(View.GONE);
            convertView.setBackgroundColor(0);
            holder.titleView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            MusicInfo musicInfo = node.children;
            holder.nameView.setText(musicInfo.getInfo().getName());
            musicInfo.getInfo().checkExists();
            // The download box shows only for tracks that are neither on disk nor listed as
            // downloading.
            boolean isDownloading = (null != downloading && downloading.contains(musicInfo.getInfo().getUrl()));
            boolean isNative = musicInfo.getInfo().isDownloaded();
            boolean isShow = !isNative && !isDownloading;
            int visibility = isShow ? View.VISIBLE : View.GONE;
            holder.downloadLayout.setVisibility(visibility);
            if (!isShow) {
                convertView.findViewById(R.id.music_state).setVisibility(View.GONE);
                convertView.findViewById(R.id.music_pbar).setVisibility(View.GONE);
            } else {
                if (isDownloading) {
                    convertView.findViewById(R.id.music_state).setVisibility(View.GONE);
                    convertView.findViewById(R.id.music_pbar).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.music_state).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.music_pbar).setVisibility(View.GONE);
                }
            }
            // The artist text is cleared for every state except 0 and 2.
            if (node.state != 2 && node.state != 0) {
                holder.artistView.setText("");
            }
            holder.durationView.setText(TimeFormatter.format(musicInfo.getInfo().getDuration()));

            // The selected row shows the saved startTime..endTime over 0..duration and gets the
            // seek and add listeners.
            if (position == this.selectedPosition) {
                if (duration > 0) {
                    holder.rangeSeekBar.setRange(0l, (long) duration);
                }
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.seekBarContainer.setVisibility(View.VISIBLE);
                holder.rangeSeekBar.setRange(0l, (long) duration);
                holder.rangeSeekBar.setSelectedMaxValue(Long.valueOf(endTime));
                holder.rangeSeekBar.setSelectedMinValue(Long.valueOf(startTime));
                holder.rangeSeekBar.setOnRangeSeekBarChangeListener(seekBarListener);
                holder.hintView.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.addButton.setOnClickListener(addListener);
                holder.artistView.setVisibility(View.GONE);
            } else {
                // Unselected rows lose their listeners so stale seek-bar events cannot reach the
                // shared selection state.
                if (node.state == 3) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(node.checked);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                holder.seekBarContainer.setVisibility(View.GONE);
                holder.stateIcon.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.INVISIBLE);
                holder.hintView.setVisibility(View.GONE);
                holder.addButton.setOnClickListener(null);
                holder.rangeSeekBar.setOnRangeSeekBarChangeListener((RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long>) null);
                // When nothing is selected, binding the row whose file matches currentPath selects
                // it and loads it.
                if (TextUtils.equals(this.currentPath, musicInfo.getInfo().getLocalPath()) && this.selectedPosition == this.noPosition) {
                    updatePlayer(convertView, position, true);
                }
            }
        }
        return convertView;
    }

    /**
     * One list row: either a section title or a music entry.
     */
    public static class TreeNode {
        /**
         * 1 marks a pinned section title; other values mark music items.
         */
        public int type = 0;


        @Override
        public String toString() {
            return "TreeNode [type=" + type + ", text=" + text + ", childs=" + (null != children ? children.toString() : "null")
                    + ", sectionPosition=" + sectionPosition + ", listPosition="
                    + listPosition + "]";
        }

        /**
         * Title text shown for header rows.
         */
        public String text;
        /**
         * Track data for item rows; updatePlayer and getView read it, so item rows need it set.
         */
        public MusicInfo children;
        /**
         * Read by getSectionForPosition to map a row to its section.
         */
        public int sectionPosition;
        /**
         * Read by getPositionForSection to map a section's header to its list row.
         */
        public int listPosition;
        /**
         * State values change the visuals: 2 and 3 hide header titles, 3 shows the checkbox, and
         * only 0 and 2 keep artist text.
         */
        public int state = 0;
        /**
         * Checkbox value; the row's checkbox listener and setAllChecked write it.
         */
        public boolean checked = false;
    }

    public void setStartOnPrepared(boolean startOnPrepared) {
        this.startOnPrepared = startOnPrepared;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Sets every row, headers included, then rebinds so checkboxes show the change.
     */
    public void setAllChecked(boolean checked) {
        Iterator<TreeNode> iterator = items.iterator();
        while (iterator.hasNext()) {
            iterator.next().checked = checked;
        }
        notifyDataSetChanged();
    }

    /**
     * Adapter index of the row being previewed, or noPosition. It is public, so outside code can
     * change it without going through updatePlayer.
     */
    public int selectedPosition = noPosition;


    private final String fileExtension = "mp3";
    /**
     * URLs currently being downloaded; getView reads it to choose the row's download indicator.
     */
    private ArrayList<String> downloading = new ArrayList<>();
    /**
     * Moves the selected row's seek-bar progress to the player's current position on each tick.
     */
    private AudioPlayer.onProgressListener progressListener = new AudioPlayer.onProgressListener() {
        @Override
        public void onProgress(int msec) {
            View currentView = getCurrentItemView();
            if (null != currentView) {
                if (null != player) {
                    ExpRangeSeekBarBaidu seekbar = (ExpRangeSeekBarBaidu) currentView.findViewById(R.id.mrangseekbar);
                    seekbar.setProgress(player.getCurrentPosition());
                }
            }
        }
    };

    /**
     * Hands preparation off to the handler so the seek bar is set up and playback starts there.
     */
    private AudioPlayer.OnPreparedListener preparedListener = new AudioPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(AudioPlayer mp) {
            handler.sendEmptyMessage(MSG_PREPARED);
        }
    };

    private AudioPlayer.OnCompletionListener completionListener = new AudioPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(AudioPlayer mp) {
            onPlaybackCompleted();
        }
    };
    private AudioPlayer.OnErrorListener errorListener = new AudioPlayer.OnErrorListener() {
        @Override
        public boolean onError(AudioPlayer mp, int what, int extra) {
            return false;
        }
    };
    private AudioPlayer.OnInfoListener infoListener = new AudioPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(AudioPlayer mp, int what, int extra) {
            return false;
        }
    };

    /**
     * Range chosen on the seek bar. It is reused by resumePlayback, resetPlayback,
     * onPlaybackCompleted and getView.
     */
    private int startTime = 0;
    private int endTime = 10000;

    /**
     * Sends the chosen clip as a broadcast with action action_add_listener, holding the
     * AudioMusicInfo under content_string.
     */
    private void sendAddBroadcast(AudioMusicInfo audio) {
        Intent it = new Intent("action_add_listener");
        it.putExtra("content_string", audio);
        context.sendBroadcast(it);
    }

    /**
     * Keeps startTime and endTime in step with the bar. A drag pauses playback, and releasing the
     * drag re-prepares from the release point and auto-starts.
     */
    private RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long> seekBarListener = new RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long>() {
        private int startValue = 0;
        private int endValue = 0;
        View itemView;

        @Override
        public void onRangeChanged(RangeSeekBarBaidu<?> bar, Long minValue, Long maxValue) {
            // Both thumbs go into the shared range, so later re-prepares and rebinds use the
            // user's choice.
            startValue = minValue.intValue();
            endValue = maxValue.intValue();
            startTime = startValue;
            endTime = endValue;
            if (null != itemView) {
                ExpRangeSeekBarBaidu mrangseekbar = (ExpRangeSeekBarBaidu) itemView.findViewById(R.id.mrangseekbar);
                if (null != mrangseekbar) {
                    mrangseekbar.setSelectedMinValue(minValue);
                }
            }
        }

        // Playback restarts at the release position, not at the left thumb. For example, releasing
        // at 4000 with endTime 9000 plays 4000..9000, and startTime becomes 4000.
        @Override
        public void onStopTrackingTouch(long currentPos) {
            startValue = (int) currentPos;
            startTime = startValue;
            startOnPrepared = true;
            preparePlayer(startValue, endTime);
        }

        // The row view is cached here so onRangeChanged can update the same bar during the drag.
        @Override
        public void onStartTrackingTouch(long currentPos) {
            itemView = getCurrentItemView();
            if (null != itemView) {
                ((ImageView) itemView.findViewById(R.id.iv_select_music_state)).setImageResource(R.drawable.edit_music_play);
                ExpRangeSeekBarBaidu range = (ExpRangeSeekBarBaidu) itemView.findViewById(R.id.mrangseekbar);
                if (null != range) {
                    range.resetSlide();
                }
            }
            pausePlayback();
        }
    };

    /**
     * Sends the selected track's local path, name and duration, plus the thumbs read straight from
     * the visible seek bar. Nothing is sent when the row is off screen.
     */
    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View view = getCurrentItemView();
            if (null != view) {
                ExpRangeSeekBarBaidu mrangseekbar = (ExpRangeSeekBarBaidu) view.findViewById(R.id.mrangseekbar);
                if (null != mrangseekbar) {
                    MusicInfo info = getNode(selectedPosition).children;
                    DownloadMusicInfo dinfo = info.getInfo();
                    Long minv = mrangseekbar.getSelectedMinValue();
                    Long maxv = mrangseekbar.getSelectedMaxValue();
                    AudioMusicInfo audio = new AudioMusicInfo(dinfo.getLocalPath(), dinfo.getName(), minv.intValue(), maxv.intValue(), (int) dinfo.getDuration());
                    sendAddBroadcast(audio);
                }
            }
        }
    };


    /**
     * Play/pause toggle for the shared player; it does nothing before the first preparePlayer.
     */
    private class PlayToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            View currentView = getCurrentItemView();
            if (null != player) {
                if (player.isPlaying()) {
                    player.pause();
                    if (null != currentView) {
                        ((ImageView) currentView.findViewById(R.id.iv_select_music_state)).setImageResource(R.drawable.edit_music_play);
                    }
                } else {
                    player.start();
                    // Later re-prepares, such as after a seek, keep playing because
                    // startOnPrepared stays true.
                    setStartOnPrepared(true);
                    if (null != currentView) {
                        ((ImageView) currentView.findViewById(R.id.iv_select_music_state)).setImageResource(R.drawable.edit_music_pause);
                    }
                }
            }
        }
    }

    /**
     * Message codes for the handler. MSG_PREPARED comes from the player and the 2001-2003 codes
     * come from download callbacks.
     */
    private final int MSG_PREPARED = 1;
    private int duration;

    private final int MSG_DOWNLOAD_PROGRESS = 2001;
    private final int MSG_DOWNLOAD_FINISHED = 2002;
    private final int MSG_DOWNLOAD_FAILED = 2003;
    /**
     * Applies every async result to the selected row's view. All three download cases act on
     * getCurrentItemView, not on the position carried in the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The download box is restored and the add button hidden, then the selection is
                // cleared so the row can be tapped again.
                case MSG_DOWNLOAD_FAILED: {
                    View currentView = getCurrentItemView();
                    if (null != currentView) {
                        currentView.findViewById(R.id.music_state).setVisibility(View.VISIBLE);
                        currentView.findViewById(R.id.music_down_layout).setVisibility(View.VISIBLE);
                        currentView.findViewById(R.id.music_pbar).setVisibility(View.GONE);
                        currentView.findViewById(R.id.item_add).setVisibility(View.GONE);
                    }
                    selectedPosition = noPosition;
                    notifyDataSetChanged();
                    if (!suspended) {
                        updatePlayer(getCurrentItemView(), selectedPosition, true);
                    }
                }
                break;
                // The selection is kept, and updatePlayer with reset true reloads the same row, so
                // the downloaded file is prepared without the same-row early return.
                case MSG_DOWNLOAD_FINISHED: {
                    View currentView = getCurrentItemView();
                    if (null != currentView) {
                        currentView.findViewById(R.id.music_state).setVisibility(View.GONE);
                        currentView.findViewById(R.id.music_down_layout).setVisibility(View.GONE);
                        currentView.findViewById(R.id.music_pbar).setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();
                    if (!suspended) {
                        updatePlayer(getCurrentItemView(), selectedPosition, true);
                    }
                }
                break;
                // arg2 is the percentage from onProgress. The spinner is shown again in case a
                // rebind hid it.
                case MSG_DOWNLOAD_PROGRESS: {
                    View currentView = getCurrentItemView();
                    if (null != currentView) {
                        CircleProgressBarView currenreProgress = ((CircleProgressBarView) currentView.findViewById(R.id.music_pbar));
                        if (null != currenreProgress) {
                            currenreProgress.setProgress(msg.arg2);
                            if (currenreProgress.getVisibility() != View.VISIBLE) {
                                currenreProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                break;
                // The seek bar is sized to the new duration first; playback starts only if the
                // caller asked for it through startOnPrepared.
                case MSG_PREPARED: {
                    initSeekBar();
                    if (startOnPrepared) {
                        startPlayback();
                    }
                }
                break;
            }
        }
    };
}
