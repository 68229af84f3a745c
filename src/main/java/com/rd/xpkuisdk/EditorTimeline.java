/*
 * Holds the editing timeline as one shared instance. Its content is two word lists, music entries,
 * audio overlays, subtitles, effects and a background track, alongside offset, trim, cursor and
 * playhead values. Setters copy a caller's list into the owned list. The AtPlayhead getters build
 * snapshots of what lies before the playhead, clipping items that cross it into copies so the
 * stored items stay unchanged. shift moves the time-based items to a new offset, truncate drops
 * content past a time stamp, and reset releases everything and clears the shared history, track
 * and state holders.
 */
package com.rd.xpkuisdk;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.data.EditorStateHolder;
import com.rd.xpkuisdk.data.HistoryManager;
import com.rd.xpkuisdk.manager.TrackManager;
import com.rd.xpkuisdk.fragment.AudioItem;
import com.rd.xpkuisdk.model.MoreMusicInfo;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.model.SpecialInfo;
import com.rd.xpkuisdk.ui.AudioSegment;

import java.util.ArrayList;

public class EditorTimeline {
  /**
   * The offset last applied by shift; getBackgroundAudio also uses it as the background track's
   * timeline start.
   */
  private int timeOffset = 0;
  private int trimStart = 0;
  private final String paramsKey = "vparams";


  /**
   * Created eagerly when the class loads, so getInstance always returns the same object.
   */
  private static EditorTimeline instance = new EditorTimeline();
  public static EditorTimeline getInstance() {
    return instance;
  }

  public int getTimeOffset() {
    return timeOffset;
  }

  /**
   * Moves items by the difference from the current offset, not by the value itself. For example,
   * going from 1000 to 3000 moves a subtitle at 500–800 to 2500–2800. A later shift back to 1000
   * moves it by −2000 again. Music entries and the background audio are not moved here.
   */
  public void shift(int timeOffset) {
    int offset = timeOffset - this.timeOffset;
    int count;

    count = words.size();
    for (int i = 0; i < count; i++) {
      WordInfo word = words.get(i);
      word.shift(offset);
    }

    count = secondaryWords.size();
    for (int i = 0; i < count; i++) {
      WordInfo word = secondaryWords.get(i);
      word.shift(offset);
    }

    count = subtitles.size();
    for (int i = 0; i < count; i++) {
      SubtitleEffectsObject subtitle = subtitles.get(i);
      subtitle.setTimelineRange(subtitle.getTimelineStart() + offset, subtitle.getTimelineEnd() + offset);
    }

    count = effects.size();
    for (int i = 0; i < count; i++) {
      SpecialInfo info = effects.get(i);
      info.shift(offset);
    }

    for (AudioItem item : overlays) {
      item.shift(offset);
    }

    // Stored only after the items are moved, so the next call computes its difference against this
    // value; calling shift with the current offset moves nothing.
    this.timeOffset = timeOffset;
  }

  public int getTrimStart() {
    return trimStart;
  }

  public void setTrimStart(int trimStart) {
    this.trimStart = trimStart;
  }

  //---------------------cursor----------------------------------
  private int cursor = 0;
  public int getCursor() {
    return cursor;
  }

  public void setCursor(int cursor) {
    this.cursor = cursor;
  }

  //---------------------playhead----------------------------------
  private int playhead;
  public int getPlayhead() {
    return playhead;
  }

  public void setPlayhead(int playhead) {
    this.playhead = playhead;
  }

  //---------------------words----------------------------------
  private ArrayList<WordInfo> words = new ArrayList<WordInfo>();
  private ArrayList<WordInfo> secondaryWords = new ArrayList<WordInfo>();

  /**
   * Copies the caller's items into the owned list, so later changes to the caller's list do not
   * reach the timeline, though the WordInfo objects themselves are shared.
   */
  public void setWords(ArrayList<WordInfo> words){
    this.words.clear();
    this.words.addAll(words);
  }

  /**
   * Returns the live internal list; changes a caller makes to it change the timeline.
   */
  public ArrayList<WordInfo> getWords() {
    return words;
  }

  private double scale = -1;

  public static double defaultScale = -1;

  public void setScale(double scale){
    this.scale=scale;
  }

  /**
   * For playhead 5000: a word at 4000–6000 comes back as a copy ending at 5000, and a word at
   * 1000–2000 comes back as the stored object. A word starting at 5000 is left out because the
   * start must be strictly before the playhead.
   */
  public ArrayList<WordInfo> getWordsAtPlayhead() {
    int timestamp = getPlayhead();
    ArrayList<WordInfo> result = new ArrayList<>();
    int size = words.size();
    for (int i = 0; i < size; i++) {
      WordInfo copy = null;
      WordInfo A = words.get(i);
      if (A.getStart() < timestamp) {
        if (A.getEnd() > timestamp) {
          copy = new WordInfo(A);
          copy.setEnd(timestamp);

        } else {
          // A word that ends by the playhead needs no clipping, so the stored object is returned
          // rather than a copy.
          copy = A;
        }
        result.add(copy);
      }
    }
    return result;
  }

