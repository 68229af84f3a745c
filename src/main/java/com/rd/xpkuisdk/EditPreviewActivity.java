/*
 * Keeps three lists. mediaList holds the clips in order, videoObs holds one entry per clip matched
 * by media id, and addItems holds the joins, read at the clip's index. onCreate takes copies from
 * the intent, and each menu button opens a screen for the selected clip. onActivityResult or the
 * split panel then writes the answer into the lists, after which showClips redraws the row and
 * reselects a clip. The confirm button hands the three lists back, with the proportion, its status
 * and the mute flag as they came in.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.adapter.ItemListAdapter;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.model.MediaEditItem;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.AddItem;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;

import java.util.ArrayList;

/**
 * Part edit: the editor hands over its clips (request 1) and gets the edited lists back under the
 * same keys with RESULT_OK. Back or cancel returns RESULT_CANCELED and the editor keeps its own.
 * The clip row shows the clips; the chosen clip is sorted, cropped, sped up, split, previewed or
 * (a text picture) edited again in the screens the menu opens, and their results replace it in the
 * lists. The transition screen sets the join into the chosen clip (into the second clip for the
 * first one).
 */
public class EditPreviewActivity extends BaseActivity implements VideoSplitPanel.SplitListener {
    /**
     * Width over height of the output as the editor handed it, 0 for the clips' own; the text
     * picture screen shapes its picture by it.
     */
    public static float previewAspectRatio;

