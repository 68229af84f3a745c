package com.rd.xpkuisdk.manager;

/**
 * Editor screen settings. The host sets the fields on XpkSdk.getXpksdkService().getUiConfiguration()
 * before it opens a screen.
 */
public class UIConfiguration {
    /** 1 portrait, 2 landscape, anything else follows the screen. */
    public int orientation;
    public boolean enableMV;
    /** 2 hides dubbing. */
    public int voiceLayoutTpye = 1;
    /** 2 shows the cloud music panel instead of the music panel. */
    public int soundTrackLayoutTpye = 1;
    /** 2 shows the special filter panel instead of the filter panel. */
    public int filterLayoutTpye = 1;
    /** Output proportion: 0 free, 1 square, anything else 16:9. */
    public int videoProportion;
    /** The editor is one step of the host's wizard: it hands its lists back instead of exporting. */
    public boolean enableWizard;
    public boolean enableAutoRepeat;
    /** Subtitles and special effects are laid over the output instead of inside each clip. */
    public boolean enableTitlingOuter;
    public boolean enableSpecialeffectsOuter;
    /** Adding media asks the host's album (ISdkCallBack.getVideo) instead of the SDK's picker. */
    public boolean useCustomAlbum;
    public String musicUrl;
    public String cloudMusicUrl;
    public String mvUrl;
    /** List of the themes MoreThemeActivity offers. */
    public String themeUrl;
    /** List of the APNG transitions MoreTransitionActivity offers. */
    public String transitionUrl;
    /** List of the subtitle and special-effect styles (TrackManager). */
    public String styleUrl;
    /** List of the fonts of the subtitle and text picture editors (EditorStateHolder.getFontList). */
    public String fontUrl;
}