  public void setSecondaryWords(ArrayList<WordInfo> secondaryWords) {
    this.secondaryWords.clear();
    this.secondaryWords.addAll(secondaryWords);
  }

  public ArrayList<WordInfo> getSecondaryWordsAtPlayhead() {
    int timestamp = playhead;
    ArrayList<WordInfo> result = new ArrayList<>();

    int size = secondaryWords.size();
    for (int i = 0; i < size; i++) {
      WordInfo copy = null;
      WordInfo A = secondaryWords.get(i);
      if (A.getStart() < timestamp) {
        if (A.getEnd() > timestamp) {
          copy = new WordInfo(A);
          copy.setEnd(timestamp);

        } else {
          copy = A;
        }
        result.add(copy);
      }
    }
    return result;
  }

  public ArrayList<WordInfo> getSecondaryWords() {
    return secondaryWords;
  }



  //---------------------musicInfos----------------------------------
  private ArrayList<MoreMusicInfo> musicInfos = new ArrayList<MoreMusicInfo>();

  public void setMusicInfos(ArrayList<MoreMusicInfo> musicInfos, ArrayList<AudioSegment> backgroundTimeline) {
    this.musicInfos.clear();
    this.musicInfos.addAll(musicInfos);
  }

  /**
   * Like the word getter, but the clip is applied through setTimelineRange on the copy's audio,
   * keeping its start.
   */
  public ArrayList<MoreMusicInfo> getMusicInfosAtPlayhead() {
    int timestamp = playhead;
    ArrayList<MoreMusicInfo> result = new ArrayList<>();
    int size = musicInfos.size();
    for (int i = 0; i < size; i++) {
      MoreMusicInfo copy = null;
      MoreMusicInfo A = musicInfos.get(i);
      AudioObject audioA = A.getAudio();
      if (audioA.getTimelineStart() < timestamp) {
        if (audioA.getTimelineEnd() > timestamp) {
          copy = new MoreMusicInfo(A);
          // Only the copy's audio range is rewritten, from its original start to the playhead, so
          // the stored entry keeps its full length.
          copy.getAudio().setTimelineRange(audioA.getTimelineStart(), timestamp);

        } else {
          copy = A;
        }
        result.add(copy);
      }
    }
    return result;
  }

  
  //---------------------overlays----------------------------------
  private ArrayList<AudioItem> overlays = new ArrayList<AudioItem>();

  public void setOverlays(ArrayList<AudioItem> overlays) {
    this.overlays.clear();
    this.overlays.addAll(overlays);
  }

  /**
   * Clips against the playhead, not the cursor field, in the same way as the word getters:
   * overlays crossing the playhead come back as copies ending there.
   */
  public ArrayList<AudioItem> getOverlaysAtCursor() {
    int timestamp = getPlayhead();
    ArrayList<AudioItem> result = new ArrayList<AudioItem>();

    int size = overlays.size();
    for (int i = 0; i < size; i++) {
      AudioItem copy = null;
      AudioItem A = overlays.get(i);
      if (A.getStartTime() < timestamp) {
        if (A.getEndTime() > timestamp) {
          copy = new AudioItem(A);
          copy.setEndTime(timestamp);

        } else {
          copy = A;
        }
        result.add(copy);
      }
    }

    return result;
  }

  //--------------------backgroundAudio----------------------------------
  private AudioObject backgroundAudio;

  /**
   * Removes overlays, both word lists, subtitles and music entries whose end lies after stamp; for
   * example, with stamp 3000 a word at 1000–2500 stays and one at 2000–3500 goes. Effects are
   * removed only when they start after stamp, so an effect crossing it stays whole. The background
   * track is dropped when it starts after stamp and otherwise cut to end there.
   */
  public void truncate(int stamp){
    for(int i=0;i<overlays.size();++i){
      AudioItem item=overlays.get(i);
      if( item.getEndTime()>stamp){
        item.release();
        overlays.remove(i);
        // Stepping the index back after a removal keeps the loop from skipping the element that
        // moved into slot i.
        i--;
      }
    }

    for(int i=0;i<words.size();++i){
      WordInfo info=words.get(i);
      if( info.getEnd()>stamp){
        words.remove(i);
        i--;
      }
    }
    for(int i=0;i<subtitles.size();++i){
      SubtitleEffectsObject subtitle=subtitles.get(i);
      if( subtitle.getTimelineEnd()>stamp){
        // Subtitles are removed by object rather than by index; the index is still stepped back
        // for the same reason.
        subtitles.remove(subtitle);
        i--;
      }
    }


    for(int i=0;i<secondaryWords.size();++i){
      WordInfo info=secondaryWords.get(i);
      if( info.getEnd()>stamp){
        secondaryWords.remove(i);
        i--;
      }
    }

    for(int i=0;i<effects.size();++i){
      SpecialInfo info=effects.get(i);
      // Effects that cross the stamp are released and removed only if they also start after it.
      if( info.getStartTime()>stamp){
        info.releaseEffects();
        effects.remove(i);
        i--;
      }
    }

    for(int i=0;i<musicInfos.size();++i){
      MoreMusicInfo info=musicInfos.get(i);
      if( info.getAudio().getTimelineEnd()>stamp){
        musicInfos.remove(i);
        i--;
      }
    }
    if(null!=backgroundAudio) {
      if(backgroundAudio.getTimelineStart()>stamp){
        backgroundAudio=null;
      }
      else if(backgroundAudio.getTimelineEnd()>stamp){
        backgroundAudio.setTimelineRange(backgroundAudio.getTimelineStart(),stamp);
      }
    }
  }

