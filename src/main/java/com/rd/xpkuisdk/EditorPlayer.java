package com.rd.xpkuisdk;

import android.graphics.RectF;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.List;

/**
 * This is a playback surface around an EnhanceVideoEditor. The player's prepared, progress and
 * completion events reach every listener added through addExportListener.
 */
public interface EditorPlayer {
  EnhanceVideoEditor getEditor();

  /**
   * The clips only, each an ImageObject, without the transitions appended for playback.
   */
  List<ImageObject> getImageList();

  void setMediaList(boolean optimizeGopOrder, List<MediaObject> list);

  void setPlayOnReady(boolean playOnReady);

  void pause();

  void play();

  void release();

  void seekTo(int time);

  /**
   * Rebuilds the whole preview, like reloadMedia(false).
   */
  void refresh();

  boolean isPlaying();

  int getCurrentPosition();

  /**
   * Returns the playhead position, the same as getCurrentPosition; the length is
   * getPlaybackDuration.
   */
  int getDuration();

  void setVolume(int volume);

  void addExportListener(ExportListener listener);

  void removeExportListener(ExportListener listener);

  public boolean isReady();

  /**
   * The total length of what the player plays, in ms.
   */
  int getPlaybackDuration();

  /**
   * Rebuilds the preview: with audioOnly only the audio layers are added again (the player is
   * paused first), otherwise every layer.
   */
  void reloadMedia(boolean audioOnly);

  /**
   * Full rebuild. A non-empty overlays list is played instead of the collected media.
   * keepVolume keeps the current video aspect and the timeline total.
   */
  void reloadMedia(boolean keepVolume, List<MediaObject> overlays);

  /**
   * Applies the filter effect to the preview and starts playback so it can be seen.
   */
  void onStyleSelected(int effect);

  /**
   * Stops the player and rewinds the transport to 0.
   */
  void resetPlayer();

  void hideLoading();

  /**
   * Enables or disables editing on the progress track; isLocked reports it disabled.
   */
  void setEditingEnabled(boolean enabled);

  boolean isLocked();

  void register(ThemeLayer layer);

  void unregister(ThemeLayer layer);

  interface ExportListener {
      /**
       * The player is prepared.
       */
      void onStart();

      void onProgress(int curent, int total);

      /**
       * Playback reached the end.
       */
      void onEnd();
    }

  interface RectChangeListener {
    void onRectChanged(boolean onResetRect, RectF media);
  }

  /**
   * Theme layer registered with the host: its media and overlays go on top of the preview. On
   * each playback progress the host calls onTouchAt(position, total length), and the layer marks
   * the title shown there through RectChangeListener.
   */
  interface ThemeLayer {
    List<MediaObject> getMediaObjects();

    List<MediaObject> getOverlayObjects();

    void onTouchAt(int x, int y);

    void clearHighlight();

    /**
     * The theme title shown at the position (a ThemeTitles.TitleInfo), or null.
     */
    Object getTitleInfo(int position);
  }

}
