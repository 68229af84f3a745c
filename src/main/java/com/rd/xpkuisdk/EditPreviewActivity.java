package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.model.VideoOb;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Part edit: the editor hands over its clips (request 1) and gets the edited lists back under the
 * same keys with RESULT_OK. Back or cancel returns RESULT_CANCELED and the editor keeps its own.
 */
public class EditPreviewActivity extends BaseActivity {
    private ArrayList<MediaObject> mediaList;
    private ArrayList<Parcelable> addItems;
    private ArrayList<VideoOb> videoObs;
    private float proportion;
    private int proportionStatus;
    private boolean allMediaMute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_preview);
        pageName = getString(R.string.edit_preview_title);
        Intent intent = getIntent();
        mediaList = intent.getParcelableArrayListExtra("extra_media_list");
        addItems = intent.getParcelableArrayListExtra("extra_additem_list");
        videoObs = intent.getParcelableArrayListExtra("extra_mediaob_list");
        proportion = intent.getFloatExtra("extra_media_proportion", 0.0F);
        proportionStatus = intent.getIntExtra("edit_proportion_status", 0);
        allMediaMute = intent.getBooleanExtra("xpk_all_media_mute", false);
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }
        // One row per clip: its number and its length in seconds.
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < mediaList.size(); i++) {
            rows.add(String.format(Locale.US, "%d  %.1fs", i + 1, mediaList.get(i).getDuration() / 1000f));
        }
        ((ListView) findViewById(R.id.lvEditPreviewClips)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        findViewById(R.id.btnEditPreviewCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnEditPreviewSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("extra_media_list", mediaList);
                data.putParcelableArrayListExtra("extra_additem_list", addItems);
                data.putExtra("extra_mediaob_list", videoObs);
                data.putExtra("extra_media_proportion", proportion);
                data.putExtra("edit_proportion_status", proportionStatus);
                data.putExtra("xpk_all_media_mute", allMediaMute);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