  public void setBackgroundAudio(AudioObject backgroundAudio) {
    this.backgroundAudio = backgroundAudio;
  }

  /**
   * Releases the stored track before forgetting it; with no track set it does nothing.
   */
  public void clearBackgroundAudio() {
    if(null!=backgroundAudio){
      backgroundAudio.release();
      backgroundAudio = null;
    }

  }

  /**
   * Each call rewrites the stored object's range to (timeOffset, -trimStart) and its fades to
   * 800 ms in and out before returning it.
   */
  public AudioObject getBackgroundAudio() {
    if(null!=backgroundAudio) {
      backgroundAudio.setTimelineRange(timeOffset, -trimStart);
      backgroundAudio.setAnimationOffsets(800,800);
      return backgroundAudio;
    }
    return null;
  }

  //---------------------subtitles----------------------------------
  private ArrayList<SubtitleEffectsObject> subtitles = new ArrayList<>();

  public void setSubtitles(ArrayList<SubtitleEffectsObject> subtitles) {
    this.subtitles.clear();
    this.subtitles.addAll(subtitles);
  }

  /**
   * Unlike the word getters, nothing is clipped: only subtitles that end at or before the playhead
   * are returned. At playhead 5000, one ending at 5000 is included and one ending at 5001 is not.
   */
  public ArrayList<SubtitleEffectsObject> getSubtitlesAtPlayhead() {
    int timestamp = playhead;
    ArrayList<SubtitleEffectsObject> result = new ArrayList<>();

    int size = subtitles.size();
    for (int i = 0; i < size; i++) {
      SubtitleEffectsObject subtitleEffectsObject = subtitles.get(i);
      if (subtitleEffectsObject.getTimelineEnd() <= timestamp) {
        result.add(subtitleEffectsObject);
      }
    }

    return result;
  }

  //---------------------effects----------------------------------
  private ArrayList<SpecialInfo> effects = new ArrayList<SpecialInfo>();

  public void setEffects(ArrayList<SpecialInfo> effects) {
    this.effects.clear();
    this.effects.addAll(effects);
  }

  /**
   * Effects starting at or before the playhead are returned whole. An effect starting exactly at
   * 5000 is included at playhead 5000, whereas a word starting there is not.
   */
  public ArrayList<SpecialInfo> getEffectsAtPlayhead() {
    int timestamp = playhead;
    ArrayList<SpecialInfo> result = new ArrayList<>();

    int size = effects.size();
    for (int i = 0; i < size; i++) {
      SpecialInfo specialInfo = effects.get(i);
      if (specialInfo.getStartTime() <= timestamp) {
        result.add(specialInfo);
      }
    }

    return result;
  }

    /**
     * This releases and clears all content and the shared history, track and state holders.
     * timeOffset, trimStart, playhead and scale keep their values; the cursor goes back to 0.
     */
    public void reset() {
        words.clear();
        secondaryWords.clear();
        musicInfos.clear();
        HistoryManager.getInstance().clear();
        TrackManager.getInstance().clearAll();
        EditorStateHolder.clear();
        if(null!=backgroundAudio) {
            backgroundAudio.release();
            backgroundAudio=null;
        }
        // Each overlay, subtitle and effect is released before its list is cleared, because
        // clearing alone would lose the references needed to release them.
        for (int j = 0; j < overlays.size(); j++) {
            overlays.get(j).release();
        }
        overlays.clear();
        for (int j = 0; j < subtitles.size(); j++) {
            subtitles.get(j).release();
        }
        subtitles.clear();

        for (int i = 0; i < effects.size(); i++) {
            SpecialInfo specialInfo = effects.get(i);
            specialInfo.releaseEffects();
        }
        effects.clear();
        cursor = 0;
    }
}
