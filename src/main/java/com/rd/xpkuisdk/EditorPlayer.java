package com.rd.xpkuisdk;

import android.graphics.RectF;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.List;

/**
 * This is a playback surface around an EnhanceVideoEditor. Export start, progress and end reach
 * every listener added through addExportListener.
 */
public interface EditorPlayer {
  EnhanceVideoEditor getEditor();

  List<ImageObject> getImageList();

  void setMediaList(boolean optimizeGopOrder, List<MediaObject> list);

  void setPlayOnReady(boolean playOnReady);

  void pause();

  void play();

  void release();

  void seekTo(int time);

  void refresh();

  boolean isPlaying();

  int getCurrentPosition();

  int getDuration();

  void setVolume(int volume);

  void addExportListener(ExportListener listener);

  void removeExportListener(ExportListener listener);

  public boolean isReady();

  interface ExportListener {
      void onStart();

      void onProgress(int curent, int total);

      void onEnd();
    }

  interface RectChangeListener {
    void onRectChanged(boolean onResetRect, RectF media);
  }

}
