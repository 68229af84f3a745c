package com.rd.xpkuisdk.manager;

/**
 * The camera's watermark, registered with the recorder for each clip. It shows its header part
 * first, then the running take time while recording, and its end part on the tail clip.
 */
public class XpkOSD {

    public enum OSDState {
        header, recording, end
    }

    public OSDState mState = OSDState.header;
    /**
     * Take time in ms shown while in the recording state.
     */
    public int recorderTime;

    public void setOSDState(OSDState state) {
        mState = state;
    }
}
