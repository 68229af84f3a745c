/*
 * Lets the user pick background music and switch the videos' original sound. The host calls init
 * before the view is built, because onCreateView reads the stored voice layout type, listener and
 * library address. onCreateView wires the name label and the library icon to openMusicLibrary, and
 * wires the toggle and the dubbing button to the listener. The picked track comes back through
 * onActivityResult, which changes the editor timeline and the music history. musicName is kept in
 * the fragment, so a rebuilt view shows the last track.
 */
package com.rd.xpkuisdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpkuisdk.EditorTimeline;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.WebMusicActivity;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.managers.MusicManager;
import com.rd.xpkuisdk.model.AudioMusicInfo;

/**
 * The editor's music panel when UIConfiguration.soundTrackLayoutTpye is 2. It opens the music
 * library on the cloud music list (request 1000, answered through the activity's
 * onActivityResult) and makes the track picked there the background music, switches the videos'
 * original sound, and with voiceLayoutType 2 holds the dubbing button.
 */
public class CloudMusicFragment extends BaseFragment {

    /**
     * onOriginalSoundEnabled gets the toggle's state on each tap and after each accepted track;
     * onMenuClicked gets the dubbing button view.
     */
    public interface MusicSelectListener {
        void onOriginalSoundEnabled(boolean enabled);

        void onMenuClicked(View view);
    }

    private int voiceLayoutType;
    private MusicSelectListener listener;
    private String cloudMusicUrl;
    private TextView musicNameText;
    private ToggleButton originVoiceToggle;
    /**
     * Null until a track is accepted; while null the label shows the add-music text.
     */
    private String musicName;

    /**
     * Of the arguments, only voiceLayoutType, listener and cloudMusicUrl are kept.
     */
    public void init(XpkSdk.VideoTrailer trailer, String musicUrl, int voiceLayoutType,
                     MusicSelectListener listener, String cloudMusicUrl) {
        this.voiceLayoutType = voiceLayoutType;
        this.listener = listener;
        this.cloudMusicUrl = cloudMusicUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.music);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cloud_music, null);
        musicNameText = (TextView) findView(R.id.tvMusicName);
        if (null != musicName) {
            musicNameText.setText(musicName);
        } else {
            musicNameText.setText(R.string.edit_music_add);
        }
        // The label and the icon share this one listener, so a tap on either opens the library.
        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMusicLibrary();
            }
        };
        musicNameText.setOnClickListener(openListener);
        findView(R.id.ivMusicLibrary).setOnClickListener(openListener);
        originVoiceToggle = (ToggleButton) findView(R.id.tbOriginVoice);
        // A click listener reports only taps on the toggle, not changes made through setChecked.
        originVoiceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onOriginalSoundEnabled(originVoiceToggle.isChecked());
                }
            }
        });
        View voiceButton = findView(R.id.btnVoice2);
        // With voiceLayoutType 2 the editor hides its dubbing tab; its entry is here instead.
        voiceButton.setVisibility(voiceLayoutType == 2 ? View.VISIBLE : View.GONE);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onMenuClicked(v);
                }
            }
        });
        return rootView;
    }

    private void openMusicLibrary() {
        Intent intent = new Intent(getActivity(), WebMusicActivity.class);
        intent.putExtra("menu", 2);
        intent.putExtra("cloudMusicUrl", cloudMusicUrl);
        // The request is started on the activity, so the activity receives the result and has to
        // pass request 1000 on to this fragment.
        getActivity().startActivityForResult(intent, 1000);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
    }

    /**
     * The picked track, in its chosen range, replaces the background music and goes into the
     * music history; the player is then rebuilt through the original-sound switch, left as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled library and an empty result leave the music as it is.
        if (requestCode != 1000 || resultCode != Activity.RESULT_OK || null == data) {
            return;
        }
        AudioMusicInfo info = data.getParcelableExtra("musicinfo.....");
        AudioObject audio = null == info ? null
                : (AudioObject) EnhanceVideoEditor.createMediaObject(info.getPath());
        // A missing info or a file the engine cannot read gives null, so the user sees a toast and
        // the current background music stays.
        if (null == audio) {
            ToastUtils.showMessage(getActivity(), null, getString(R.string.the_song_not_support_retry),
                    Toast.LENGTH_SHORT);
            return;
        }
        audio.setClipRange(info.getStart(), info.getEnd());
        // Clearing first leaves the picked track as the only background audio.
        EditorTimeline.getInstance().clearBackgroundAudio();
        EditorTimeline.getInstance().setBackgroundAudio(audio);
        // init runs on every pick, ahead of addHistory.
        MusicManager.getInstance().init(getActivity());
        MusicManager.getInstance().addHistory(info.getPath(), info.getName(), info.getDuration());
        musicName = info.getName();
        if (null != musicNameText) {
            musicNameText.setText(musicName);
        }
        if (null != listener) {
            // If the view was never built, the toggle is null and true is passed, so the original
            // sound stays on.
            listener.onOriginalSoundEnabled(null == originVoiceToggle || originVoiceToggle.isChecked());
        }
    }
}
