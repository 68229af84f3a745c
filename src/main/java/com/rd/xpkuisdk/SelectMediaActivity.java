package com.rd.xpkuisdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioGroup;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.fragment.PhotoSelectFragment;
import com.rd.xpkuisdk.fragment.VideoSelectFragment;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.model.ImageItem;
import com.rd.xpkuisdk.model.VideoOb;

import java.util.ArrayList;

/**
 * Picks videos and photos from the device's media store, under a video and a photo tab. Started
 * with "action_append" (as SortMediaActivity does) it hands the picked media back as its result
 * under "extra_media_list"; otherwise it opens the editor with them and their clip entries. A text
 * picture made through the grids' first cell (ExtPhotoActivity, request 105) is handed on at once
 * the same way, with its picture info.
 */
public class SelectMediaActivity extends BaseActivity implements PhotoSelectFragment.SelectListener {
    /**
     * Photos only: the video tab is hidden. The host sets it before it opens the screen.
     */
    public static boolean isPhotoOnly;
    /**
     * The video grid's first cell stands for the camera. The host sets it before it opens the
     * screen.
     */
    public static boolean showCamera;

    private final int REQUEST_EXT_PHOTO = 105;
    private boolean append;
    private boolean photoTab;
    private PhotoSelectFragment photoFragment;
    private VideoSelectFragment videoFragment;
    /**
     * Paths of the picked items, in the order they were picked.
     */
    private final ArrayList<String> picked = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.select_media_title);
        setContentView(R.layout.activity_select_media);
        append = getIntent().getBooleanExtra("action_append", false);
        FragmentManager fm = getSupportFragmentManager();
        photoFragment = (PhotoSelectFragment) fm.findFragmentByTag("photo");
        videoFragment = (VideoSelectFragment) fm.findFragmentByTag("video");
        if (null == photoFragment) {
            photoFragment = new PhotoSelectFragment();
            videoFragment = new VideoSelectFragment();
            fm.beginTransaction().add(R.id.flSelectMedia, videoFragment, "video")
                    .add(R.id.flSelectMedia, photoFragment, "photo").commit();
        }
        RadioGroup tabs = (RadioGroup) findViewById(R.id.rgSelectMedia);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                photoTab = checkedId == R.id.rbPhoto;
                getSupportFragmentManager().beginTransaction().hide(photoTab ? videoFragment : photoFragment)
                        .show(photoTab ? photoFragment : videoFragment).commit();
            }
        });
        setVisible(R.id.rbVideo, !isPhotoOnly);
        tabs.check(isPhotoOnly ? R.id.rbPhoto : R.id.rbVideo);
        setVisible(R.id.btnSelectBucket,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void clickView(View v) {
        int id = v.getId();
        if (id == R.id.public_menu_cancel) {
            onBackPressed();
        } else if (id == R.id.btnSelectBucket) {
            if (photoTab) {
                photoFragment.onBucketClick(v);
            } else {
                videoFragment.onBucketClick(v);
            }
        } else if (id == R.id.public_menu_sure && !picked.isEmpty()) {
            ArrayList<MediaObject> list = new ArrayList<MediaObject>();
            for (String path : picked) {
                MediaObject media = EnhanceVideoEditor.createMediaObject(path);
                if (null != media) {
                    list.add(media);
                }
            }
            Intent data = new Intent();
            data.putExtra("extra_media_list", list);
            handOn(list, data);
        }
    }

    /**
     * Append mode returns data as the result; otherwise the editor opens with the list.
     */
    private void handOn(ArrayList<MediaObject> list, Intent data) {
        if (append) {
            setResult(RESULT_OK, data);
        } else {
            // One entry per clip, as the sort screen makes them, so part edit can edit a text picture again.
            int isExtPic = data.getIntExtra("extra_media_objects_ext_isextpic", 0);
            ExtPicInfo extPicInfo = data.getParcelableExtra("extra_ext_pic_info");
            ArrayList<VideoOb> videoObs = new ArrayList<VideoOb>();
            for (MediaObject media : list) {
                videoObs.add(EditPreviewActivity.newVideoOb(media, isExtPic, extPicInfo));
            }
            getIntent().putExtra("extra_mediaob_list", videoObs);
            XpkSdk.openEditor(this, list, getIntent());
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXT_PHOTO && resultCode == RESULT_OK) {
            handOn(data.<MediaObject>getParcelableArrayListExtra("extra_media_list"), data);
        }
    }

    @Override
    public int checkSelection(ImageItem item) {
        picked.add(item.image.getDataPath());
        return 0;
    }

    @Override
    public void onSelectionStart() {
    }

    @Override
    public void onSelectionEnd() {
    }

    @Override
    public void onItemDeselected(ImageItem item) {
        picked.remove(item.image.getDataPath());
    }

    @Override
    public void onDeselectFinished() {
    }

    @Override
    public void onItemSelected(ImageItem item) {
    }

    @Override
    public void setDrawerOpen(boolean open, boolean showContent) {
    }
}
