package com.rd.xpk.editor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaInfo;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoConfig;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.util.EditorUtils;
import com.rd.xpk.editor.util.XpkLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Video editor that plays and saves a list of media objects (videos, images,
 * audio tracks).
 */
public final class EnhanceVideoEditor {
  private final static String TAG = "EnhanceVideoEditor";

  public static class Size {
    public int width;
    public int height;

    public Size() {

    }

    public Size(int width, int height) {
      this.width = width;
      this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Size))
        return false;
      Size rhs = (Size) obj;
      return width == rhs.width && height == rhs.height;
    }

    @Override
    public int hashCode() {
      return width * 32713 + height;
    }
  }

  static {
    XpkLoader.load();
  }

  static class MediaObjectList extends ArrayList<MediaObject> implements
          Comparator<MediaObject> {

    private SparseArray<MediaObject> idIndex = new SparseArray<MediaObject>();

    public MediaObjectList() {
    }

    public MediaObject getById(int id) {
      return idIndex.get(id);
    }

    /**
     * The id is checked before the list is touched, so a duplicate id returns false and leaves
     * both list and index unchanged. Items without a sort weight get the list size after
     * insertion, so the first gets 1 and the third gets 3.
     */
    public boolean addItem(MediaObject item) {
      if (idIndex.get(item.getId()) != null)
        return false;
      if (super.add(item)) {
        idIndex.append(item.getId(), item);
        if (item.isSortWeightUnset()) {
          item.setSortWeight(size());
        }
        return true;
      }
      return false;
    }

    @Override
    public boolean addAll(Collection<? extends MediaObject> collection) {
      // Ids enter the index as they are accepted, so an id repeated within the same collection is
      // indexed and weighted only at its first occurrence. Weights are taken from the size before
      // the new items are appended.
      ArrayList<MediaObject> acceptedSet = new ArrayList<MediaObject>();
      for (MediaObject item : collection) {
        if (idIndex.get(item.getId()) == null) {
          acceptedSet.add(item);
          idIndex.append(item.getId(), item);
        }
      }
      for (int i = 0; i < acceptedSet.size(); ++i) {
        MediaObject item = acceptedSet.get(i);
        if (item.isSortWeightUnset()) {
          item.setSortWeight(size() + i);
        }
      }
      return super.addAll(acceptedSet);
    }

    @Override
    public boolean addAll(int location, Collection<? extends MediaObject> collection) {
      // disable addAll into arbitrary position, otherwise index will be
      // challenged.
      throw new NoSuchMethodError();
    }

    public void addItem(int location, MediaObject object) {
      // disable add into arbitrary position, otherwise index will be
      // challenged.
      throw new NoSuchMethodError();
    }

    /**
     * A null on either side compares as equal.
     */
    public int compareByWeight(MediaObject lhs, MediaObject rhs) {
      if (lhs == null || rhs == null)
        return 0;
      return (lhs.getSortWeight() < rhs.getSortWeight()) ? -1 : ((lhs.getSortWeight() > rhs.getSortWeight()) ? 1 : 0);
    }

    public void refreshAll() {
      for (MediaObject item : this) {
        item.refresh();
      }
    }

    /**
     * Clears the sort weights the list gave its items, so that items added again are ordered as
     * they are added then. The items stay usable.
     */
    public void recycle() {
      for (MediaObject item : this) {
        item.resetSortWeight();
      }
    }

    @Override
    public void clear() {
      idIndex.clear();
      super.clear();
    }

    /**
     * Positional insertion always throws through addItem(int, MediaObject), which keeps the id
     * index in step with the list.
     */
    @Override
    public void add(int location, MediaObject object) {
      addItem(location, object);
    }

    @Override
    public boolean add(MediaObject object) {
      return addItem(object);
    }

    @Override
    public int compare(MediaObject lhs, MediaObject rhs) {
      return compareByWeight(lhs, rhs);
    }
  }

  private MediaObjectList mediaList;

  public int getMinSize() {
    return minSize;
  }

  /**
   * Values below 112 are raised, so setMinSize(80) stores 112.
   */
  public void setMinSize(int v) {
    minSize = Math.max(v, 112);
  }

  private Context context;

  protected Context getContext() {
    return context;
  }

  private int width = 640;
  private int height = 360;
  private double aspectRatio;

  private int minSize = 640;
  private boolean snapshotReady = false;

  private Bitmap thumbnail;

  private static class AspectInfo {
    public int count = 0;
    public float aspect = 0;
  }

  /**
   * Interface definition for a callback to be invoked when the end of a media
   * stream has been reached during playback.
   */
  public interface CompletionListener {
    /**
     * Called when the end of a media source has been reached during playback.
     *
     * @param editor the EnhanceVideoEditor that reached the end of the file
     */
    void onCompletion(EnhanceVideoEditor editor);
  }

  public interface PreparedListener {
    /**
     * Called when the media file is ready for playback.
     *
     * @param editor the EnhanceVideoEditor that is ready for playback
     */
    void onPrepared(EnhanceVideoEditor editor);
  }

  public interface ErrorListener {
    /**
     * Called to indicate an error.
     *
     * @param editor the EnhanceVideoEditor the error pertains to
     * @param what   the type of error that has occurred
     * @param extra  an extra code, specific to the error
     */
    boolean onError(EnhanceVideoEditor editor, int what, int extra);
  }

  public interface EventListener {
    boolean onEvent(EnhanceVideoEditor editor, int what, int extra, Object obj);
  }

  public interface ProgressListener {
    void onProgress(EnhanceVideoEditor editor, int progress, int duration);
  }

  public interface SaveListener {
    void onSaveStart(EnhanceVideoEditor editor);

    void onSaveProgress(EnhanceVideoEditor editor, int progress, int duration);

    void onSaveFinished(EnhanceVideoEditor editor, int result);
  }

  private CompletionListener completionListener;
  private PreparedListener preparedListener;
  private ErrorListener errorListener;
  private EventListener eventListener;
  private ProgressListener progressListener;
  private SaveListener saveListener;

  /**
   * When done with the EnhanceVideoEditor, you should call release(), to free
   * associated resources.
   */
  public EnhanceVideoEditor(Context context) {
    this.context = context;
    mediaList = new MediaObjectList();
    initialize();
  }

  public void setRenderer(SurfaceRenderer renderer) {
    native_setRenderer(renderer);
  }

  /**
   * Add data source. A source whose id is already present is rejected.
   * 
   * @param item the new data source
   * @return true if called successfully
   */
  public boolean addDataSource(MediaObject item) {
    if (item == null)
      return false;
    if (mediaList.getById(item.getId()) != null)
      return false;
    if (mediaList.addItem(item)) {
      if (native_addDataSource(item) >= 0)
        return true;
      mediaList.remove(mediaList.size() - 1);
      mediaList.idIndex.remove(item.getId());
    }
    return false;
  }

  public boolean addAudioSource(AudioObject item, boolean back) {
    return native_addAudioSource(item, back) >= 0;
  }

  /**
   * Adds an audio track. With clear, the audio tracks added before are dropped first; a null
   * audio then only clears.
   *
   * @return false if the clear or the add failed, or nothing was asked
   */
  public boolean addAudio(AudioObject audio, boolean clear) {
    if (clear && native_addAudioSource(null, true) < 0)
      return false;
    return audio == null ? clear : addAudioSource(audio, false);
  }

  /**
   * Whether an effect of the given track (AnimationEffects.setTrackIndex) has been added.
   */
  public boolean hasTrack(int track) {
    for (MediaObject item : mediaList) {
      if (item instanceof AnimationEffects && ((AnimationEffects) item).getTrackIndex() == track)
        return true;
    }
    return false;
  }

  private boolean mute;

  /**
   * Turns the sound of the playback off or on. The engine takes no mute of its own, so the flag
   * is only kept here.
   */
  public void setMute(boolean mute) {
    this.mute = mute;
  }

  private float proportion;

  /**
   * Aspect (width / height) of the output; 0 derives it from the media.
   */
  public void setProportion(float proportion) {
    this.proportion = proportion;
  }

  /**
   * Starts preparing playback at the given frame rate; the prepared event follows. Speed 0 plays
   * every clip at its own speed, which is all the engine offers.
   */
  public void setPlayback(boolean mute, float speed, int fps) {
    setMute(mute);
    prepareAsync(false, proportion, fps);
  }

  /**
   * Prepare the video editor and its associated assets.
   * 
   * @param needFilterImages passed on to the native preparation
   * @return true if the native preparation succeeded
   */
  public boolean prepare(boolean needFilterImages) {
    // Blocking preparation derives the aspect from the media, aligns widths to 16 and renders at
    // 15 fps.
    updateSize(0, true, true);
    return native_prepare(width, height, 15, needFilterImages) >= 0;
  }

  public MediaObject getMediaObject(int id) {
    return mediaList.getById(id);
  }

  /**
   * prepare the assets contained in this EnhanceVideoEditor.
   */
  void prepareAsync(boolean needFilterImages, float aspect, int fps) {
    updateSize(aspect, false, true);
    native_prepareAsync(width, height, fps, needFilterImages);
  }

  /**
   * Every item is set up with the final size, so the layout must be computed first. The stored
   * aspectRatio is later passed to native_setSaveParam.
   */
  private void updateSize(float aspect, boolean hardware, boolean useHalf) {
    Size computed = new Size(0, 0);
    aspectRatio = calculateLayout(mediaList, aspect, getMinSize(), computed, hardware, useHalf);
    this.width = computed.width;
    this.height = computed.height;
    for (int i = 0; i < mediaList.size(); i++) {
      MediaObject item = mediaList.get(i);
      item.applyLayout(width, height, this);
    }
  }

  public static float calculateLayout(List<MediaObject> mediaList, float aspect, Size outSize) {
    return calculateLayout(mediaList, aspect, 640, outSize, true, true);
  }

  /**
   * Derives the output size from the media when aspect is 0 or less, otherwise from the given
   * aspect. Even with no video or image items, the derived aspect stays 0 and the portrait branch
   * runs. The result is then a width of 0 and a height of longSide, and 0 is returned.
   */
  public static float calculateLayout(List<MediaObject> mediaList, float aspect,
                                      int longSide, Size outSize, boolean hardware, boolean useHalf) {
    AspectInfo info = new AspectInfo();
    if (aspect <= 0) {
      for (int i = 0; i < mediaList.size(); i++) {
        MediaObject item = mediaList.get(i);
        if (item instanceof MediaObjectGroup) {
          MediaObjectGroup group = (MediaObjectGroup) item;
          for (int ii = 0; ii < group.getChildCount(); ii++) {
            MediaObject child = group.getChild(ii);
            // A break here leaves only this group. The aspect is then 1.0, so the next visual item
            // ends the outer scan and the result stays square.
            if (!accumulateAspect(child, info))
              break;
          }
          continue;
        }
        if (!accumulateAspect(item, info))
          break;
      }
      // Several items of the same non-square orientation snap to 16:9 or 9:16. A single item keeps
      // its own aspect.
      if (info.count > 1 && info.aspect != 1.0f) {
        if (info.aspect > 1.0f)
          info.aspect = (float) 16.0 / 9;
        else
          info.aspect = (float) 9.0 / 16;
      }
    } else {
      info.aspect = aspect;
    }
    int w = 0;
    int h = 0;
    if (info.aspect >= 1.0f) {
      if (info.aspect == 1.0f) {
        // For a square view, the side is the geometric mean of the long side and its 16:9 height.
        if (useHalf) {
          w = longSide;
          h = (int) (w / ((float) 16.0 / 9));
          if (h % 2 != 0)
            h += 2 - (h % 2);
          w = (int) Math.floor(Math.pow(w * h, 0.5));
          if (hardware && w % 16 != 0)
            w += 16 - (w % 16);
          h = w;
        } else {
          // Without useHalf the square side is longSide rounded up to even, so 641 gives 642x642.
          w = longSide;
          if (w % 2 != 0)
            w += 2 - (w % 2);
          h = w;
        }

      } else {
        // Landscape keeps the width at longSide and rounds the height up to even. For example, 640
        // at 4:3 gives 640x480. The width is not aligned to 16 here.
        w = longSide;
        h = (int) (w / info.aspect);
        if (h % 2 != 0)
          h += 2 - (h % 2);

      }
    } else {
      // Portrait keeps the height at longSide. For example, 640 at 9:16 gives a width of 360,
      // which becomes 368 when hardware alignment to 16 is requested.
      h = longSide;
      w = (int) (h * info.aspect);
      if (hardware && w % 16 != 0)
        w += 16 - (w % 16);

    }
    if (outSize != null) {
      outSize.width = w;
      outSize.height = h;
    }
    return info.aspect;
  }

  /**
   * Counts videos and images, subtitle effects excluded. Once orientations conflict or any item is
   * square, the aspect is forced to 1.0 and false is returned to stop the scan.
   */
  private static boolean accumulateAspect(MediaObject item, AspectInfo info) {
    if (item instanceof VideoObject || (item instanceof ImageObject && !(item instanceof SubtitleEffectsObject))) {
      ImageObject imageItem = (ImageObject) item;
      info.count++;
      if (info.aspect == 0) {
        info.aspect = imageItem.getAspectRatio();
      } else {
        if (info.aspect == 1.0f
                || imageItem.getAspectRatio() == 1.0f
                || info.aspect > 1.0f && imageItem.getAspectRatio() < 1.0f
                || info.aspect < 1.0f && imageItem.getAspectRatio() > 1.0f) {
          info.aspect = 1.0f;
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Sets whether the editor should play back again after playback reaches the
   * end of the movie.
   * 
   * @param repeat true if it should play back repeatedly
   */
  public boolean setAutoRepeat(boolean repeat) {
    return native_setAutoRepeat(repeat) >= 0;
  }

  /**
   * Clears all data sources and resets the native state.
   */
  public void reset() {
    mediaList.clear();
    native_reset();
  }

  /**
   * Starts or resumes playback. If playback is not running and the position
   * is near the end, playback restarts at the beginning.
   */
  public void start() {
    // When playback is stopped within 100 ms of the end, start restarts from the beginning.
    if (isPlaying() == false) {
      if (this.getCurrentPosition() >= this.getDuration() - 100)
        this.seekTo(0);
    }
    native_start();
  }

  /**
   * Pauses playback. Call start() to resume.
   */
  public void pause() {
    native_pause();
  }

  /**
   * Stops playback after playback has been stopped or paused.
   */
  public void stop() {
    native_stop();
  }

  /**
   * Seeks to specified time position.
   *
   * @param msec the offset in milliseconds from the start to seek to
   */
  public void seekTo(int msec) {
    // Clamps the position to the range 0 to duration.
    msec = Math.max(Math.min(msec, getDuration()), 0);
    native_seekTo(msec);
  }

  /**
   * Applies the given offset to all image objects, subtitle effects excluded.
   *
   * @param mode the offset to apply, must not be negative
   * @return true if applied, false if the offset was negative
   */
  public boolean setImageOffset(int mode) {
    if (mode >= 0) {
      for (int i = 0; i < mediaList.size(); i++) {
        MediaObject item = mediaList.get(i);
        if (item instanceof ImageObject && !(item instanceof SubtitleEffectsObject)) {
          ((ImageObject) item).setOffset(mode);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Releases resources associated with this EnhanceVideoEditor object. Once
   * the EnhanceVideoEditor's resources are released, the EnhanceVideoEditor
   * should not be used.
   */
  public void release() {
    // Listeners are cleared before the native release, so events handled afterwards reach no
    // listener.
    preparedListener = null;
    errorListener = null;
    eventListener = null;
    completionListener = null;
    saveListener = null;
    if (null != wakeLock) {
      wakeLock.release();
      wakeLock = null;
    } else {
      try {
        getContext().unregisterReceiver(screenOffReceiver);
      } catch (Exception e) {
      }
    }
    if (m_lNativeContext != 0) {
      native_release();
    }

    releaseThumbnail();
  }

  /**
   * Gets the current playback position.
   *
   * @return the current position in milliseconds
   */
  public int getCurrentPosition() {
    return native_getCurrentPosition();
  }

  /**
   * Gets the duration of the editable video.
   *
   * @return the duration in milliseconds
   */
  public int getDuration() {
    return native_getDuration();
  }

  /**
   * Checks whether the EnhanceVideoEditor is playing.
   *
   * @return true if currently playing, false otherwise
   */
  public boolean isPlaying() {
    return native_isPlaying();
  }

  /**
   * Request to save current editable video into a file. Progress and the
   * result are reported via the listener.
   *
   * @param outputFilePath
   * @return -1 if the save parameters were rejected, otherwise the native save result
   */
  public int save(String outputFilePath, SaveListener listener) {
    return save(outputFilePath, null, null, listener, 0, SaveMode.SAVE_MODE_FASTJOIN);
  }

  public int save(String outputFilePath, VideoConfig config, MediaInfo videoInfo, SaveListener listener, float aspect) {
    return save(outputFilePath, config, videoInfo, listener, aspect, SaveMode.SAVE_MODE_NORMAL);
  }

  public int saveReverse(String outputFilePath, VideoConfig config, MediaInfo videoInfo, SaveListener listener, float aspect) {
    return save(outputFilePath, config, videoInfo, listener, aspect, SaveMode.SAVE_MODE_REVERSE);
  }

  /**
   * A null config is replaced by defaults. The long side comes from the larger configured
   * dimension, with a floor of 112. Square output without safe mode skips the half-size square
   * rule, and safe mode also aligns widths to 16. The computed size is written back into the
   * config.
   */
  private int save(String outputFilePath,
                   VideoConfig config, MediaInfo videoInfo, SaveListener listener, float aspect, SaveMode saveMode) {
    if (config == null)
      config = new VideoConfig();
    setMinSize(Math.max(config.getVideoWidth(), config.getVideoHeight()));
    boolean useHalf = config.isSafeMode() || config.getVideoWidth() != config.getVideoHeight();
    updateSize(aspect, config.isSafeMode(), useHalf);
    config.setVideoSize(width, height);
    int[] values = null;
    if (videoInfo != null) {
      values = videoInfo.getValues();
    }
    if (saveMode == SaveMode.SAVE_MODE_REVERSE) {
      config.setMaxDuration(1200000);
    }
    // A rejected parameter set returns -1 before the listener, wake lock or receiver are touched.
    if (native_setSaveParam(config.getValues(), values, aspectRatio, saveMode.ordinal()) <= 0)
      return -1;
    saveListener = listener;
    wakeLock = ((PowerManager) getContext().getSystemService(
            Context.POWER_SERVICE)).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "VideoEditorSave");
    // If the wake lock cannot be taken, the save is cancelled when the screen turns off instead.
    try {
      wakeLock.acquire();
    } catch (Exception e) {
      wakeLock = null;
      getContext().registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }
    double freeSpaceMb = getFreeSpaceMb(outputFilePath);
    return native_save(outputFilePath, freeSpaceMb);
  }

  /**
   * Uses the path itself if it is an existing directory, otherwise its parent, falling back to
   * "/sdcard". Four blocks are held back. For example, 260 free blocks of 4096 bytes give 256 *
   * 4096 / 1048576 = 1.0 MB, and fewer than 4 free blocks give a negative value.
   */
  private double getFreeSpaceMb(String outputFilePath) {
    File file = new File(outputFilePath);
    if (!file.exists() || file.isFile())
      file = file.getParentFile();
    if (!file.exists())
      file = new File("/sdcard");

    StatFs statFs = new StatFs(file.getAbsolutePath());

    // The long getters exist only from Jelly Bean MR2 on. The int getters are used before that.
    long blockSize = EditorUtils.isAtLeastJellyBeanMr2() ? statFs.getBlockSizeLong() : statFs.getBlockSize();
    long availableBlocks = EditorUtils.isAtLeastJellyBeanMr2() ? statFs.getAvailableBlocksLong() : statFs.getAvailableBlocks();

    return (double) (availableBlocks - 4) * blockSize / 1024. / 1024.;
  }

  private PowerManager.WakeLock wakeLock;

  private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      cancelSave();
    }
  };

  /**
   * @return true if the native cancel succeeded
   */
  public boolean cancelSave() {
    return native_cancelSave() >= 0;
  }

  public boolean getSnapshot(int msec, Bitmap bitmap) {
    return getSnapshot(msec, bitmap, true);
  }

  /**
   * Bit 4 asks for a forced update. snapshotReady is only ever set to true in this class, so the
   * preparing call, and with it the force flag, runs only until one call succeeds.
   */
  public boolean getSnapshot(int msec, Bitmap outBitmap, boolean forceUpdate) {
    int action = 0;
    if (forceUpdate)
      action |= 4;
    if (!snapshotReady) {
      if (native_getSnapshot(action, 0, null) >= 0)
        snapshotReady = true;
    }
    if (snapshotReady) {
      Canvas canvas = new Canvas(outBitmap);
      // The bitmap is cleared to opaque black first, so any area the native side does not draw
      // stays black.
      canvas.drawColor(0xff000000);
      return native_getSnapshot(1, msec, outBitmap) >= 0;
    }
    return false;
  }

  /**
   * @param path
   * @param outConfig just to receive config info
   * @param outVideoInfo is optional, can be null
   * @return the lookup result (the duration on success), 0 if an exception occurred
   */
  public static int getMediaInfo(String path, VideoConfig outConfig,
                                 MediaInfo outVideoInfo) {
    return getMediaInfo(path, outConfig, outVideoInfo, false);
  }

  /**
   * Unless ensureBitmap is set, MediaMetadataRetriever is tried first. The native lookup runs only
   * when that returns -1, using scratch objects for null outputs. Any exception returns 0.
   */
  public static int getMediaInfo(String path, VideoConfig outConfig,
                                 MediaInfo outVideoInfo, boolean ensureBitmap) {
    try {
      int ret = -1;
      if (!ensureBitmap)
        ret = retrieveMediaInfo(path, outConfig);
      if (ret == -1) {
        if (outConfig == null)
          outConfig = new VideoConfig();
        if (outVideoInfo == null)
          outVideoInfo = new MediaInfo();
        ret = native_getMediaInfo(path, outConfig.getValues(),
                outVideoInfo.getValues());
      }
      if (null != outConfig)
        outConfig.setMaxDuration(1200000);
      return ret;
    } catch (Exception e) {

    }
    return 0;
  }

  /**
   * Synchronized on the class so retriever lookups run one at a time. A missing or non-numeric
   * metadata value makes parseInt throw, which gives -1. With a null config, only the duration is
   * read.
   */
  private synchronized static int retrieveMediaInfo(String path, VideoConfig outConfig) {
    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    try {
      mmr.setDataSource(path);
      if (outConfig != null) {
        int mode = Integer
                .parseInt(mmr
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        outConfig.setMode(mode);
        // A rotation of 90 or 270 swaps the width and height keys, so the stored size is the
        // displayed size.
        boolean swap = outConfig.getMode() % 180 != 0;
        int videoWidth = Integer.parseInt(mmr
                .extractMetadata(swap ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                        : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoHeight = Integer.parseInt(mmr
                .extractMetadata(swap ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                        : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

        String hasAudioStr = mmr
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        outConfig.setHasAudio("yes".equals(hasAudioStr));
        outConfig.setVideoSize(videoWidth, videoHeight);
      }

      String durationText = mmr
              .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      return Integer.parseInt(durationText);
    } catch (Exception e) {
    }
    finally {
      try {
        mmr.release();
      } catch (IOException e) {
      }
      mmr = null;
    }
    return -1;
  }

  /**
   * Returns null for an empty path, a MIME type that is not video, audio or image, or an image
   * whose bounds cannot be read.
   */
  public static MediaObject createMediaObject(String path) {
    if (TextUtils.isEmpty(path))
      return null;
    String type = EditorUtils.getMimeType(path);
    MediaObject obj = null;
    if (type.indexOf("video") >= 0) {
      VideoConfig config = new VideoConfig();
      int duration = getMediaInfo(path, config, null);
      obj = new VideoObject(path, duration, config.getVideoWidth(),
              config.getVideoHeight());
    } else if (type.indexOf("audio") >= 0) {
      int duration = getMediaInfo(path, null, null);
      obj = new AudioObject(path, duration);
    } else if (type.indexOf("image") >= 0) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      if (options.outWidth > 0 && options.outHeight > 0) {
        ImageObject obj2 = new ImageObject(path, 0, options.outWidth,
                options.outHeight);
        obj = obj2;
        try {
          ExifInterface exif = new ExifInterface(path);
          // Only the three plain rotations map to degrees. Every other orientation value leaves 0.
          int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
          int degree = 0;
          switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
              degree = 90;
              break;
            case ExifInterface.ORIENTATION_ROTATE_180:
              degree = 180;
              break;
            case ExifInterface.ORIENTATION_ROTATE_270:
              degree = 270;
              break;
          }
          exif = null;
          obj2.setRotation(degree);
        } catch (IOException e) {
        }

      }
    }
    return obj;
  }

  public static boolean getSnapshot(String path, Bitmap outBitmap, int msec,
                                    boolean quickMode) {
    return native_getSnapshot(path, outBitmap, msec, quickMode) >= 0;
  }

  public static List<MediaObject> newMediaList() {
    return new MediaObjectList();
  }

  /**
   * Only a MediaObjectList is sorted, by sort weight. Any other list is left untouched.
   */
  public static void sort(List<MediaObject> list) {
    if (list.size() > 1 && list instanceof MediaObjectList)
      Collections.sort(list, (MediaObjectList) list);
  }

  /**
   * Register a callback to be invoked when the end of a media source has been
   * reached during playback.
   *
   * @param newListener the callback that will be run
   */
  public void setCompletionListener(CompletionListener newListener) {
    completionListener = newListener;
  }

  /**
   * Register a callback to be invoked when the media source is ready for
   * playback.
   *
   * @param newListener the callback that will be run
   */
  public void setPreparedListener(PreparedListener newListener) {
    preparedListener = newListener;
  }

  /**
   * Register a callback to be invoked when an error has happened during asset
   * preparation or playback.
   *
   * @param newListener the callback that will be run
   */
  public void setErrorListener(ErrorListener newListener) {
    this.errorListener = newListener;
  }

  /**
   * Register a callback to be invoked when an event has happened during
   * editing or playback.
   *
   * @param newListener
   */
  public void setEventListener(EventListener newListener) {
    this.eventListener = newListener;
  }

  /**
   * Register a callback to be invoked when editing or playback progress
   * updates.
   *
   * @param newListener
   */
  public void setProgressListener(ProgressListener newListener) {
    this.progressListener = newListener;
  }

  /*
   * Called from native code when an interesting event happens. Thumbnail and
   * media info requests are answered directly, other events are posted to the
   * EventHandler.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object postEventFromNative(Object EnhanceVideoEditor_ref,
                                            int what, int arg1, int arg2, Object obj) {
    // The native side holds only a weak reference, so it never keeps the editor alive. Once the
    // editor is collected, events are dropped.
    EnhanceVideoEditor player = (EnhanceVideoEditor) ((WeakReference) EnhanceVideoEditor_ref)
            .get();
    if (player == null) {
      return null;
    }
    // Thumbnail (300), bounds (301) and media info requests are answered directly on the calling
    // native thread because native code uses the return value. Every other event is queued to the
    // EventHandler and returns null.
    if (what >= 300 && what <= 301) {
      try {
        if (what == 300) {
          return player.decodeThumbnail(arg1, arg2, (String) obj);
        } else {
          return player.decodeBounds((String) obj, arg1, arg2);
        }
      } catch (Exception e) {
        return null;
      }
    } else if (0x190 == what) {
      return player.queryMediaInfo((String) obj);
    }

    if (player.eventHandler != null) {
      Message m = player.eventHandler.obtainMessage(what, arg1, arg2, obj);
      player.eventHandler.sendMessage(m);
    }

    return null;
  }

  private EventHandler eventHandler;

  @SuppressLint("HandlerLeak")
  private class EventHandler extends Handler {

    private EnhanceVideoEditor editor;

    public EventHandler(EnhanceVideoEditor editor, Looper looper) {
      super(looper);
      this.editor = editor;
    }

    @Override
    public void handleMessage(Message msg) {
      // Events that arrive after the native context is gone are logged and dropped.
      if (editor.m_lNativeContext == 0) {
        Log.w(TAG, "EnhanceVideoEditor went away with unhandled events");
        return;
      }
      switch (msg.what) {
        case 0:
          return;

        case 1:
          if (completionListener != null)
            completionListener.onCompletion(editor);
          return;

        case 2:
          if (preparedListener != null)
            preparedListener.onPrepared(editor);
          return;

        case 5:
          if (progressListener != null)
            progressListener.onProgress(editor, msg.arg1, msg.arg2);
          return;

        case 100:
          Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
          if (errorListener != null) {
            errorListener.onError(editor, msg.arg1, msg.arg2);
          }
          return;

        // For event 200, arg1 values 101, 102 and 103 carry save start, finish and progress. Any
        // other arg1 goes to the event listener.
        case 200:
          if (101 <= msg.arg1 && 103 >= msg.arg1) {
            // On finish the wake lock is released, or, if none was taken, the screen-off receiver
            // is unregistered. This runs even with no save listener.
            if (102 == msg.arg1) {
              if (null != wakeLock) {
                wakeLock.release();
                wakeLock = null;
              } else {
                try {
                  getContext().unregisterReceiver(screenOffReceiver);
                } catch (Exception e) {
                }
              }
            }
            if (saveListener != null)
              switch (msg.arg1) {
                case 102:
                  saveListener.onSaveFinished(editor, msg.arg2);
                  // Drops the pending progress tick so polling stops after the save finishes.
                  removeMessages(200);
                  break;
                case 101:
                case 103:
                  if (msg.arg1 == 101)
                    saveListener.onSaveStart(editor);
                  else
                    saveListener.onSaveProgress(editor, editor.native_getSavingProgress(), 1000);
                  // Start and each progress tick schedule the next tick 100 ms later, so progress
                  // is polled until a finish arrives. Progress is reported on a scale of 1000.
                  sendMessageDelayed(obtainMessage(200, 103, 0), 100);
                  break;
              }
          } else if (eventListener != null) {
            eventListener.onEvent(editor, msg.arg1, msg.arg2, msg.obj);
          }
          return;
      }
      Log.e(TAG, "Unknown message type " + msg.what);

    }

  }

  @Override
  protected void finalize() {
    releaseThumbnail();
    if (m_lNativeContext != 0) {
      native_finalize();
    }
  }

  /**
   * Events are delivered on the creating thread's looper if it has one, otherwise on the main
   * looper.
   */
  private void initialize() {
    Looper looper;
    if ((looper = Looper.myLooper()) != null) {
      eventHandler = new EventHandler(this, looper);
    } else if ((looper = Looper.getMainLooper()) != null) {
      eventHandler = new EventHandler(this, looper);
    } else {
      eventHandler = null;
    }
    native_setup(new WeakReference<EnhanceVideoEditor>(this), context.getAssets());
  }

  /**
   * Initializes the native library.
   */
  public static void init(Context context, String customName, String developer, String appName, String workDir) {
    // The native side receives these strings in this fixed order.
    String[] strArray = new String[]{customName, appName, context.getPackageName() + "-" + developer, EditorUtils.getAppKey(context), workDir};
    native_init(EditorUtils.isAppDebuggable(), EditorUtils.getLogPath(), strArray, context.getAssets());
    ExSurfaceTexture.native_init();

  }

  /**
   * Zero means no native context. release, finalize and the event handler all check it before
   * touching the native side.
   */
  private long m_lNativeContext;

  private final static native void native_init(boolean p0, String p1, String[] p2, Object p3);

  private final native void native_setup(Object DecEditor_this, Object assetManager);

  private final native void native_finalize();

  private native void native_release();

  private native int native_addDataSource(MediaObject source);

  private native int native_updateDataSource(MediaObject oldObject, MediaObject newObject);

  private native int native_addAudioSource(MediaObject source, boolean isBack);

  private native void native_setRenderer(SurfaceRenderer renderer);

  private native int native_initilizeFilter(byte[] data);

  private native void native_prepareAsync(int outWidth, int outHeight, int outFrameRate, boolean needFilterImages);

  private native int native_setAutoRepeat(boolean playbackRepeat);

  private native int native_prepare(int outWidth, int outHeight, int outFrameRate, boolean needFilterImages);

  private native void native_reset();

  private native void native_start();

  private native void native_pause();

  private native void native_stop();

  private native void native_seekTo(int msec);

  private native boolean native_isPlaying();

  private native int native_getCurrentPosition();

  private native int native_getDuration();

  private native int native_save(String outputFileName, double freeSpaceMb);

  private native int native_cancelSave();

  private native int native_getSavingProgress();

  private native int native_setSaveParam(int[] param, int[] metaParam,
                                         double ratio, int saveMode);

  private native int native_getSnapshot(int action, int msec,
                                        Bitmap bitmap);

  private static native int native_getMediaInfo(String path,
                                                int[] outParams, int[] outMetaParams);

  private static native int native_getSnapshot(String path, Bitmap bitmap,
                                               int msec, boolean quickMode);

  /**
   * The shared Rect holds the sampled size in left/top and the full size in right/bottom. For
   * example, 4000x3000 with a sample size of 4 gives (1000, 750, 4000, 3000). The same Rect is
   * returned by every call, so the next call overwrites it. Returns null when the bounds cannot be
   * read.
   */
  private synchronized Rect decodeBounds(String filePath, int w, int h) {
    decodeOptions.inSampleSize = 1;
    decodeOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, decodeOptions);
    if (decodeOptions.outWidth > 0 && decodeOptions.outHeight > 0) {
      // A zero or negative target falls back to the editor's output size.
      if (w <= 0 || h <= 0) {
        w = width;
        h = height;
      }
      int sampleSize = EditorUtils.calculateInSampleSize(decodeOptions,
              w, h);
      int x = decodeOptions.outWidth / sampleSize;
      int y = decodeOptions.outHeight / sampleSize;
      bounds.set(x, y, decodeOptions.outWidth, decodeOptions.outHeight);
      return bounds;
    } else
      return null;
  }

  /**
   * The previous thumbnail is recycled first, so only the latest one stays usable.
   */
  private synchronized Bitmap decodeThumbnail(int w, int h, String filePath) {
    releaseThumbnail();
    if (w <= 0 || h <= 0) {
      w = width;
      h = height;
    }
    decodeOptions.inSampleSize = 1;
    decodeOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, decodeOptions);
    int sampleSize = EditorUtils.calculateInSampleSize(decodeOptions,
            w, h);
    decodeOptions.inJustDecodeBounds = false;
    decodeOptions.inSampleSize = sampleSize;
    thumbnail = BitmapFactory.decodeFile(filePath, decodeOptions);
    return thumbnail;
  }

  private synchronized void releaseThumbnail() {
    if (null != thumbnail) {
      thumbnail.recycle();
      thumbnail = null;
    }
  }

  /**
   * Returns null when the retriever lookup fails. The shared videoConfig is reused across calls.
   */
  private synchronized int[] queryMediaInfo(String filePath) {
    int duration = retrieveMediaInfo(filePath, videoConfig);
    if (duration >= 0) {
      videoConfig.setDuration(duration);
      videoConfig.setMaxDuration(1200000);
      return videoConfig.getValues();
    } else
      return null;
  }

  private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
  private Rect bounds = new Rect();
  private VideoConfig videoConfig = new VideoConfig();

  /**
   * The native side receives the ordinal of this enum in native_setSaveParam, so reordering or
   * inserting constants changes which mode it sees.
   */
  private enum SaveMode {
    SAVE_MODE_NORMAL, SAVE_MODE_FASTJOIN, SAVE_MODE_REVERSE, SAVE_MODE_FAST_REVERSE, SAVE_MODE_GIF, SAVE_MODE_WEBP
  }
}
