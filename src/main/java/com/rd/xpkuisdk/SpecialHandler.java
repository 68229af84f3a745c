package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.cache.HttpImageFetcher;
import com.rd.cache.ImageCache;
import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.net.JSONObjectEx;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.util.LogUtils;
import com.rd.xpkuisdk.adapter.StyleAdapter;
import com.rd.xpkuisdk.database.SpecialManager;
import com.rd.xpkuisdk.manager.TrackManager;
import com.rd.xpkuisdk.model.ClipInfo;
import com.rd.xpkuisdk.model.FontInfo;
import com.rd.xpkuisdk.model.IntRange;
import com.rd.xpkuisdk.model.MediaSize;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.subtitle.ResultCallback;
import com.rd.xpkuisdk.subtitle.SubtitleRenderer;
import com.rd.xpkuisdk.ui.AudioSegment;
import com.rd.xpkuisdk.ui.AutoTransitionDialog;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.xpkuisdk.ui.SizePicker;
import com.rd.xpkuisdk.ui.TextStickerView;
import com.rd.xpkuisdk.ui.ThumbListener;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.ui.TimeLine;
import com.rd.xpkuisdk.Utils.ErrorToast;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.Utils.StyleUtils;
import com.rd.xpkuisdk.Utils.BackgroundTasks;
import com.rd.xpkuisdk.Utils.TimeFormatter;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollCallback;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most members touch views and so run on the UI thread; loadStylesTask is handed to
 * BackgroundTasks.execute and sends its view work back through styleGridView.post and handler.
 */
