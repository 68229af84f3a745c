package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.subtitle.SubtitleBuilder;
import com.rd.xpkuisdk.ui.ColorPicker;
import com.rd.xpkuisdk.ui.ExtColorPicker;

import java.util.ArrayList;

/**
 * The editor's subtitle tab. It is SpecialHandler's word editor working on the timeline's subtitle
 * words (layout edit_video_sub_layout), with three more panels in the style menu for the selected
 * sticker: its text, font (FontListController) and colour. Confirmed words become one image each
 * (SubtitleBuilder).
 */
class SubtitleController extends SpecialHandler {
    private SubtitleCallback subtitleCallback;
    private View layout;
    private EditText textEdit;
    private GridView fontGrid;
    private FontListController fontList;
    private ExtColorPicker colorPicker;

    public SubtitleController(View root, SubtitleCallback callback, EditorPlayer player, FrameLayout overlayLayer,
                              View rightView, TextView timeText) {
        super(root.findViewById(R.id.edit_video_sub_layout), player, overlayLayer, callback, rightView,
                root.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, timeText);
        subtitleCallback = callback;
        addTextId = R.string.add_subtitle;
        editTextId = R.string.subtitle_edit;
        subtitleStyles = true;
    }

    /**
     * Sets up the text, font and colour panels; the editor calls it once the layout is in place.
     * The font list is loaded the first time its panel opens.
     */
    void initLayout(View layout, boolean landscape) {
        this.layout = layout;
        if (landscape) {
            ((TextView) layout.findViewById(R.id.tvTitle)).setText(R.string.subtitle);
        }
        textEdit = (EditText) layout.findViewById(R.id.subtitle_text);
        textEdit.addTextChangedListener(textWatcher);
        fontGrid = (GridView) layout.findViewById(R.id.subtitle_ttf_gridview);
        colorPicker = (ExtColorPicker) layout.findViewById(R.id.subtitle_color_picker);
        colorPicker.setOnColorChangedListener(colorListener);
        colorPicker.setLandscape(landscape);
        bindPanel(R.id.sub_text, textEdit);
        bindPanel(R.id.sub_ttf, fontGrid);
        bindPanel(R.id.sub_color, colorPicker);
    }

    /**
     * The radio button shows its panel in place of the style grid and size ruler while checked.
     */
    private void bindPanel(final int buttonId, final View panel) {
        ((CompoundButton) layout.findViewById(buttonId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                panel.setVisibility(checked ? View.VISIBLE : View.GONE);
                if (!checked) {
                    return;
                }
                layout.findViewById(R.id.special_style_gridview).setVisibility(View.GONE);
                layout.findViewById(R.id.timeline_size).setVisibility(View.GONE);
                if (buttonId == R.id.sub_text && null != currentPlayer) {
                    textEdit.setText(currentPlayer.getText());
                } else if (buttonId == R.id.sub_ttf && null == fontList) {
                    fontList = new FontListController(fontGrid, fontPickListener);
                }
            }
        });
    }

    @Override
    public void showEditor(boolean preview) {
        super.showEditor(preview);
        subtitleCallback.onTitleChanged(R.string.add_subtitle);
    }

    @Override
    ArrayList<WordInfo> getTimelineWords() {
        return EditorTimeline.getInstance().getWords();
    }

    @Override
    void setTimelineWords(ArrayList<WordInfo> words) {
        EditorTimeline.getInstance().setWords(words);
    }

    /**
     * The subtitle objects of the timeline's words at w x h, built on this thread.
     */
    ArrayList<SubtitleEffectsObject> buildSubtitles(int w, int h) {
        return new SubtitleBuilder(context, wordList, viewWidth, viewHeight).build(w, h);
    }

    /**
     * Renders the words that changed in the background; callback gets every subtitle object.
     */
    void applySubtitles(int w, int h, com.rd.xpkuisdk.subtitle.SubtitleCallback callback) {
        new SubtitleBuilder(context, wordList, viewWidth, viewHeight).buildAsync(w, h, callback);
    }

    @Override
    void onResume() {
        super.onResume();
        if (null != fontList) {
            fontList.loadFonts(false);
        }
    }

    @Override
    void onDetach() {
        super.onDetach();
        if (null != fontList) {
            fontList.pauseLoading();
        }
    }

    @Override
    void clear() {
        super.clear();
        if (null != fontList) {
            fontList.release();
            fontList = null;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null != currentPlayer && !TextUtils.equals(s, currentPlayer.getText())) {
                currentPlayer.setText(s.toString());
            }
        }
    };

    private FontListController.FontPickListener fontPickListener = new FontListController.FontPickListener() {
        @Override
        public void onFontPicked(String path, int index) {
            applyFont(path, index);
        }
    };

    /**
     * Index 0 is the built-in default font.
     */
    private void applyFont(String path, int index) {
        if (null != currentPlayer) {
            if (index == 0 || TextUtils.isEmpty(path)) {
                currentPlayer.resetFont(true);
            } else {
                currentPlayer.setFontPath(path);
            }
        }
    }

    private ColorPicker.OnColorChangedListener colorListener = new ColorPicker.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color, int position) {
            if (null != currentPlayer) {
                currentPlayer.setTextColor(color);
            }
        }
    };

    /**
     * "action_ttf": a font finished downloading (extras "ttf_item", its path, and
     * "ttf_item_position"); the selected sticker takes it.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActive() && null != fontList) {
                int index = intent.getIntExtra("ttf_item_position", 0);
                applyFont(intent.getStringExtra("ttf_item"), index);
                fontList.selectItem(index);
            }
        }
    };

    interface SubtitleCallback extends SpecialHandler.Callback {
        void onTitleChanged(int resId);
    }
}
