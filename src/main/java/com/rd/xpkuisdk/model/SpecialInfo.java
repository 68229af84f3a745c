package com.rd.xpkuisdk.model;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;

/**
 * A timeline span together with its subtitle effects list. setEffects stores the caller's list,
 * not a copy.
 */
public class SpecialInfo {

    private int timelineFrom;

    private int timelineTo;

    public ArrayList<SubtitleEffectsObject> getEffects() {
        return effects;
    }

    public void setEffects(ArrayList<SubtitleEffectsObject> effects) {
        this.effects = effects;
    }

    /**
     * Moves the span by time, so 1000–3000 shifted by 500 becomes 1500–3500. Each effect gets
     * setTimelineRange() called with its getTimelineStart() and getTimelineEnd() each plus time. A
     * negative value moves earlier.
     */
    public void shift(int time) {
        timelineFrom += time;
        timelineTo += time;
        if (null != effects) {
            int len = effects.size();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    SubtitleEffectsObject e = effects.get(i);
                    e.setTimelineRange(e.getTimelineStart() + time, e.getTimelineEnd() + time);
                }
            }
        }
    }

    /**
     * @return the end time
     */
    public int getTimelineTo() {
        return timelineTo;
    }

    public int getStartTime() {
        return timelineFrom;
    }

    public SpecialInfo(int start, int end) {
        this.timelineFrom = start;
        this.timelineTo = end;
    }

    public void addEffect(SubtitleEffectsObject e) {
        // Requires a non-null list. After setEffects(null) this throws, while shift and
        // releaseEffects tolerate null.
        effects.add(e);
    }

    private ArrayList<SubtitleEffectsObject> effects = new ArrayList<SubtitleEffectsObject>();

    /**
     * Calls release() on every effect, then empties the list in place. A list passed in through
     * setEffects is cleared too.
     */
    public void releaseEffects() {
        if (null != effects) {
            int len = effects.size();
            for (int i = 0; i < len; i++) {
                effects.get(i).release();
            }
            effects.clear();
        }

    }

    @Override
    public String toString() {
        return "SpecialInfo [timelineFrom=" + timelineFrom + ", timelineTo=" + timelineTo + " ]";
    }

}