class SpecialHandler {
    /**
     * Set by showEditor. When true, checkPendingChanges returns 1 at once and
     * hideEditorAndShowSaved leaves the panel on screen.
     */
    private boolean isPreview;
    private Callback callback;
    /**
     * Toggled by foldIcon and onRadioChecked and reset to false by showStyleMenu; foldIcon is only
     * looked up in special mode, so only that mode changes this through the icon.
     */
    private boolean isFolded;
    private View rootView, specialContainer, wordHintView, subtitleAddLayout, specialMenuLayout;
    /**
     * Read through isActive, which gates the scroll callbacks, setPlayIcon and setLoadingState;
     * showEditor and showStyleMenu set it, and hiding the editor clears it.
     */
    private boolean active = false;
    /**
     * True from the moment addClickListener creates a new word until commitWord; meanwhile seekTo
     * stretches currentWord's end to the playback position and updateButtons leaves the buttons
     * untouched.
     */
    private boolean isAdding = false;
    private FrameLayout overlayLayer;
    private TextView timeText, progressText, saveButton;
    private RadioButton radioUnclassified, radioFunny, radioMore;
    private SizePicker sizePicker;
    private TimelineHorizontalScrollView timelineScroll;
    private GridView styleGridView;
    /**
     * Copies made with the WordInfo copy constructor by loadWords(true), so showCancelDialog can
     * restore each word's fields by index with copyFrom.
     */
    private ArrayList<WordInfo> originalWordList = new ArrayList<>();
    /**
     * The working list. loadWords fills it with the timeline's own objects, and saveWord replaces
     * an entry with currentWord by id.
     */
    ArrayList<WordInfo> wordList = new ArrayList<>();
    private ImageView addButton, foldIcon, playerStateIcon;
    private TextView addLabel;
    private Button deleteButton;
    private boolean isSpecial;
    /**
     * viewWidth and viewHeight are the overlay size in pixels, reread in showEditor; every ratio
     * stored on a WordInfo is multiplied or divided by them. A view whose id equals lastId is kept
     * by updateVisibleWords and removeOffscreenWords; saveWord and resetWord put it back to 0.
     */
    int viewWidth = 1024, viewHeight = 1024, lastId = 0;
    Context context;
    private LinearLayout subtitleLineLayout;
    private TimeLine sizeTimeLine;
    private LinearLayout sizeLayout;
    /**
     * Set by a thumb drag; checkPendingChanges treats it as a change even when the lists compare
     * equal, and hideEditorAndShowSaved clears it.
     */
    private boolean userChanged = false;
    private HttpImageFetcher imageFetcher;
    private ThumbNailLine thumbLine;
    /**
     * The sticker view now being edited, distinct from player, which plays the video.
     */
    TextStickerView currentPlayer;
    private EditorPlayer player;
    /**
     * Either a copy of a wordList entry or a new word; saveWord puts it back into wordList by id.
     */
    private WordInfo currentWord;
    private final String TAG = "specialHandler";
    /** Labels of the add button and the style download broadcast; SubtitleController sets its own. */
    int addTextId = R.string.add_special, editTextId = R.string.special_edit;
    /**
     * Passed to the StyleAdapter constructor each time showEditor builds a new adapter.
     */
    boolean subtitleStyles = false;
    /**
     * Looks up all views and wires the listeners. In special mode the add, label and delete views
     * come from specialContainer, the grid gets 8 columns and the fold icon is wired; otherwise
     * they come from rootView together with progressText, which updateTimeText uses instead of
     * timeText.
     */
    public SpecialHandler(View root, EditorPlayer player, FrameLayout overlayLayer, Callback callback, View specialContainer,
                          boolean isSpecial, TextView timeText) {
        this.player = player;
        this.rootView = root;
        this.callback = callback;
        this.specialContainer = specialContainer;
        this.isSpecial = isSpecial;
        this.timeText = timeText;
        // Grid icons are cached as PNG under the image cache path with a memory-cache fraction of
        // 0.1.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(root.getContext(), PathUtils.getImageCachePath());
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.setMemCacheSizePercent(0.1f);
        imageFetcher = new HttpImageFetcher(root.getContext(),252,222);
        imageFetcher.addImageCache(root.getContext(), cacheParams);
        this.overlayLayer = overlayLayer;
        context = rootView.getContext();
        styleGridView = (GridView) rootView.findViewById(R.id.special_style_gridview);
        if (isSpecial) {
            TextView title = (TextView) rootView.findViewById(R.id.tvTitle);

            title.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.land_edit_special, 0, 0);
            title.setText(R.string.special);
            foldIcon = (ImageView) rootView.findViewById(R.id.ivSpFold);
            addButton = (ImageView) specialContainer.findViewById(R.id.add_special);
            addLabel = (TextView) specialContainer.findViewById(R.id.tv_add_special);
            deleteButton = (Button) specialContainer.findViewById(R.id.subtitle_del_item);
            styleGridView.setNumColumns(8);
            // The value passed to onVisibilityChanged equals the new isFolded value, and the arrow
            // drawable flips along with it.
            foldIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFolded) {
                        SpecialHandler.this.callback.onVisibilityChanged(false);
                        foldIcon.setBackgroundResource(R.drawable.land_sub_arrow_down);
                    } else {
                        SpecialHandler.this.callback.onVisibilityChanged(true);
                        foldIcon.setBackgroundResource(R.drawable.land_sub_arrow_up);
                    }
                    isFolded = !isFolded;
                }
            });
        } else {
            addButton = (ImageView) rootView.findViewById(R.id.add_subtitle);
            addLabel = (TextView) rootView.findViewById(R.id.tv_add_subtitle);
            deleteButton = (Button) rootView.findViewById(R.id.subtitle_del_item);
            progressText=(TextView) rootView.findViewById(R.id.tvAddProgress);
        }
        specialMenuLayout = rootView.findViewById(R.id.special_menu_layout);
        // The listener fields are declared further down, but Java runs field initializers before
        // the constructor body, so they are already set here.
        addButton.setOnClickListener(addClickListener);
        playerStateIcon = (ImageView) rootView.findViewById(R.id.ivPlayerState);
        subtitleAddLayout = rootView.findViewById(R.id.subtitle_add_layout);
        radioFunny = (RadioButton) rootView.findViewById(R.id.funny);
        radioUnclassified = (RadioButton) rootView.findViewById(R.id.unclassified);
        radioMore = (RadioButton) rootView.findViewById(R.id.special_more);
        timelineScroll = (TimelineHorizontalScrollView) rootView.findViewById(R.id.priview_subtitle_line);
        timelineScroll.setScrollable(true);
        subtitleLineLayout = (LinearLayout) rootView.findViewById(R.id.subtitleline_media);
        thumbLine = (ThumbNailLine) rootView.findViewById(R.id.subline_view);
        timelineScroll.setScrollListener(scrollListener);
        timelineScroll.setScrollCallback(scrollCallback);
        styleGridView.setOnItemClickListener(styleClickListener);
        thumbLine.setThumbListener(thumbListener);
        wordHintView = rootView.findViewById(R.id.word_hint_view);
        saveButton = (TextView) rootView.findViewById(R.id.save_special);
        saveButton.setOnClickListener(saveClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
        sizePicker = (SizePicker) rootView.findViewById(R.id.subtitle_sizepicker);
        sizeTimeLine = (TimeLine) rootView.findViewById(R.id.timeline_size);
        sizeLayout = (LinearLayout) rootView.findViewById(R.id.subtitle_size_linearlayout);
        sizeTimeLine.setScrollListener(sizeListener);
        RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.sp_rg);
        rg.setOnCheckedChangeListener(radioListener);
    }

    /**
     * While setLoadingState has marked a load in progress, a tap only shows the loading toast;
     * otherwise it saves the sticker and closes the style menu through finishEditing.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isLoading) {
                ToastUtils.showLoading(context, context.getString(R.string.isloading));
            } else {
                ToastUtils.dismissLoading();
                finishEditing();
            }
        }
    };
    /**
     * Deletes the word under the current scroll position, which need not be the word last edited.
     * Its view is removed from the overlay and released, and resetWord then drops the thumb
     * segment and the list entry.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentWord = getWordAt(timelineScroll.getPosition());
            if (null != currentWord) {
                View cv = overlayLayer.findViewById(currentWord.getId());
                if (null != cv) {
                    overlayLayer.removeView(cv);
                    ((TextStickerView) cv).release();
                }
                resetWord(currentWord.getId());
            }
            currentWord = null;
        }
    };

    /**
     * Timeline scroll lifecycle. Each step follows the same order: seek the player, remove views
     * out of range, create views in range, show the time, then select the word under the position.
     */
    private ScrollCallback scrollCallback = new ScrollCallback() {
        @Override
        public void onScrollStart() {
            if (isActive()) {
                // Starting a scroll while a new word is open commits it instead of moving the
                // playback.
                if (isAdding) {
                    commitWord();
                } else {
                    player.pause();
                    int position = timelineScroll.getPosition();
                    player.seekTo(position);
                    removeOffscreenWords(position);
                    updateVisibleWords(position);
                    updateTimeText(position);
                    selectWordAt(position);
                }
            }
        }

        @Override
        public void onScrollChanged() {
            if (isActive()) {
                int position = timelineScroll.getPosition();
                player.seekTo(position);
                removeOffscreenWords(position);
                updateVisibleWords(position);
                updateTimeText(position);
                selectWordAt(position);
            }
        }

        // Unlike the other two callbacks this one does not seek the player; thumb drags and
        // hidePanel also call it just to refresh the overlay and buttons for the current position.
        @Override
        public void onScrollEnd() {
            if (isActive()) {
                timelineScroll.stopScroll();
                int position = timelineScroll.getPosition();
                removeOffscreenWords(position);
                updateVisibleWords(position);
                updateTimeText(position);
                selectWordAt(position);
            }
        }
    };

    void onResume() {
        refresh();
    }

    private void refresh() {
        if (null != styleAdapter) {
            styleAdapter.onResume();
        }
    }

    void onDetach() {
        if (null != styleAdapter) {
            styleAdapter.onDetach();
        }
    }

    /**
     * Detaches every listener and nulls thumbLine, the listener fields and handler, so no other
     * method that uses them may run afterwards; this must be the last call on the instance.
     */
    void clear() {
        if (null != wordList) {
            wordList.clear();
        }
        thumbLine.release();
        if (null != styleAdapter) {
            styleAdapter.release();
            styleAdapter = null;
        }
        timelineScroll.setScrollListener((ScrollListener) null);
        timelineScroll.setScrollCallback((ScrollCallback) null);
        sizeTimeLine.setScrollListener((ScrollListener) null);
        styleGridView.setOnItemClickListener(null);
        thumbLine.setThumbListener((ThumbListener) null);
        thumbLine = null;
        sizeListener = null;
        scrollCallback = null;
        scrollListener = null;
        styleClickListener = null;
        thumbListener = null;
        loadStylesTask = null;
        // Pending MSG_REFRESH messages are dropped before the handler reference goes away, so they
        // never reach the released adapter.
        handler.removeMessages(MSG_REFRESH);
        handler = null;
    }

    /**
     * Special mode clamps negative positions to 0 and uses TimeFormatter.format on timeText; the
     * other mode writes TimeFormatter.formatDuration to progressText with no clamping.
     */
    private void updateTimeText(int position) {
        if (isSpecial) {
            if (position < 0) {
                position = 0;
            }
            timeText.setText(TimeFormatter.format(position));
        } else {
            progressText.setText(TimeFormatter.formatDuration(position));
        }
    }

    private AdapterView.OnItemClickListener styleClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onStyleItemClick(position);
        }
    };

    /**
     * Applies the style at grid position to currentWord and the sticker, or starts its download. A
     * downloaded style requires currentWord to be non-null. The style name is only overwritten
     * while the word's scale is exactly 1.0f.
     */
    private void onStyleItemClick(int position) {
        ClipInfo info = styleAdapter.getStyle(position);
        if (null == info) {
            LogUtils.error("specialhandler....onstyleitem..", "info==null");
            return;
        }
        if (info.downloaded) {
            currentWord.setStyleId(info.id);
            if (currentWord.getScale() == 1.0f) {
                currentWord.setStyleName(info.styleName);
            }
            styleAdapter.selectStyle(position);
            if (null != currentPlayer) {
                // A word already in wordList keeps its saved style info; a word not saved yet
                // takes the clip's default.
                if (indexOfWord(currentWord.getId()) >= 0) {
                    currentPlayer.setStyleInfo(currentWord.getStyleInfo());
                } else {
                    currentPlayer.setStyleInfo(info.styleInfo);
                }
                if (info.frames.size() > 0) {
                    currentPlayer.applyClip(true, info, (int) (currentWord.getEnd() - currentWord.getStart()), true, currentPlayer.getScale());
                }
                int cx = 0, cy = 0;
                // The saved center is used only when both coordinates differ from 0.5; for a
                // position of (0.5, 0.3) the x test fails, so the clip's default center is used.
                if (currentWord.getPosition()[0] != 0.5 && currentWord.getPosition()[1] != 0.5) {
                    cx = (int) (viewWidth * currentWord.getPosition()[0]);
                    cy = (int) (viewHeight * currentWord.getPosition()[1]);
                } else {
                    cx = (int) (viewWidth * info.center[0]);
                    cy = (int) (viewHeight * info.center[1]);
                }
                currentPlayer.setCenter(new Point(cx, cy));
                // Mode 0 styles show the media size's text and take the clip; any other mode
                // clears the text.
                if (info.mode == 0) {
                    if (null != info.getMediaSize()) {
                        currentPlayer.setText(info.getMediaSize().getText());
                    }
                    currentPlayer.setClip(info);
                } else {
                    currentPlayer.setText("");
                }
            }
        } else {
            // not downloaded yet: let the adapter start the download and show its progress in the grid cell
            int count = position - styleGridView.getFirstVisiblePosition();
            View v = styleGridView.getChildAt(count);
            if (null != v) {
                styleAdapter.updateProgress(position, (ImageView) v.findViewById(R.id.ttf_state),
                        (CircleProgressBarView) v.findViewById(R.id.ttf_pbar));
            }
        }
    }

    /**
     * Reacts to dragging a segment on the thumb line.
     */
    private ThumbListener thumbListener = new ThumbListener() {
        @Override
        public void onDragStart() {
            // Refreshes the overlay and buttons for the current scroll position before the drag
            // changes anything.
            scrollCallback.onScrollEnd();
        }

        // Updates the word's range in place as the thumb moves and redraws the overlay at the
        // segment's midpoint, marking the session as changed.
        @Override
        public void onDragMove(int wordId, int start, int end) {
            userChanged = true;
            if(player!=null){
                player.pause();
            }
            int index = indexOfWord(wordId);
            if (index >= 0) {
                WordInfo word = wordList.get(index);
                if (null == word || wordId != word.getId()) {
                    return;
                }
                word.setStart(start);
                word.setEnd(end);
                wordList.set(index, word);
                centerWord(word);
            }
        }

        // While the drag hint is still due, only the hint dialog shows, centered over the thumb;
        // bounds of [100, 300] give a center of 200. Otherwise the word becomes the edited copy,
        // and after a move its sticker is rebuilt from scratch.
        @Override
        public void onDragEnd(boolean bMove, int wordId) {
            if(player!=null){
                player.pause();
            }
            if(ExportFlags.shouldShowDragHint()){
                int[] bounds=thumbLine.getThumbBounds(wordId);
                if(null!=bounds) {
                    int center = (bounds[0]+bounds[1])/2;
                    AutoTransitionDialog.show(thumbLine, true, true, 120, true, center, new AutoTransitionDialog.AutoTransitionListener() {
                        @Override
                        public void onFinish() {
                            ExportFlags.setDragHintShown();
                        }
                    }, R.string.drag_for_sp, 0.5);
                }
            }else {
                int index = indexOfWord(wordId);
                if (index >= 0) {
                    WordInfo word = wordList.get(index);
                    currentWord = new WordInfo(word);
                    updateButtons(currentWord);
                    if (bMove) {
                        overlayLayer.removeAllViews();
                        if(null!=currentPlayer) {
                            currentPlayer.release();
                            currentPlayer=null;
                        }
                        showCurrentWordView();
                    }
                }
            }
        }
    };

    /**
     * Redraws the overlay at the middle of the word's range: start 1000 and end 3000 give 2000.
     */
    private void centerWord(WordInfo word) {
        if (null != word) {
            int center = (int) (word.getStart() + (word.getEnd() - word.getStart()) / 2);
            updateVisibleWords(center);
            removeOffscreenWords(center);
        }
    }

    /**
     * Linear scan of wordList by id; the first match wins and -1 means the id is absent.
     */
    private synchronized int indexOfWord(int wordId) {
        int index = -1;
        for (int i = 0; i <wordList.size(); i++) {
            if (wordId == wordList.get(i).getId()) {
                index = i;
                break;
            }
        }
        return index;
    }

    private WordInfo getWordById(int wordId) {
        int index = indexOfWord(wordId);
        return (index != -1) ? wordList.get(index) : null;
    }

    /**
     * Silently does nothing when the id is absent.
     */
    private void removeWord(int wordId) {
        int index = indexOfWord(wordId);
        if (index > -1 && index <= wordList.size() - 1) {
            wordList.remove(index);
        }
    }

    /**
     * Rebuilds wordList from the timeline, calling init on each entry. wordList holds the
     * timeline's own objects, while only originalWordList gets copies, and only when asOriginal is
     * true.
     */
    private void loadWords(boolean asOriginal) {
        wordList.clear();
        if (asOriginal) {
            originalWordList.clear();
        }
        ArrayList<WordInfo> list = getTimelineWords();
        int n = list.size();
        for (int i = 0; i < n;i++) {
            WordInfo word = list.get(i);
            word.init();
            wordList.add(word);
            if (asOriginal) {
                originalWordList.add(new WordInfo(word));
            }
        }
    }

    /**
     * The timeline's word list this editor works on: the special (secondary) words.
     */
    ArrayList<WordInfo> getTimelineWords() {
        return EditorTimeline.getInstance().getSecondaryWords();
    }

    void setTimelineWords(ArrayList<WordInfo> words) {
        EditorTimeline.getInstance().setSecondaryWords(words);
    }

    /**
     * Opens the panel. The overlay must already be laid out, since its size becomes viewWidth and
     * viewHeight, and the word ratios are later multiplied by them.
     */
    public void showEditor(boolean preview) {
        isAdding = false;
        isPreview = preview;
        viewWidth = overlayLayer.getWidth();
        viewHeight = overlayLayer.getHeight();
        // Takes the snapshot that showCancelDialog restores from.
        loadWords(true);
        // The slide-in animation runs only if the add bar was hidden before.
        if (subtitleAddLayout.getVisibility() != View.VISIBLE) {
            subtitleAddLayout.setVisibility(View.VISIBLE);
            subtitleAddLayout.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.editor_preview_slide_in));
        }
        active = true;
        rootView.setVisibility(View.VISIBLE);
        specialMenuLayout.setVisibility(View.GONE);
        subtitleAddLayout.setVisibility(View.VISIBLE);
        if (isSpecial) {
            callback.onPanelToggle(false);
            addButton.setVisibility(View.VISIBLE);
            addLabel.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
        }
        wordHintView.setVisibility(View.VISIBLE);
        setPlayIcon(R.drawable.edit_music_play);
        addLabel.setText(addTextId);
        // The export listener is registered before the media is reloaded, so its onStart callback
        // can build the timeline from the editor.
        if (null != player) {
            player.addExportListener(playerCallback);
            player.reloadMedia(false);
            player.seekTo(0);
        }
        thumbLine.setSelectMode(true);
        thumbLine.setEditable(true);
        playerStateIcon.setOnClickListener(playClickListener);
        addButton.setImageResource(R.drawable.add_special_btn);
        // A fresh adapter is made on every open; styles are fetched only when the new adapter
        // starts out empty.
        styleAdapter = new StyleAdapter(context, subtitleStyles);
        TrackManager.getInstance().clearCache();
        styleGridView.setAdapter(styleAdapter);
        if ((null != styleAdapter) && (styleAdapter.getCount() == 0)) {
            loadStyles();
        }

    }

    /**
     * Tapping a sticker while the style menu is hidden pauses playback, drops the thumb selection
     * and opens the style menu on a copy of that word.
     */
    private TextStickerView.OnSelectListener selectListener = new TextStickerView.OnSelectListener() {
        @Override
        public void onSelect(TextStickerView view) {
            if (specialMenuLayout.getVisibility() != View.VISIBLE) {
                if (null != player) {
                    player.pause();
                }
                int wordId = view.getId();
                WordInfo word = getWordById(wordId);
                if (null != word) {
                    thumbLine.removeSelection(wordId);
                    currentWord = new WordInfo(word);
                    showStyleMenu(true);
                }
            }
        }
    };

    /**
     * Keeps the panel in step with playback. onStart sizes the timeline, onEnd resets the view and
     * closes a pending new word, and onProgress follows the position.
     */
    private EditorPlayer.ExportListener playerCallback = new EditorPlayer.ExportListener() {
        @Override
        public void onStart() {
            if (null != player) {
                player.hideLoading();
            }
            setupTimeline(player.getEditor());
        }

        @Override
        public void onEnd() {
            resetPlayback();
            if (isAdding) {
                commitWord();
            }
        }

        @Override
        public void onProgress(int position, int progress) {
            seekTo(position);
            // While adding, reaching the selected segment's end on the thumb line commits the word
            // automatically.
            if (isAdding) {
                int wordId = thumbLine.getSelected();
                if (-1 != wordId) {
                    if (position >= thumbLine.getWordEnd(wordId)) {
                        commitWord();
                    }
                }
            }
        }
    };

    /**
     * Video length in ms, set in setupTimeline; used as the divisor in timeToPixel and in the
     * add-range checks.
     */
    private int duration;

    /**
     * Sizes the scrolling timeline around the thumbs. The inset is half the screen width minus the
     * play icon width, and in special mode a further 65 dp. With a 1080 px screen and a 60 px
     * icon, the non-special inset is 480; content 2000 and padding 20 then give a thumb width of
     * 2040 with margins 460 and 520, so the outer layout is 3020 wide.
     */
    private void setupTimeline(EnhanceVideoEditor videoEditor) {
        duration = videoEditor.getDuration();
        int half;
        if(isSpecial){
            half=CoreUtils.getMetrics().widthPixels / 2;
            timelineScroll.setInset(half - playerStateIcon.getWidth() - CoreUtils.dpToPixel(65.0F));
        }else{
            half=CoreUtils.getMetrics().widthPixels / 2;
            timelineScroll.setInset(half - playerStateIcon.getWidth());
        }
        int[] layout = thumbLine.layoutThumbs(videoEditor, timelineScroll.getInset() );
        int timelineContentWidth = layout[0];
        timelineScroll.setContentWidth(timelineContentWidth);
        timelineScroll.setDuration(videoEditor.getDuration());
        LinearLayout.LayoutParams thumbLayoutParams = new LinearLayout.LayoutParams(timelineContentWidth + 2 * thumbLine.getPadding(), layout[1]);
        thumbLayoutParams.setMargins(timelineScroll.getInset() - thumbLine.getPadding(), 0, half - thumbLine.getPadding(), 0);
        thumbLine.setLayoutParams(thumbLayoutParams);

        FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(
                thumbLayoutParams.width
                        + thumbLayoutParams.leftMargin + thumbLayoutParams.rightMargin,
                thumbLayoutParams.height);
        subtitleParams.setMargins(0, 0,0, 0);
        subtitleLineLayout.setLayoutParams(subtitleParams);
        thumbLine.setRightBound(timelineScroll.getInset()+half);
        // After 150 ms the hint goes away and the thumb line gets one segment per word, then the
        // view jumps to 0. The insert hint is shown only outside special mode and only while
        // ExportFlags still asks for it.
        wordHintView.postDelayed(new Runnable() {

            @Override
            public void run() {
                wordHintView.setVisibility(View.GONE);
                ArrayList<AudioSegment> segments = new ArrayList<AudioSegment>();
                int n = wordList.size();
                for (int i = 0; i < n; i++) {
                    segments.add(new AudioSegment(wordList.get(i)));
                }
                thumbLine.setWords(segments);
                seekTo(0);
                selectWordAt(0);
                thumbLine.setScrollOffset(timelineScroll.getScrollX());
                if (ExportFlags.shouldShowInsertHint()) {
                    if (!isSpecial) {
                        AutoTransitionDialog.show(thumbLine, true, true, 120, true, thumbLine.getPadding(), new AutoTransitionDialog.AutoTransitionListener() {
                            @Override
                            public void onFinish() {
                                ExportFlags.setInsertHintShown();
                            }
                        },R.string.drag_thumb_for_insert_sp,0.5);
                    }
                }
            }
        }, 150);
    }

    /**
     * Scrolls reported by the timeline view. The player is sought only when bUser is false.
     * onScrollChanged always refreshes the overlay, onScrollStart refreshes it only when bUser is
     * false, and onScrollEnd then pauses and seeks but never creates views.
     */
    private ScrollListener scrollListener =
            new ScrollListener() {
                @Override
                public void onScrollStart(View view, int l, int t, final boolean bUser) {
                    if (isActive()) {
                        thumbLine.setScrollOffset(timelineScroll.getScrollX());
                        int position = timelineScroll.getPosition();
                        if (!bUser) {
                            if (null != player) {
                                player.seekTo(position);
                            }
                            removeOffscreenWords(position);
                            updateVisibleWords(position);
                            updateTimeText(position);
                        }
                        selectWordAt(position);
                    }
                }

                @Override
                public void onScrollChanged(View view, int l, int t, final boolean bUser) {
                    if (isActive()) {
                        int position = timelineScroll.getPosition();
                        thumbLine.setScrollOffset(timelineScroll.getScrollX());
                        if (!bUser) {
                            if (null != player) {
                                player.seekTo(position);
                            }
                        }
                        removeOffscreenWords(position);
                        updateVisibleWords(position);
                        updateTimeText(position);
                        selectWordAt(position);
                    }
                }

                @Override
                public void onScrollEnd(View view, int l, int t, final boolean bUser) {
                    if (isActive()) {
                        int position = timelineScroll.getPosition();
                        thumbLine.setScrollOffset(timelineScroll.getScrollX());
                        if (!bUser) {
                            if (null != player) {
                                player.pause();
                                player.seekTo(position);
                            }
                            removeOffscreenWords(position);
                            updateTimeText(position);
                        }
                        selectWordAt(position);
                    }
                }
            };

    /**
     * Finds the word under the position, which may be null, and updates the buttons to match.
     */
    private WordInfo selectWordAt(int position) {
        WordInfo word = getWordAt(position);
        updateButtons(word);
        return word;
    }

    /**
     * Ignored while adding. With a word, the add button becomes edit, delete shows and the thumb
     * is selected; without one, the add state returns and the selection is cleared.
     */
    private void updateButtons(WordInfo info) {
        if (!isAdding) {
            if (null != info) {
                addButton.setImageResource(R.drawable.subtitle_edit_p);
                deleteButton.setVisibility(View.VISIBLE);
                addLabel.setText(editTextId);
                saveButton.setText(R.string.complete);
                thumbLine.setSelectedId(info.getId());
            } else {
                saveButton.setText(R.string.add);
                addLabel.setText(addTextId);
                addButton.setImageResource(R.drawable.add_special_btn);
                deleteButton.setVisibility(View.GONE);
                thumbLine.clearSelection();
            }
        }
    }

    private void showError(String msg) {
        ErrorToast.show(context, msg);
    }

    /**
     * The add button's label drives its behavior: the add text starts a new word, the "sure" text
     * commits it, and any other label edits the word under the position. updateButtons and
     * finishEditing set the label.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((player != null) && player.isPlaying()) {
                pause();
            }
            if(currentPlayer!=null){
                thumbLine.refresh();
                currentPlayer.release();
                currentPlayer=null;
            }
            // With no styles loaded yet, the tap only starts a fetch, showing a network error or a
            // loading toast.
            if (styleAdapter.getCount() == 0) {
                if (CoreUtils.checkNetworkInfo(v.getContext().getApplicationContext()) == 0) {
                    ErrorToast.show(v.getContext(), R.string.please_check_network);
                } else {
                    ToastUtils.showLoading(context, context.getString(R.string.isloading));
                }
                loadStyles();
            } else {
                String text = addLabel.getText().toString();
                if (text.equals(context.getString(addTextId))) {
                    // Checks the start against the usable range. With duration 20000, head 1000
                    // and trimStart 2000, the usable length is 17000 and the margin is min(850,
                    // 500) = 500; a start below 1000 or above 17000 is rejected, and the third
                    // check rejects starts above 17500.
                    int start = timelineScroll.getPosition();
                    int head = EditorTimeline.getInstance().getTimeOffset();
                    if (start < head) {
                        showError(v.getContext().getString(R.string.addspecial_video_head_failed));
                        return;
                    }
                    int tail = EditorTimeline.getInstance().getTrimStart();
                    int avilength = duration - tail - head;
                    if (start > avilength) {
                        showError(v.getContext().getString(R.string.addspecial_video_end_failed));
                        return;
                    }
                    int margin=Math.min(avilength/20,500);
                    if (start > head+avilength-margin){
                        showError(v.getContext().getString(R.string.addspecial_video_between_failed));
                        return;
                    }
                    isAdding = true;
                    // The new word's end is capped at head plus the usable length, 18000 in the
                    // example above.
                    int gap =StyleUtils.computeGap(avilength);
                    int end = Math.min(start + gap, head+avilength);
                    currentWord = new WordInfo();
                    currentWord.setStart(start);
                    currentWord.setEnd(end);
                    currentWord.setId(ErrorToast.generateId());
                    thumbLine.addSegment(start, end, "", currentWord.getId());
                    int selection=styleAdapter.getSelected();
                    // The selected style's record is dereferenced here. A downloaded style is
                    // attached and its sticker shown; otherwise the menu opens without a view.
                    ClipInfo info=styleAdapter.getStyle(selection);
                    if (info.downloaded){
                        currentWord.setStyleId(info.id);
                        showStyleMenu(true);
                    }else{
                        showStyleMenu(false);
                    }
                    // The selected style is applied 100 ms later, after the menu is shown.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onStyleItemClick(styleAdapter.getSelected());
                        }
                    },100);
                } else if (text.equals(context.getString(R.string.sure))) {
                    commitWord();
                } else {
                    isAdding = false;
                    WordInfo word = selectWordAt(timelineScroll.getPosition());
                    if (null != word) {
                        currentWord = new WordInfo(word);
                    }
                    if (null != currentWord) {
                        onStyleItemClick(styleAdapter.getIndexOf(currentWord.getStyleId()));
                        showStyleMenu(true);
                    }
                }
            }
        }
    };

    /**
     * Closes a new word. It does nothing without currentWord. The end is first set to the player's
     * duration, then saveChanges may overwrite start and end from the thumb range. The sticker's
     * segment keeps its text if the word is now in wordList, otherwise the segment is removed.
     */
    private void commitWord() {
        if (null == currentWord) {
            return;
        }
        isAdding = false;
        thumbLine.setDragging(isAdding);
        pause();
        currentWord.setEnd(player.getDuration());
        saveChanges(false);
        int wordEnd = (int) currentWord.getEnd();
        thumbLine.updateSegment(currentWord.getId(),(int)currentWord.getStart(),wordEnd);
        if (null != currentPlayer) {
            boolean found = null != getWordOf(currentPlayer.getId());
            if (found) {
                thumbLine.updateText(currentWord.getId(), currentWord.getText());
            } else {
                thumbLine.removeWord(currentPlayer.getId());
                thumbLine.refresh();
            }
            currentPlayer.release();
            currentPlayer = null;
        }
        // The seek target is the word's end, held at least 20 ms before the playback duration: an
        // end of 10000 with a playback duration of 10000 seeks to 9980.
        int start = 0 + wordEnd;
        if (start >= player.getPlaybackDuration()) {
            start = player.getPlaybackDuration() - 20;
        }
        player.seekTo(start);
        currentWord = null;
        seekTo(start);
    }

    /**
     * While adding, the play button commits the word instead of playing.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAdding) {
                commitWord();
                thumbLine.refresh();
            } else {
                if (player.isPlaying()) {
                    pause();
                } else {
                    // restart from the beginning when playback is (nearly) at the end
                    if (Math.abs(player.getDuration() - player.getPlaybackDuration()) < 300) {
                        player.seekTo(0);
                    }
                    play();
                }
            }

        }
    };

    /**
     * play and pause keep the icon in step with the player; setPlayIcon changes it only while
     * active.
     */
    private void play() {
        player.play();
        setPlayIcon(R.drawable.edit_music_pause);
    }

    private void pause() {
        player.pause();
        setPlayIcon(R.drawable.edit_music_play);
    }

    /**
     * Copies the sticker's state into currentWord and stores it. Start and end come from the thumb
     * range when the thumb line has one. Geometry is stored as ratios of the overlay size: with a
     * 1000 x 500 overlay, a center of (250, 400) becomes a position of (0.25, 0.8), and left and
     * top are divided the same way.
     */
    private void saveWord(boolean useWord) {
        int id = currentPlayer.getId();
        int[] win = thumbLine.getThumbRange(id);
        if (null != win) {
            currentWord.setStart(win[0]);
            currentWord.setEnd(win[1]);
        }
        if (null != currentPlayer) {
            double vw = viewWidth + 0.0;
            double vh = viewHeight + 0.0;
            Double from = currentPlayer.getLeft() / vw;
            Double to = currentPlayer.getTop() / vh;
            float[] position = new float[]{(float) (currentPlayer.getCenter().x / vw), (float) (currentPlayer.getCenter().y / vh)};
            currentWord.setLeftRatio(from);
            currentWord.setTopRatio(to);
            // The rotation is stored as a whole number, truncated.
            currentWord.setRotateAngle((int) currentPlayer.getStickerRotation());
            currentWord.setScale(currentPlayer.getScale());
            currentWord.setFontPath(currentPlayer.getFontPath());
            currentWord.setTextColor(currentPlayer.getTextColor());
            // The sticker width and height are stored as fractions of the overlay width and height.
            currentWord.setWidthRatio(currentPlayer.getWidth() / vw);
            currentWord.setHeightRatio(currentPlayer.getHeight() / vh);
            currentWord.setPosition(position); // center
            currentWord.setTextSize(currentPlayer.getTextSize());
            currentWord.setText(currentPlayer.getText());
        }
        thumbLine.updateSegment(currentWord.getId(),(int)currentWord.getStart(),(int)currentWord.getEnd());
        // The word replaces its entry by id, or is appended when new.
        int index = indexOfWord(currentWord.getId());
        if (index > -1) {
            wordList.set(index, currentWord);
        } else {
            wordList.add(currentWord);
        }
        lastId = 0;
        updateButtons(currentWord);
        if (useWord) {
            if (null != player) {
                player.refresh();
                player.play();
            }
        }
    }

    /**
     * Renders wordList at the overlay size through SubtitleRenderer; the result arrives through
     * callback.
     */
    public void showWordPreview(int id, int rotation, ResultCallback callback) {
        SubtitleRenderer subRenderer = new SubtitleRenderer(context, wordList, viewWidth, viewHeight);
        subRenderer.render(id, rotation, callback);
    }

    /**
     * Removes a word from the thumb line and the list and closes the style menu. It only drops the
     * currentPlayer reference; callers remove and release the view themselves. The buttons are
     * then refreshed for the word now under the position.
     */
    private void resetWord(int id) {
        thumbLine.removeWord(id);
        thumbLine.refresh();
        removeWord(id);
        lastId = 0;
        if (specialMenuLayout.getVisibility() == View.VISIBLE) {
            specialMenuLayout.setVisibility(View.GONE);
        }
        currentWord = null;
        currentPlayer = null;
        selectWordAt(timelineScroll.getPosition());
    }

    /**
     * Shows the sticker for currentWord, reusing an overlay child with the same id or creating
     * one. A new view is added after 100 ms, and only if currentPlayer is still set then; the
     * Runnable reads the field when it runs.
     */
    private void showCurrentWordView() {
        if (null != currentWord) {
            currentPlayer = (TextStickerView) overlayLayer.findViewById(currentWord.getId());
            if (null == currentPlayer) {
                currentPlayer = createWordView(currentWord);
                overlayLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null != currentPlayer) {
                            overlayLayer.addView(currentPlayer);
                        }
                    }
                }, 100);

            } else {
                currentPlayer.setVisibility(View.VISIBLE);
                currentPlayer.invalidate();
            }
            selectStyleOf(currentWord);
            // Deleting from the sticker itself removes the word and its view, restores the add
            // bar, reports editing as finished and leaves add mode.
            currentPlayer.setOnDeleteListener(new TextStickerView.OnDeleteListener() {
                @Override
                public void onDelete(TextStickerView view) {
                    resetWord(view.getId());
                    overlayLayer.removeView(view);
                    restoreToolbar();
                    callback.onEditingChanged(true);
                    isAdding = false;
                }
            });
            currentPlayer.setSelectedState(true);
            if (!TextUtils.isEmpty(currentWord.getFontPath())) {
                currentPlayer.setFontPath(currentWord.getFontPath());
            }
        }
    }

    /**
     * In special mode this also tells the callback the panel closed and shows the add button and
     * label again.
     */
    private void restoreToolbar() {
        if (isSpecial) {
            callback.onPanelToggle(false);
            addButton.setVisibility(View.VISIBLE);
            addLabel.setVisibility(View.VISIBLE);
        }
        if ((subtitleAddLayout.getVisibility() != View.VISIBLE)) {
            subtitleAddLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the word's style in the grid only when the adapter has styles.
     */
    private void selectStyleOf(final WordInfo word) {
        if (styleAdapter.getCount() > 0) {
            styleAdapter.selectStyle(styleAdapter.getIndexOf(word.getStyleId()));
        }
    }

    /**
     * Opens the style menu and marks the panel active. In special mode the add button is made
     * INVISIBLE, which keeps its space in the layout, and the fold state resets to unfolded. isNew
     * also shows the sticker for currentWord.
     */
    private void showStyleMenu(boolean isNew) {
        active = true;
        if (null != player) {
            player.pause();
        }
        specialMenuLayout.setVisibility(View.VISIBLE);
        callback.onEditingChanged(false);
        specialMenuLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_in));
        subtitleAddLayout.setVisibility(View.GONE);
        if (isSpecial) {
            callback.onPanelToggle(true);
            foldIcon.setBackgroundResource(R.drawable.land_sub_arrow_down);
            isFolded = false;
            addButton.setVisibility(View.INVISIBLE);
            addLabel.setVisibility(View.INVISIBLE);
        }
        if (isNew) {
            showCurrentWordView();
            refresh();
        }
        // Highlights the current word's style, or clears the highlight with -1 when no word is
        // being edited.
        if (null != currentWord) {
            int currentSelected = styleAdapter.getIndexOf(currentWord.getStyleId());
            styleAdapter.selectStyle(currentSelected);
        } else {
            styleAdapter.selectStyle(-1);
        }
        // Through radioListener, checking the style tab shows the grid, but only when that tab was
        // not already checked.
        RadioButton button = (RadioButton) rootView.findViewById(R.id.sp_style);
        button.setChecked(true);
    }

    /**
     * Makes the overlay match position pos: each word with start <= pos <= end gets a view and the
     * animation frame for its offset, and the views of other words are removed. The style must
     * resolve in TrackManager, since info is dereferenced.
     */
    private void updateVisibleWords(int pos) {
        int n = wordList.size();
        for (int i = 0; i < n; i++) {
            WordInfo word = wordList.get(i);
            int wordId = word.getId();
            TextStickerView playerView = (TextStickerView) overlayLayer.findViewById(wordId);
            if (word.getStart() <= pos && pos <= word.getEnd()) {
                if (null == playerView) {
                    playerView = createWordView(word);
                    overlayLayer.addView(playerView);
                }
                ClipInfo info = TrackManager.getInstance().findStyle(word.getStyleId());
                if(null!=info.frames&&info.frames.size()>0) {
                    int time = info.frames.size() > 1 ? info.frames.valueAt(1).time - info.frames.valueAt(0).time : 0;
                    // map the offset inside the word onto the (looping) frame timeline of the effect
                    int least = (int) (pos - word.getStart());
                    int position = least;
                    int n2=info.segments.size();
                    // Two segments are an intro followed by a loop. With an intro of 500, a loop
                    // of 1000 and an offset of 2700, times reaches 2 and gives 700 + 500 = 1200,
                    // reduced modulo loopLength if it reaches it.
                    if(n2==2) {
                        int cur = info.segments.get(0).getLength();
                        if (least > cur) {
                            int everyOne = info.segments.get(1).getLength();
                            int times = 0;
                            while (least - everyOne * times > everyOne) {
                                times++;
                            }
                            position = (least - everyOne * times) + cur;
                            if (position >= info.loopLength) {
                                position = position % info.loopLength;
                            }
                        }
                    }else if(n2==3){
                        int cur = info.segments.get(0).getLength();
                        IntRange third=info.segments.get(2);
                        if (least > cur) {
                            // len is the word's length minus the tail segment length, and it is
                            // compared with the offset least.
                            int len=(int) ((word.getEnd()-word.getStart())-third.getLength());
                            if(least<=len) {
                                int everyOne = info.segments.get(1).getLength();
                                int times = 0;
                                while ((least - cur) - everyOne * times > everyOne) {
                                    times++;
                                }
                                position = ((least - cur) - everyOne * times) + cur;
                            }else{
                                position=third.getStart()+(least-len);
                            }
                        }
                    }else if (least > info.loopLength) {
                        int everyOne = info.loopLength + time;
                        int times = 1;
                        while (least - info.loopLength *times > info.loopLength) {
                            times++;
                        }
                        position = least - info.loopLength * times;
                    }
                    // The bitmap frame at that position in the effect is shown, if there is one.
                    FontInfo found = StyleUtils.findFontAt(position, info.frames);
                    if (null != found) {
                        playerView.setBitmap(found.path, true);
                    }
                }
            } else if (null != playerView) {
                // Views of words outside the range are removed and released unless their id is
                // lastId.
                if (wordId != lastId) {
                    overlayLayer.removeView(playerView);
                    playerView.release();
                    playerView = null;
                }
            }
        }
    }


    /**
     * Walks the children from the last one down, so removing a child does not shift the ones not
     * yet visited. A child matching a word whose range excludes pos is removed and released,
     * except for lastId; children that match no word stay.
     */
    private void removeOffscreenWords(int pos) {
        for (int i = overlayLayer.getChildCount() - 1; i >= 0; i--) {
            View view = overlayLayer.getChildAt(i);
            if (null == wordList || null == view) {
                overlayLayer.removeAllViews();
            } else {
                int n = wordList.size();
                for (int j = 0; j < n; j++) {
                    WordInfo word = wordList.get(j);
                    if (view.getId() == word.getId() && (word.getStart() > pos || pos > word.getEnd())
                            && view.getId() != lastId) {
                        overlayLayer.removeView(view);
                        ((TextStickerView) view).release();
                    }
                }
            }
        }
    }

    /**
     * Allows 5 ms on each side and takes the first match in list order: a word from 1000 to 2000
     * matches 995 and 2004 but not 2005.
     */
    public WordInfo getWordAt(int pos) {
        WordInfo word = null;
        for (WordInfo wordInfo : wordList) {
            if (wordInfo.getStart()-5 <= pos && pos < wordInfo.getEnd()+5) {
                word = wordInfo;
                break;
            }
        }
        return word;
    }

    /**
     * Returns the same result as getWordById, scanning the list directly.
     */
    public WordInfo getWordOf(int id) {
        WordInfo word = null;
        for (WordInfo wordInfo : wordList) {
            if (wordInfo.getId() == id) {
                word = wordInfo;
                break;
            }
        }
        return word;
    }
    /**
     * Builds a sticker for a word. The center comes from the stored position: with a 1000 x 600
     * overlay, (0.5, 0.25) gives (500, 150). The first frame of the style is its initial bitmap,
     * and the view is laid out at the stored left and top ratios with its current size.
     */
    private TextStickerView createWordView(WordInfo word) {
        int x = (int) (word.getPosition()[0] * viewWidth);
        int y = (int) (word.getPosition()[1] * viewHeight);
        ClipInfo styleInfo = TrackManager.getInstance().findStyle(word.getStyleId());
        MediaSize mediaSize=styleInfo.getMediaSize();
        String text = "";
        int mediaId=-1;
        if(null!=mediaSize){
            // An empty word text falls back to the media size text, and a mediaId of -1 falls back
            // to the media size's id. Without a media size, the text stays empty and the id stays
            // -1.
            text=TextUtils.isEmpty(word.getText())?mediaSize.getText():word.getText();
            mediaId=word.getMediaId()==-1?mediaSize.getId():word.getMediaId();
        }
        String resId = null;
        if (styleInfo.frames.size() > 0) {
            FontInfo info = styleInfo.frames.valueAt(0);
            resId = info.path;
        }
        TextStickerView wordView = new TextStickerView(overlayLayer.getContext(), word.getRotateAngle(), text, word.getTextColor(),
                word.getFontPath(), word.getScale(), new Point(viewWidth, viewHeight), new Point(x, y),
                (int) word.getTextSize(), word.getStrokeColor(), styleInfo, resId);
        wordView.setOnSelectListener(selectListener);
        Double left = viewWidth * word.getLeftRatio();
        Double top = viewHeight * word.getTopRatio();
        int x1 = left.intValue();
        int y1 = top.intValue();
        wordView.setId(word.getId());
        wordView.layout(x1, y1, x1 + wordView.getWidth(), y1 + wordView.getHeight());
        return wordView;
    }

    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onRadioChecked(checkedId);
        }
    };

    /**
     * Selecting a tab unfolds a folded panel first, reporting false to the callback. The size tab
     * lays out the picker and, 200 ms later, moves the size timeline to the sticker's scale and
     * shows its label value.
     */
    private void onRadioChecked(int id) {
        if (isFolded) {
            callback.onVisibilityChanged(false);
            foldIcon.setBackgroundResource(R.drawable.land_sub_arrow_down);
            isFolded = !isFolded;
        }
        radioMore.invalidate();
        radioFunny.invalidate();
        radioUnclassified.invalidate();
        if (id == R.id.sp_style) {
            styleGridView.setVisibility(View.VISIBLE);
            sizeTimeLine.setVisibility(View.GONE);
        }
        else if (id == R.id.sp_size) {
            sizeTimeLine.setVisibility(View.VISIBLE);
            styleGridView.setVisibility(View.GONE);
            layoutSizePicker();
            if (null != currentPlayer) {
                sizePicker.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int pos = sizePicker.indexOfSize(currentPlayer.getScale());
                        sizeTimeLine.setSizeValue(pos, true);
                        double[] vs = sizePicker.getSizeValues(pos);
                        setSizeText(vs[1]);
                    }
                }, 200);
            }
        }
    }

    /**
     * Created in showEditor and cleared in clear; the add, style and menu code dereferences it
     * without a check, so it must exist before they run.
     */
    private StyleAdapter styleAdapter =null;

    /**
     * Fetches the style list and merges it with the local records. A first MSG_REFRESH is queued
     * before the network call and a second once the adapter has the new list; removeMessages keeps
     * only one pending. Nothing is fetched when checkNetworkInfo reports 0, and the loading toast
     * is dismissed on the UI thread either way.
     */
    private Runnable loadStylesTask = new Runnable() {
        @Override
        public void run() {
            styleAdapter.setLastFetch(TrackManager.getInstance().getLastFetchTime());
            if (null != handler) {
                handler.removeMessages(MSG_REFRESH);
                handler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
            }
            String json = null;
            if (CoreUtils.checkNetworkInfo(context.getApplicationContext()) != 0) {
                json = TrackManager.getInstance().fetchStyleJson();
            }
            styleGridView.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.dismissLoading();
                }
            });
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObjectEx obj = new JSONObjectEx(json);
                    if (null != obj) {
                        // Responses with any other code leave the current styles as they are; a
                        // JSONException is printed and has the same effect.
                        if (obj.getInt("code") == 200) {
                            ArrayList<ClipInfo> styles = SpecialManager.getInstance().getAllStyles();
                            JSONArray array = obj.getJSONArray("data");
                            JSONObject icon = obj.getJSONObject("icon");
                            String timeStamp = icon.getString("timeunix");
                            // The icon pack is downloaded again only when its timestamp is not up
                            // to date.
                            if (!(ExportFlags.isIconUpToDate(timeStamp))) {
                                downloadIcon(timeStamp, icon);
                            }
                            int count = array.length();
                            // The new list goes to TrackManager in one step, so the editor never
                            // finds a word's style missing while the list is rebuilt.
                            ArrayList<ClipInfo> loaded = new ArrayList<ClipInfo>();
                            for (int i = 0; i < count; ++i) {
                                JSONObject indexObj = array.getJSONObject(i);
                                ClipInfo info = new ClipInfo();
                                info.name = indexObj.optString("name");
                                info.caption = indexObj.optString("caption");
                                // onStyleItemClick copies this id into a word's styleId, so a
                                // saved word keeps pointing at the same style after a later fetch
                                // as long as the name is unchanged.
                                info.id = info.name.hashCode();
                                info.timestamp = indexObj.getLong("timeunix");
                                info.resourceType = StyleUtils.Type.special;
                                info.position = i;
                                // Local records are matched by caption. A match that is not the
                                // same version (isSameStyle) is marked not downloaded. The same
                                // version keeps its download state and is read again from its
                                // local files.
                                ClipInfo findInfo = findSameStyle(styles, info);
                                if (null != findInfo) {
                                    if (!SpecialManager.getInstance().isSameStyle(info, findInfo)) {
                                        info.downloaded = false;
                                    } else {
                                        info.downloaded = findInfo.downloaded;
                                        if (info.downloaded) {
                                            info.localPath = findInfo.localPath;
                                            // Whether a style counts as downloaded depends on
                                            // loadStyle succeeding on its local folder.
                                            info.downloaded = SpecialManager.getInstance().loadStyle(new File(info.localPath), info);
                                            StyleUtils.copyIcon(new File(info.localPath), info);
                                        }
                                    }
                                }
                                loaded.add(info);
                            }
                            TrackManager.getInstance().setStyles(loaded);
                            // The list is read back from TrackManager, stored through
                            // SpecialManager and given to the adapter; the old local records are
                            // cleared after the merge.
                            ArrayList<ClipInfo> allStyles = TrackManager.getInstance().getStyles();
                            SpecialManager.getInstance().saveStyles(allStyles);
                            if (null != styles) {
                                styles.clear();
                            }
                            styleAdapter.setStyles(allStyles);
                            if (null != handler) {
                                handler.removeMessages(MSG_REFRESH);
                                handler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Downloads the icon archive under the icon name's hash. Progress and cancel are ignored. When
     * it finishes, the file is renamed to the name plus ".zipp", the old icon folder under the
     * style path is deleted, the archive is unzipped, the PNG count is stored with the timestamp,
     * and the archive is deleted.
     */
    private void downloadIcon(final String timeStamp, final JSONObject icon) {
        DownLoadUtils utils = new DownLoadUtils(icon.optString("name").hashCode(),
                icon.optString("caption"), ".zipp");
        utils.DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long downloadId, int progress) {
            }

            @Override
            public void Canceled(long downloadId) {
            }

            @Override
            public void Finished(long downloadId, String savePath) {
                File file = new File(savePath);
                File fileName = new File(file.getParent() + "/" + icon.optString("name") + ".zipp");
                file.renameTo(fileName);
                if (fileName.exists()) {
                    try {
                        FileUtils.deleteAll(new File(PathUtils.getStylePath(), "icon"));
                        String path = FileUtils2.unzip(fileName.getAbsolutePath(), PathUtils.getStylePath());
                        if (!TextUtils.isEmpty(path)) {
                            String[] files = new File(path).list(new FilenameFilter() {
                                @Override
                                public boolean accept(File file, String name) {
                                    return name.endsWith(".png");
                                }
                            });
                            // A folder that cannot be listed counts as zero icons.
                            int len = null != files ? files.length : 0;
                            ExportFlags.saveIconInfo(timeStamp, path, len);
                        }
                        fileName.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // MSG_NOTIFY is sent even when renaming or unzipping failed, so the grid redraws
                // in any case.
                if (null != handler) {
                    handler.obtainMessage(MSG_NOTIFY).sendToTarget();
                }
            }
        });
    }

    /**
     * MSG_NOTIFY and MSG_REFRESH are the two message codes handled below.
     */
    private final int MSG_NOTIFY = 0x238;

    private final int MSG_REFRESH = 0xB2B1;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so messages sent from the background task and the download callback are handled
     * there. MSG_NOTIFY redraws the grid, and MSG_REFRESH makes the adapter update its visible
     * cells.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY:
                    styleAdapter.notifyDataSetChanged();
                    break;
                case MSG_REFRESH:
                    styleAdapter.updateStyles(styleGridView);
                    break;
            }
        }
    };

    private void loadStyles() {
        BackgroundTasks.execute(loadStylesTask);
    }

    /**
     * Returns the first record whose caption equals the new style's caption, or null; srcInfo must
     * not be null.
     */
    private ClipInfo findSameStyle(ArrayList<ClipInfo> srcInfo, ClipInfo desInfo) {
        ClipInfo style = null;
        int n = srcInfo.size();
        for (int i = 0; i < n; i++) {
            ClipInfo info = srcInfo.get(i);
            if (info.caption.equals(desInfo.caption)) {
                style = info;
                break;
            }
        }
        return style;
    }

    /**
     * Gives the picker its own width with the size timeline's padding on both sides, and makes the
     * outer layout their sum: a picker of 800 with padding 100 gives 1000.
     */
    private void layoutSizePicker() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePicker.getPickerWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(sizeTimeLine.getPaddingValue(), 0, sizeTimeLine.getPaddingValue(), 0);
        sizePicker.setLayoutParams(params);
        FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(
                params.width
                        + params.leftMargin + params.rightMargin,
                params.height);
        subtitleParams.setMargins(0, 0, 0, 0);
        sizeLayout.setLayoutParams(subtitleParams);
    }

    void setPlayIcon(int iconId) {
        if (isActive()) {
            playerStateIcon.setImageResource(iconId);
        }
    }

    /**
     * Handles a back request and reports the outcome. With the style menu open, it discards the
     * open sticker (and its thumb segment if the word was never saved) and returns -1. With the
     * panel visible, it returns 1 in preview or when nothing changed (closing the panel in that
     * case) and 0 after opening the discard dialog. Otherwise it clears active and returns 0.
     */
    int checkPendingChanges() {
        if (specialMenuLayout.getVisibility() == View.VISIBLE) {
            if (null != currentPlayer) {
                boolean found = null != getWordOf(currentPlayer.getId());
                if (!found) {
                    thumbLine.removeWord(currentPlayer.getId());
                }
                currentPlayer.release();
                currentPlayer = null;
                overlayLayer.removeAllViews();
            }
            currentWord = null;
            hidePanel();
            if(null!=styleAdapter){
                styleAdapter.clearSelection();
            }
            isAdding = false;
            return -1;
        }
        if (rootView.getVisibility() == View.VISIBLE) {
            if (isPreview) {
                return 1;
            }
            if (StyleUtils.isSameList(wordList, getTimelineWords()) && !userChanged) {
                hideEditorAndShowSaved();
                return 1;
            }
            showCancelDialog();
            return 0;
        }
        active = false;
        return 0;
    }

    /**
     * On "sure", wordList is reread from the timeline and every word is reset field by field from
     * the snapshot at the same index, so the timeline must not hold more words than the snapshot.
     * Cancel just closes the dialog.
     */
    private void showCancelDialog() {
        DialogInterface.OnClickListener sure = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadWords(false);
                for (int i = 0; i < wordList.size(); i++) {
                    wordList.get(i).copyFrom(originalWordList.get(i));
                }
                hideEditorAndShowSaved();
                dialog.dismiss();
                callback.onConfirm();
            }
        };
        ToastUtils.showDialog(context, context.getString(R.string.dialog_tips),
                context.getString(R.string.cancel_all_changed), context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, context.getString(R.string.sure), sure, false, null).show();
    }

    /**
     * Closes the panel. A pending new word is committed first, and a sticker that never reached
     * wordList loses its thumb segment. Outside preview the view returns to 0, the overlay is
     * cleared, the player listener is removed and the adapter and thumb line are released.
     */
    private void hideEditorAndShowSaved() {
        userChanged = false;
        if (isAdding) {
            commitWord();
        }
        if ((null != currentPlayer)) {
            if (null == getWordOf(currentPlayer.getId())) {
                thumbLine.removeWord(currentPlayer.getId());
            }
        }
        if (!isPreview) {
            updateTimeText(0);
            scrollTo(0);
            thumbLine.refresh();
            overlayLayer.removeAllViews();
            rootView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_out));
            rootView.setVisibility(View.GONE);
            thumbLine.clearDragState();
            active = false;
            if(null!=styleAdapter){
                styleAdapter.release();
            }
            player.removeExportListener(playerCallback);
            thumbLine.release();

        }
    }

    /**
     * Only acts while active. It saves the open sticker, closes the panel, then writes wordList to
     * the timeline unless the comparison below finds the two lists alike.
     */
    void confirmChangesIfNeeded() {
        if (isActive()) {
            saveChanges(false);
            hideEditorAndShowSaved();
            // changed stays true unless both lists have the same size and every word is found by
            // equals. Two empty lists therefore still count as changed, as does a null timeline
            // list.
            boolean changed = true;
            ArrayList<WordInfo> words = getTimelineWords();
            if (null != words) {
                int n2 = words.size();
                int n1 = wordList.size();
                if (n1 == n2) {
                    for (int i = 0; i < n1; ++i) {
                        if (!isSameWord(wordList.get(i), words)) {
                            changed = true;
                            break;
                        }
                        changed = false;
                    }
                }
            }
            if (changed) {
                // The timeline receives the working list object itself, not a copy.
                setTimelineWords(wordList);
            }
        }
    }

    /**
     * Membership by equals, regardless of order; matches are not consumed, so a working list {A,
     * A} against a timeline {A, B} counts as unchanged.
     */
    private boolean isSameWord(WordInfo info, ArrayList<WordInfo> words) {
        boolean find = false;
        int n = words.size();
        for (int i = 0; i < n; ++i) {
            if (words.get(i).equals(info)) {
                find = true;
                break;
            }
        }
        return find;
    }

    /**
     * Saves the sticker and closes the style menu. While adding, it instead removes the sticker,
     * replays from the word's start and turns the add button into "sure"; during that playback
     * onProgress calls seekTo, which stretches the word's end, until the user taps "sure" or the
     * end is reached.
     */
    private void finishEditing() {
        saveChanges(false);
        hidePanel();
        if (isAdding) {
            if (null != currentPlayer) {
                overlayLayer.removeView(currentPlayer);
                currentPlayer.release();
                currentPlayer = null;
            }
            player.seekTo((int) currentWord.getStart());
            play();
            addButton.setImageResource(R.drawable.moremusic_save);
            addLabel.setText(R.string.sure);
        }
        if (currentPlayer != null) {
            currentPlayer.setSelectedState(false);
        }
    }

    /**
     * The slide-out, toolbar restore and overlay refresh run only when the menu was open, but
     * editing is always reported as finished.
     */
    private void hidePanel() {
        if (specialMenuLayout.getVisibility() == View.VISIBLE) {
            specialMenuLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_out));
            specialMenuLayout.setVisibility(View.GONE);
            restoreToolbar();
            scrollCallback.onScrollEnd();
        }
        callback.onEditingChanged(true);
    }

    /**
     * saveWord runs only with a sticker open; true also refreshes the thumb line.
     */
    private void saveChanges(boolean save) {
        if (currentPlayer != null) {
            saveWord(save);
        }
        if (save) {
            thumbLine.refresh();
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * In add mode the new word's end follows the position before the overlay, scroll and time text
     * are updated.
     */
    private void seekTo(int position) {
        if ((null != currentWord) && isAdding) {
            currentWord.setEnd(position);
            thumbLine.updateSegment(currentWord.getId(),(int)currentWord.getStart(),position);
        }
        updateVisibleWords(position);
        scrollTo(timeToPixel(position));
        updateTimeText(position);
    }

    /**
     * Scales a time by thumbLine.getPixelsPerMs() over duration, so it depends on setupTimeline
     * having set duration.
     */
    private int timeToPixel(long value) {
        return (int) (value * (thumbLine.getPixelsPerMs() / duration));
    }

    /**
     * Called when playback ends: shows the full duration, scrolls by thumbLine.getPixelsPerMs()
     * and resets the icon directly, bypassing setPlayIcon's active check.
     */
    private void resetPlayback() {
        updateTimeText(duration);
        scrollTo((int) thumbLine.getPixelsPerMs());
        playerStateIcon.setImageResource(R.drawable.edit_music_play);
    }

    private void scrollTo(int pos) {
        timelineScroll.scrollToPosition(pos, true);
    }

    /**
     * Reacts to a finished style download whose position arrives in "downloaded_item_position" (-1
     * when absent). It acts only while the style menu is open: it attaches the style to
     * currentWord, shows its sticker, applies the style and redraws the grid.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("downloaded_item_position", -1);
            if (-1 != position && specialMenuLayout.getVisibility() == View.VISIBLE) {
                if (null != currentWord) {
                    ClipInfo info = styleAdapter.getStyle(position);
                    if (null != info) {
                        currentWord.setStyleId(info.id);
                    }
                }
                showCurrentWordView();
                onStyleItemClick(position);
                styleAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The picker index maps to a pair: the first value becomes the sticker's scale, the second is
     * the label shown.
     */
    private void updateSizeFromPicker(int position) {
        if (null != currentPlayer) {
            double[] values = sizePicker.getSizeValues(position);
            currentPlayer.setScale((float) values[0]);
            setSizeText(values[1]);
        }
    }

    /**
     * Shows two decimals in the default locale, so 1.5 appears as "1.50".
     */
    private void setSizeText(double value) {
        sizeTimeLine.setValueText(String.format("%.2f", value));

    }

    /**
     * The x value is used as the picker index, and it is applied only when b is false.
     */
    private ScrollListener sizeListener = new ScrollListener() {
        @Override
        public void onScrollStart(View view, int x, int y, boolean b) {
            if (!b) {
                updateSizeFromPicker(x);
            }
        }

        @Override
        public void onScrollChanged(View view, int x, int y, boolean b) {
            if (!b) {
                updateSizeFromPicker(x);
            }
        }

        @Override
        public void onScrollEnd(View view, int x, int y, boolean b) {
            if (!b) {
                updateSizeFromPicker(x);
            }
        }
    };

    /**
     * Ignored while the panel is inactive; clearing the flag also dismisses the loading toast.
     */
    public void setLoadingState(boolean isLoading) {
        if (isActive()) {
            this.isLoading = isLoading;
            if (!isLoading) {
                ToastUtils.dismissLoading();
            }
        }
    }

    private boolean isLoading = false;

    /**
     * onVisibilityChanged receives the new fold state; onPanelToggle gets true when the style menu
     * opens and false when the add bar returns; onEditingChanged gets false when the menu opens
     * and true when it closes or a sticker is deleted; onConfirm follows a confirmed discard.
     */
    public interface Callback {
        void onVisibilityChanged(boolean visible);

        void onPanelToggle(boolean visible);

        void onEditingChanged(boolean hasChanges);

        void onConfirm();
    }
}