    /**
     * Request codes matched in onActivityResult. The play screen is started without a request code
     * and returns nothing.
     */
    private final int REQUEST_SORT = 1, REQUEST_CROP = 2, REQUEST_VER_CROP = 3, REQUEST_SPEED = 4,
            REQUEST_TRANSITION = 5, REQUEST_EXT_PHOTO = 6;
    private ArrayList<MediaObject> mediaList;
    private ArrayList<AddItem> addItems;
    private ArrayList<VideoOb> videoObs;
    private float proportion;
    private int proportionStatus;
    private boolean allMediaMute;
    /**
     * Index into mediaList of the chosen clip. showClips clamps it to the last clip when the list
     * shrinks.
     */
    private int selected;
    private final ItemListAdapter clipAdapter = new ItemListAdapter();
    private VideoSplitPanel splitPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_preview);
        pageName = getString(R.string.edit_preview_title);
        Intent intent = getIntent();
        // Copies, so that the editor's own lists stay as they are until the result comes back.
        mediaList = copy(intent.<MediaObject>getParcelableArrayListExtra("extra_media_list"));
        addItems = copy(intent.<AddItem>getParcelableArrayListExtra("extra_additem_list"));
        videoObs = intent.getParcelableArrayListExtra("extra_mediaob_list");
        proportion = intent.getFloatExtra("extra_media_proportion", 0.0F);
        proportionStatus = intent.getIntExtra("edit_proportion_status", 0);
        allMediaMute = intent.getBooleanExtra("xpk_all_media_mute", false);
        // Static so that the text picture screen can read it without an extra. Each opening of
        // this screen overwrites it.
        previewAspectRatio = proportion;
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }
        // The editor has no entries when it was opened with media only: one per clip.
        if (null == videoObs) {
            videoObs = new ArrayList<>();
            for (MediaObject media : mediaList) {
                // A fresh entry spans the clip's current trim and carries no text picture.
                videoObs.add(newVideoOb(media, 0, null));
            }
        }
        // Copied after the fill, so an entry list from the editor and a freshly built one both end
        // up as a private list.
        videoObs = copy(videoObs);
        clipAdapter.setOnItemSelectListener(new ItemListAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                select(position);
            }
        });
        HorizontalListViewEx clipRow = (HorizontalListViewEx) findViewById(R.id.hlvEditPreviewClips);
        clipRow.setContainer((LinearLayout) findViewById(R.id.llEditPreviewClips));
        clipRow.setItemAdapter(clipAdapter);
        showClips();
        splitPanel = new VideoSplitPanel(this, findViewById(R.id.mroot_priview_layout), this);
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
                // The lists go back as they stand, with every sort, crop, split or transition
                // applied since opening.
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

    private static <T> ArrayList<T> copy(ArrayList<T> list) {
        // A shallow copy: adding, removing or reordering stays local, but the clips and entries
        // inside are the same objects.
        return null == list ? null : new ArrayList<T>(list);
    }

    static VideoOb newVideoOb(MediaObject media, int isExtPic, ExtPicInfo extPicInfo) {
        // Only a VideoObject carries a speed, so pictures count as speed 1.
        float speed = media instanceof VideoObject ? ((VideoObject) media).getSpeed() : 1F;
        // All three start/end pairs begin at the clip's current trim, and the last argument is
        // always 0.
        return new VideoOb(media.getClipStart(), media.getClipEnd(), media.getClipStart(), media.getClipEnd(),
                media.getClipStart(), media.getClipEnd(), media, speed, isExtPic, extPicInfo, 0);
    }

    /**
     * The entry of the clip, found by its id as SortMediaActivity does.
     */
    private VideoOb findVideoOb(MediaObject media) {
        for (VideoOb videoOb : videoObs) {
            // Matching is by id rather than by reference, so a clip that came back from another
            // screen as a new object still finds its entry. Returns null when no entry has the id.
            if (videoOb.mediaObject.getId() == media.getId()) {
                return videoOb;
            }
        }
        return null;
    }

    private void showClips() {
        // The row is rebuilt from scratch each time, and each item carries its position in
        // mediaList.
        clipAdapter.clear();
        for (int i = 0; i < mediaList.size(); i++) {
            MediaObject media = mediaList.get(i);
            clipAdapter.add(new MediaEditItem(this, media instanceof VideoObject, media.getPath(), i,
                    media.getClipStart(), media.getId(), media.getDuration()));
        }
        clipAdapter.refresh();
        if (!mediaList.isEmpty()) {
            // Keeps the earlier choice where possible. With selected at 4 and three clips left,
            // clip 2 is chosen. An empty list selects nothing.
            select(Math.min(selected, mediaList.size() - 1));
        }
    }

    /**
     * Chooses the clip and offers the screens that fit it.
     */
    private void select(int index) {
        selected = index;
        clipAdapter.setSelection(index);
        // Trim by time, speed, split and play are offered only for video clips. Pictures keep
        // sort, crop and transition.
        boolean video = mediaList.get(index) instanceof VideoObject;
        setVisible(R.id.btnEditPreviewVerCrop, video);
        setVisible(R.id.btnEditPreviewSpeed, video);
        setVisible(R.id.btnEditPreviewSplit, video);
        setVisible(R.id.btnEditPreviewPlay, video);
        VideoOb videoOb = findVideoOb(mediaList.get(index));
        // The text button appears only when the clip's entry is marked as a text picture (isExtPic
        // 1).
        setVisible(R.id.btnEditPreviewText, null != videoOb && videoOb.isExtPic == 1);
    }

    @Override
    public void clickView(View v) {
        int id = v.getId();
        MediaObject media = mediaList.get(selected);
        VideoOb videoOb = findVideoOb(media);
        if (id == R.id.btnEditPreviewSort) {
            // Sort gets copies of all three lists so it can reorder them together. Its result
            // replaces them whole.
            startActivityForResult(new Intent(this, SortMediaActivity.class)
                    .putExtra("sort_media_list", copy(mediaList))
                    .putExtra("sort_meidaob_list", copy(videoObs))
                    .putExtra("sort_additem_list", copy(addItems)), REQUEST_SORT);
        } else if (id == R.id.btnEditPreviewCrop) {
            startActivityForResult(new Intent(this, CropRotateMirrorActivity.class)
                    .putExtra("video_info_key", media).putExtra("extra_media_ob", videoOb), REQUEST_CROP);
        } else if (id == R.id.btnEditPreviewVerCrop) {
            startActivityForResult(new Intent(this, CropVideoVerActivity.class)
                    .putExtra("video_info_key", media), REQUEST_VER_CROP);
        } else if (id == R.id.btnEditPreviewSpeed) {
            startActivityForResult(new Intent(this, SpeedPreviewActivity.class)
                    .putExtra("video_info_key", videoOb), REQUEST_SPEED);
        } else if (id == R.id.btnEditPreviewSplit) {
            // The menu is hidden while the split panel is open, and onClose brings it back.
            setVisible(R.id.llEditPreviewMenu, false);
            splitPanel.enterSplitMode(videoOb);
        } else if (id == R.id.btnEditPreviewTransition) {
            // A join needs a clip before it, so with a single clip a message is shown instead of
            // the screen.
            if (mediaList.size() < 2) {
                ToastUtils.showMessage(this, null, getString(R.string.trans_need_two_medias), 0);
                return;
            }
            // Takes the join into the selected clip, or into clip 1 when clip 0 is selected. So
            // selected 0 and selected 1 both read addItems[1].
            AddItem join = addItems.get(Math.max(selected, 1));
            startActivityForResult(new Intent(this, TransitionActivity.class)
                    .putExtra("transition_type", join.type).putExtra("transition_time", join.duration), REQUEST_TRANSITION);
        } else if (id == R.id.btnEditPreviewPlay) {
            startActivity(new Intent(this, VideoPreviewActivity.class).putExtra("action_path", media.getPath()));
        } else if (id == R.id.btnEditPreviewText) {
            startActivityForResult(new Intent(this, ExtPhotoActivity.class)
                    .putExtra("extra_ext_pic_info", videoOb.getExtPicInfo()), REQUEST_EXT_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen left without RESULT_OK changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_SORT) {
            mediaList = data.getParcelableArrayListExtra("sort_media_list");
            videoObs = data.getParcelableArrayListExtra("sort_meidaob_list");
            addItems = data.getParcelableArrayListExtra("sort_additem_list");
        } else if (requestCode == REQUEST_CROP) {
            // Crop returns both the clip and its entry, and both take the selected slot.
            replace((VideoOb) data.getParcelableExtra("extra_media_ob"), (MediaObject) data.getParcelableExtra("video_info_key"));
        } else if (requestCode == REQUEST_VER_CROP) {
            // The time trim returns only the clip, so replace builds the entry from the old one.
            replace(null, (MediaObject) data.getParcelableExtra("video_info_key"));
        } else if (requestCode == REQUEST_SPEED) {
            VideoOb videoOb = data.getParcelableExtra("video_info_key");
            // Speed returns the entry with its clip inside, so both come from one extra.
            replace(videoOb, videoOb.mediaObject);
        } else if (requestCode == REQUEST_EXT_PHOTO) {
            MediaObject media = data.getParcelableExtra("extra_media_objects");
            // An edited text picture gets a fresh entry marked 1, holding the returned picture
            // info, with its ranges taken from the returned clip.
            replace(newVideoOb(media, 1, (ExtPicInfo) data.getParcelableExtra("extra_ext_pic_info")), media);
        } else if (requestCode == REQUEST_TRANSITION) {
            boolean all = data.getBooleanExtra("transition_apply_to_all", false);
            for (int i = 0; i < addItems.size(); i++) {
                // With apply-to-all, every join is overwritten, index 0 included. Otherwise only
                // the join chosen in clickView changes. Missing extras fall back to type -1 and
                // duration 1000.
                if (all || i == Math.max(selected, 1)) {
                    addItems.set(i, new AddItem(data.getIntExtra("transition_type", -1), data.getIntExtra("transition_time", 1000)));
                }
            }
        }
        // Redraws even after a sort, because the row holds its own items built from mediaList.
        showClips();
    }

    /**
     * Puts media in the chosen clip's place, with videoOb (or a copy of the clip's entry) as its
     * entry.
     */
    private void replace(VideoOb videoOb, MediaObject media) {
        VideoOb old = findVideoOb(mediaList.get(selected));
        if (null == videoOb) {
            videoOb = new VideoOb(old);
        }
        videoOb.mediaObject = media;
        // The entry goes into the old entry's own slot, found by indexOf, not at selected, because
        // videoObs is indexed apart from mediaList.
        videoObs.set(videoObs.indexOf(old), videoOb);
        mediaList.set(selected, media);
    }

    /**
     * The split clip's segments take its place, each with its own entry and, after the first, a
     * join of its own.
     */
    @Override
    public void onConfirm(ArrayList<VideoObject> segments) {
        // The entry's position is taken before the removal below shifts the later entries.
        int at = videoObs.indexOf(findVideoOb(mediaList.get(selected)));
        videoObs.remove(at);
        mediaList.remove(selected);
        // Example: splitting clip 1 into three segments puts them at mediaList 1, 2 and 3 and at
        // videoObs at, at+1 and at+2. It also inserts blank joins at addItems 2 and 3, so the join
        // that led into the old clip 2 now leads into clip 4.
        for (int i = 0; i < segments.size(); i++) {
            mediaList.add(selected + i, segments.get(i));
            videoObs.add(at + i, newVideoOb(segments.get(i), 0, null));
            if (i > 0) {
                addItems.add(selected + i, new AddItem());
            }
        }
        // Restores the menu and redraws the row, with selected now on the first segment.
        onClose();
    }

    @Override
    public void onClose() {
        setVisible(R.id.llEditPreviewMenu, true);
        showClips();
    }

    /**
     * The panel's playback, scrub, seek, applied and reset events leave the lists as they are.
     * Only confirm and close act on this screen.
     */
    @Override
    public void onPlayToggle() {
    }

    @Override
    public void onPreviewTime(int time) {
    }

    @Override
    public void onScrub(int time) {
    }

    @Override
    public void onSeek(int time) {
    }

    @Override
    public void onSplitApplied(ArrayList<VideoObject> segments, int splitTime) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onBackPressed() {
        // Back goes to the split panel first. When handleBack returns true, the menu and row are
        // restored as on close. In split mode this press never leaves the screen.
        if (splitPanel.isSplitMode()) {
            if (splitPanel.handleBack()) {
                onClose();
            }
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
