/*
 * Lets the user choose a transition for each join between neighbouring clips of the host
 * activity's media list, and previews each choice on the host player. A static table maps
 * consecutive type ids from 0 to transition factories. The left list shows that table in id order,
 * and the right list alternates clips with the join slots between them. Tapping a slot or a type
 * records the choice in working maps keyed by slot, and builds a two-clip preview for the player.
 * saveState commits the working maps, cancelEdit reverts them, and getTransitions builds its
 * output from the committed map only.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;
import com.rd.xpk.editor.transition.TransitionDown;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.xpk.editor.transition.TransitionRight;
import com.rd.xpk.editor.transition.TransitionUp;
import com.rd.xpkuisdk.EditorPlayer;
import com.rd.xpkuisdk.MoreTransitionActivity;
import com.rd.xpkuisdk.managers.ApngTransitionRegistry;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.ErrorLogger;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.adapter.ItemListAdapter;
import com.rd.xpkuisdk.model.AdapterHolder;
import com.rd.xpkuisdk.model.BaseTransition;
import com.rd.xpkuisdk.model.ImageCache2;
import com.rd.xpkuisdk.model.MediaEditItem;
import com.rd.xpkuisdk.model.TransitionListItem;
import com.rd.xpkuisdk.model.TransitionSelectItem;
import com.rd.xpkuisdk.model.EditItem;
import com.rd.xpkuisdk.model.ApngTransitionInfo;
import com.rd.xpkuisdk.ui.AutoTransitionDialog;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;

import java.util.ArrayList;

/**
 * Registers itself as the selection listener of every type item it creates; its onSelectionChanged
 * does nothing, so choices reach it through the right list's listener and applyTransition.
 */
public class VideoTransitionFragment extends BaseFragment implements TransitionListItem.TransitionSelectListener {

    private HorizontalListViewEx transitionList;
    /**
     * Right-hand list: clip k sits at adapter index 2k and join slot k at index 2k-1, between
     * clips k-1 and k.
     */
    private HorizontalListViewEx editMediaList;
    private ItemListAdapter transitionAdapter = null;
    private ItemListAdapter editAdapter = null;
    /**
     * Output list reused by getTransitions; it is cleared and refilled on each call.
     */
    private ArrayList<MediaObject> selectedMedia = new ArrayList<MediaObject>();
    /**
     * The host activity, cast in onAttach; it supplies the clip list and plays previews or the
     * full media.
     */
    private EditorPlayer player;
    /**
     * Slot that was selected when the fragment last paused; -1 until the first pause.
     */
    private int lastSelectedIndex = -1;
    /**
     * Working transition per slot, edited by the list handlers; savedTransitions holds the
     * committed copy.
     */
    private SparseArray<Transition> transitions = new SparseArray<Transition>();
    private SparseArray<Transition> savedTransitions = new SparseArray<Transition>();
    /**
     * Working map from slot number to chosen type id, created in onCreate and mirrored into
     * savedStyles by saveState.
     */
    private SparseArray<Integer> selectedStyles = null;
    private SparseArray<Integer> savedStyles = null;
    /**
     * True while the player shows a two-clip preview instead of the full media; onDestroy and
     * cancelEdit reload the full media only when it is set.
     */
    private boolean previewEnabled = true;
    /**
     * Name of the last type applied, passed to the more-transitions screen.
     */
    private String transitionArtName = "";
    private TextView mediaCountText;
    private TextView randomTextView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement EditorPlayer, or this cast throws ClassCastException.
        player = (EditorPlayer) activity;
        previewEnabled = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Thumbnails in the shared image cache default to a 50 dp square, converted to pixels
        // here.
        int size = CoreUtils.dpToPixel(50.0F);
        ImageCache2.getInstance(getActivity()).setDefaultSize(size, size);
        pageName = getString(R.string.transition);
        // The maps are created only when missing, so a second onCreate on the same instance keeps
        // the choices already made.
        if (selectedStyles == null) {
            selectedStyles = new SparseArray<Integer>();
        }
        if (savedStyles == null) {
            savedStyles = new SparseArray<Integer>();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view takes no layout parameters from the
        // container.
        rootView = inflater.inflate(R.layout.fragment_video_edit_transition, null);
        // transitions and selectedStyles are working copies rebuilt from the saved maps each time
        // the view is created, so edits persist only after saveState. Both are keyed by slot.
        transitions.clear();
        for (int i = 0; i < savedTransitions.size(); i++) {
            transitions.append(savedTransitions.keyAt(i), savedTransitions.valueAt(i));
        }
        selectedStyles.clear();
        for (int i = 0; i < savedStyles.size(); i++) {
            selectedStyles.append(savedStyles.keyAt(i), savedStyles.valueAt(i));
        }
        // The type table must be rebuilt before either list, because the left list copies it and
        // the slot re-labelling in initEditMediaList reads it.
        initTransitionTypes();
        initTransitionList(rootView);
        initEditMediaList(rootView);

        transitionList.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is deferred by 100 ms. With no stored style for slot 1, the type list
                // selects id 1, the empty transition, and slot 1 shows its title.
                Integer selectedId = 1;
                if (selectedStyles.size() > 0) {
                    selectedId = selectedStyles.get(1, 1);
                }
                // A type id can serve as a left-list position, because that list is filled in id
                // order from 0.
                transitionAdapter.setSelection(selectedId);
                if (selectedStyles.get(1) == null) {
                    editAdapter.setItemTitle(1, R.string.show_style_item_null);
                }
            }
        }, 100);

        return rootView;
    }

    private void initTransitionList(View view) {
        LinearLayout listPanel = (LinearLayout) view.findViewById(R.id.ll_container_layout_id);
        transitionList = (HorizontalListViewEx) view.findViewById(R.id.hlv_transition_list);
        transitionList.setContainer(listPanel);

        // The adapter object survives view re-creation; only its items are cleared and re-added.
        if (transitionAdapter == null) {
            transitionAdapter = new ItemListAdapter();
        }
        transitionAdapter.clear();
        // The table keys run 0, 1, 2… without gaps, so the item at adapter position n has type id
        // n.
        for (int i = 0; i < transitionTypes.size(); i++) {
            BaseTransition obj = transitionTypes.valueAt(i);
            TransitionListItem styleItem = new TransitionListItem(getActivity(), obj.getInfo(), obj.getId(), this);
            transitionAdapter.add(styleItem);
        }
        transitionAdapter.refresh();
        // Publishes the type adapter in the shared holder, alongside the right adapter registered
        // later.
        AdapterHolder.getInstance().setLeftAdapter(transitionAdapter);
        transitionList.setItemAdapter(transitionAdapter);

        mediaCountText = (TextView) view.findViewById(R.id.mediaObj_count);
        randomTextView = (TextView) view.findViewById(R.id.transition_radom);
    }

    private void initEditMediaList(View view) {
        editMediaList = (HorizontalListViewEx) view.findViewById(R.id.hlv_editing_media_object);

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_container_layout_id2);
        editMediaList.setContainer(ll);
        boolean needCheckPermission = false;

        if (editAdapter == null) {
            needCheckPermission = true;
            editAdapter = new ItemListAdapter();
        }

        editAdapter.clear();
        // Needs at least one clip, and every entry must be an ImageObject, or this line throws.
        ImageObject obj = (ImageObject) player.getImageList().get(0);
        // The first clip gets id 0; no slot leads into it.
        editAdapter.add(new MediaEditItem(getActivity(), (obj instanceof VideoObject), obj.getPath(), -1, obj.getClipStart(), 0, obj.getDuration()));
        int count = player.getImageList().size();
        int styleBuilderId = 0;
        // With three clips the adapter holds clip0 (id 0), slot1, clip1 (id 1), slot2 and clip2
        // (id 2), five items in all.
        for (int i = 1; i < count; i++) {
            styleBuilderId++;
            editAdapter.add(new TransitionSelectItem(getActivity(), R.drawable.transition_select_n, i, R.string.show_style_item_null));
            obj = (ImageObject) player.getImageList().get(i);
            editAdapter.add(new MediaEditItem(getActivity(), (obj instanceof VideoObject), obj.getPath(), -1, obj.getClipStart(), styleBuilderId, obj.getDuration()));
        }
        editAdapter.refresh();

        if (ExportFlags.isAutoTransition()) {
            // Waits one second before opening the automatic-transition dialog on slot 1, the item
            // at adapter index 1; this needs at least two clips.
            editMediaList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AutoTransitionDialog.show(editAdapter.get(1).getMedia(), false, true, 50, true, -0.5, new AutoTransitionDialog.AutoTransitionListener() {
                        @Override
                        public void onFinish() {
                            ExportFlags.onAutoTransitionFinished();
                        }
                    }, R.string.auto_transition, 0.5);
                }
            }, 1000);

        }


        editAdapter.setOnItemSelectListener(new ItemListAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // A negative position means nothing is selected, and then nothing is done.
                if (position >= 0) {
                    int selectedId;
                    // The position passed here is a slot number, the key of selectedStyles.
                    Integer storedId = selectedStyles.get(position);
                    if (storedId != null) {
                        selectedId = storedId.intValue();
                    } else {
                        // If the lookup below throws before the id is read, selectedId stays 0,
                        // and applyTransition(0) opens the more-transitions screen.
                        selectedId = 0;
                        try {
                            // Position 1 of the type list is id 1, the empty transition, so a slot
                            // chosen for the first time starts with no transition.
                            TransitionListItem selectedItem = (TransitionListItem) transitionAdapter.get(1);
                            selectedId = selectedItem.getId();

                            // Converts the slot number to its adapter index; slot 3 is item 5.
                            TransitionSelectItem selectedTransitionItem = (TransitionSelectItem) editAdapter.get(position * 2 - 1);
                            selectedTransitionItem.setId(selectedId);
                            selectedTransitionItem.setName(selectedItem.getInfo().getName());
                            selectedStyles.put(position, selectedId);

                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.log(e.getMessage());
                        }

                    }
                    applyTransition(selectedId);
                }
            }
        });
        AdapterHolder.getInstance().setRightAdapter(editAdapter);
        editMediaList.setItemAdapter(editAdapter);

        // The formatted text must contain the unit string at or after index 1, because its index
        // ends the highlighted count span.
        String mediaItems = getString(R.string.total_edit_items, count);
        SpannableStringBuilder ssb = new SpannableStringBuilder(mediaItems);

        ForegroundColorSpan fcsWhiteTransparent = new ForegroundColorSpan(getResources().getColor(R.color.transparent_white));
        ForegroundColorSpan fcsWhite = new ForegroundColorSpan(getResources().getColor(R.color.white));

        // The first character stays translucent, the characters from 1 up to the unit are white at
        // 18 dip, and the rest is translucent again.
        ssb.setSpan(fcsWhiteTransparent, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int index = mediaItems.indexOf(getString(R.string.unit));

        ssb.setSpan(fcsWhite, 1, index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(18, true), 1, index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(fcsWhiteTransparent, index, mediaItems.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mediaCountText.setText(ssb);
        randomTextView.setOnClickListener(randomClickListener);

        // This re-labels slots restored from savedStyles, keyed by slot.
        for (int k = 0; k < selectedStyles.size(); k++) {
            int i = selectedStyles.keyAt(k);
            Integer transitionLoc = selectedStyles.valueAt(k);

            // Stored values are type ids, which match the table keys.
            BaseTransition baseTransition = transitionTypes.get(transitionLoc);
            EditItem item = (EditItem) editAdapter.get(i * 2 - 1);
            if (item instanceof TransitionSelectItem) {
                TransitionSelectItem selectItem = (TransitionSelectItem) item;
                if (null != selectItem) {
                    // A title resource id of 0 means the type has only a plain name, as the APNG
                    // entries from the registry do, so the name is shown instead.
                    if (baseTransition.getInfo().getTitleRes() == 0) {
                        selectItem.setTitle(baseTransition.getInfo().getName());
                    } else {
                        selectItem.setTitleRes(baseTransition.getInfo().getTitleRes());
                    }
                    // The slot keeps the type id, which later lookups by slot read back.
                    item.setId(transitionLoc);
                }
            }
        }

    }

    /**
     * Gives every slot a random type other than download and none, stores each choice in the
     * working maps, then selects and previews slot 1.
     */
    private void randomizeTransitions() {
        selectedStyles.clear();
        ArrayList<EditItem> list = editAdapter.getItems();
        int listOffset = 1;
        int size = list.size();
        // Counts the last left-list position; with the nine built-in types, size 9 gives totalArts
        // 8.
        int totalArts = transitionAdapter.size() - 1;
        int selectedIdx = 1;
        for (int i = 1; i < size; i++) {
            // Odd adapter indexes hold the slots, so index 1 is slot 1, index 3 is slot 2, and so
            // on.
            if (i % 2 == 1) {
                TransitionSelectItem selectItem = (TransitionSelectItem) list.get(i);
                // picks an index from 2 up to the last item
                int random = (int) (Math.random() * (totalArts - listOffset)) + listOffset + 1;
                TransitionListItem art = (TransitionListItem) transitionAdapter.get(random);

                selectItem.setId(art.getId());
                selectItem.setName(art.getInfo().getName());
                // selectedIdx counts slots from 1, in step with the odd indexes.
                selectedStyles.put(selectedIdx, art.getId());
                // Keys are consecutive from 0, so valueAt(id) finds the same entry as get(id).
                BaseTransition transition = transitionTypes.valueAt(art.getId());
                applyTransitionAt(selectedIdx, transition);
                selectedIdx++;
            }

        }
        int selectedId = 1;
        // Slot 1 was filled in the loop, so its stored id picks the type to highlight.
        int idx = selectedStyles.get(selectedId);
        transitionAdapter.scrollTo(idx);
        transitionAdapter.setSelectedItem(transitionAdapter.get(idx));
        editAdapter.setSelection(selectedId);
        // Previews the first join as a tap on it would, so leaving the panel rebuilds the player.
        applyTransition(idx);
    }

    /**
     * Bound to the random text view in initEditMediaList.
     */
    private View.OnClickListener randomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            randomizeTransitions();
        }
    };

    /**
     * Set by onActivityResult so that the onResume that follows skips restoreSelections, whose
     * work the result handler has already done.
     */
    private boolean fromDownLoadActivity = false;

    @Override
    public void onResume() {
        super.onResume();

        // lastSelectedIndex is -1 before the first pause, so nothing is restored on the first
        // resume.
        if (lastSelectedIndex != -1 && !fromDownLoadActivity) {
            editAdapter.setSelection(lastSelectedIndex);
            restoreSelections();
        }
        // The flag holds for a single resume only.
        fromDownLoadActivity = false;
    }

    private void restoreSelections() {
        // Walks the right adapter from the shared holder, which initEditMediaList and
        // onActivityResult set to editAdapter.
        for (EditItem item : AdapterHolder.getInstance().getRightAdapter()) {
            // selectedStyles is keyed by slot, a slot item's position; the clips are skipped.
            if (item instanceof TransitionSelectItem && selectedStyles.get(item.getPosition()) != null) {
                int loc = selectedStyles.get(item.getPosition());
                item.setId(loc);
                TransitionSelectItem selectItem = (TransitionSelectItem) item;

                if (null != selectItem) {
                    // The stored id doubles as the table index, because keys run from 0 without
                    // gaps.
                    selectItem.setName(transitionTypes.valueAt(loc).getInfo().getName());
                }

                // The slot that was selected also re-highlights its type in the left list; the
                // other slots only redraw.
                if (item.getPosition() == lastSelectedIndex) {
                    transitionAdapter.setSelection(loc);
                } else {
                    selectItem.notifyChanged();
                }
            }
        }
    }

    @Override
    public void onSelectionChanged() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the selected slot so that onResume can select it again.
        lastSelectedIndex = editAdapter.getSelectedPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If a preview is still on screen when the fragment goes away, the player goes back to the
        // full media.
        if (previewEnabled) {
            player.reloadMedia(false);
        }
    }

    /**
     * Unsaved edits are left out, because the output is built from savedTransitions, not the
     * working map.
     */
    public ArrayList<MediaObject> getTransitions() {
        buildTransitions();
        return selectedMedia;
    }

    private void buildTransitions() {
        selectedMedia.clear();
        // With nothing committed, the caller gets an empty list.
        if (savedTransitions.size() == 0) {
            return;
        }
        // The order follows the right adapter. Media item k carries id k, the slot that leads into
        // it, so each slot's transition is taken once; slots without one are skipped.
        for (EditItem item : AdapterHolder.getInstance().getRightAdapter()) {
            Transition trans = item instanceof MediaEditItem ? savedTransitions.get(item.getId()) : null;
            if (trans != null) {
                selectedMedia.add(trans);
            }
        }
    }

    /**
     * Commits the working maps. Entries are copied across by reference, so the maps share the same
     * Transition and Integer objects.
     */
    public void saveState() {
        savedTransitions.clear();
        for (int i = 0; i < transitions.size(); i++) {
            savedTransitions.append(transitions.keyAt(i), transitions.valueAt(i));
        }

        savedStyles.clear();
        for (int i = 0; i < selectedStyles.size(); i++) {
            savedStyles.append(selectedStyles.keyAt(i), selectedStyles.valueAt(i));
        }
    }

    /**
     * Drops the changes made since the last saveState and ends the preview.
     */
    public void cancelEdit() {
        // SparseArray.clone is shallow, so the working maps become new containers that hold the
        // committed entries.
        transitions = savedTransitions.clone();
        selectedStyles = savedStyles.clone();
        // Clears the flag before reloading, so a later onDestroy does not reload a second time.
        if (previewEnabled) {
            previewEnabled = false;
            player.reloadMedia(false);
        }
    }


    private void openMoreTransitions() {
        Intent intent = new Intent(getActivity(), MoreTransitionActivity.class);
        // The extra carries the name of the last applied type.
        intent.putExtra("TransitionArtName", transitionArtName);
        // Started through the activity with request code 255, the code onActivityResult checks.
        getActivity().startActivityForResult(intent, 255);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
    }

    private int findTransitionId(String name) {
        // If no type has a matching name, the result is 1, the empty transition.
        int id = 1;
        int size = transitionTypes.size();
        for (int i = 0; i < size; i++) {
            int key = transitionTypes.keyAt(i);
            BaseTransition obj = transitionTypes.get(key);
            String k = obj.getInfo().getName();
            // Entries with an empty name are skipped, so an empty name never matches one.
            if (!TextUtils.isEmpty(k)) {
                if (TextUtils.equals(name, k)) {
                    id = obj.getId();
                    break;
                }
            }
        }
        return id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every result, whatever the request code.
        fromDownLoadActivity = true;
        // -1 is Activity.RESULT_OK.
        if (requestCode == 255 && resultCode == -1) {
            String checkIndexStr = data.getStringExtra("checkTransDes");

            // Maps left-list position to type name, used to match each slot's stored name against
            // the rebuilt table.
            SparseArray<String> m = new SparseArray<>();
            // The table is rebuilt, so registry entries added on the other screen appear, with ids
            // that may have shifted.
            initTransitionTypes();
            transitionAdapter.clear();
            for (int i = 0; i < transitionTypes.size(); i++) {
                BaseTransition obj = transitionTypes.valueAt(i);
                TransitionListItem styleItem = new TransitionListItem(getActivity(), obj.getInfo(), obj.getId(), this);
                transitionAdapter.add(styleItem);
                m.put(i, obj.getInfo().getName());
            }
            transitionAdapter.refresh();
            AdapterHolder.getInstance().setLeftAdapter(transitionAdapter);
            transitionList.setItemAdapter(transitionAdapter);

            int count = editAdapter.size();
            // Only odd adapter indexes are slots, so even ones are skipped.
            for (int i = 1; i < count; i++) {
                if ((i & 1) == 0) {
                    continue;
                }
                // Converts an odd index to its slot number; index 5 gives (5-1)/2+1 = 3.
                int position = (i - 1) / 2 + 1;

                TransitionSelectItem item = (TransitionSelectItem) editAdapter.get(i);


                // Slots are matched by the name applyTransition stored, because type ids may have
                // shifted.
                String name = item.getName();

                int pos = -1;
                for (int p = 0; p < m.size(); p++) {
                    String str = m.get(p);
                    if (str.equals(name)) {
                        pos = p;
                        break;
                    }
                }
                // A name that is no longer in the table falls back to position 1, the empty
                // transition, and that slot's working entry is rebuilt.
                if (pos < 0) {
                    int id = transitionAdapter.get(1).getId();
                    item.setId(id);
                    selectedStyles.put(position, id);
                    item.setName(m.get(1));
                    BaseTransition obj = transitionTypes.valueAt(id);
                    applyTransitionAt(position, obj);
                } else {
                    // The position doubles as the type id, because the adapter was filled in id
                    // order.
                    int id = transitionAdapter.get(pos).getId();
                    item.setId(id);
                    selectedStyles.put(position, id);
                }
            }

            editAdapter.refresh();
            AdapterHolder.getInstance().setRightAdapter(editAdapter);
            editMediaList.setItemAdapter(editAdapter);

            // Falls back to type id 5 unless the result names a type; a name that matches nothing
            // maps to 1.
            int selectedId = 5;
            if (!TextUtils.isEmpty(checkIndexStr)) {
                int mapId = findTransitionId(checkIndexStr);
                selectedId = mapId;
            }

            // The slot selected in the right list gets the returned type.
            EditItem item = editAdapter.get(editAdapter.getSelectedPosition() * 2 - 1);
            item.setId(selectedId);
            transitionAdapter.setSelection(selectedId);
            // Stores and previews that choice like a tap; it could reopen the screen only if the
            // id were 0.
            applyTransition(selectedId);
        }
    }

    public void applyTransition(int id) {
        // Id 0 is the download entry; it opens the more-transitions screen and changes no state.
        if (id == 0) {
            openMoreTransitions();
        } else {
            Transition transition = null;
            // Recorded against the selected slot, even when the transition built below is null.
            selectedStyles.put(editAdapter.getSelectedPosition(), id);

            // Slot n joins clips n-1 and n; slot 2 pairs list entries 1 and 2.
            ImageObject o1 = (ImageObject) player.getImageList().get(editAdapter.getSelectedPosition() - 1);
            ImageObject o2 = (ImageObject) player.getImageList().get(editAdapter.getSelectedPosition());

            BaseTransition transitionBase = transitionTypes.get(id);
            EditItem item = editAdapter.getSelectedItem();
            if (item instanceof TransitionSelectItem) {
                TransitionSelectItem selectItem = (TransitionSelectItem) item;
                if (null != selectItem) {
                    if (transitionBase.getInfo().getTitleRes() == 0) {
                        selectItem.setTitle(transitionBase.getInfo().getName());
                    } else {
                        selectItem.setTitleRes(transitionBase.getInfo().getTitleRes());
                    }
                    // The slot keeps the type's name, by which a more-transitions result matches it again.
                    selectItem.setName(transitionBase.getInfo().getName());
                }
            }

            if (transitionBase != null) {
                // Builds the transition on the original clips; the download and none entries
                // return null from onCreateTransition.
                transition = transitionBase.create(o1, o2, getActivity().getAssets());
                transitionArtName = transitionBase.getInfo().getName();
            }

            previewEnabled = true;
            if (previewEnabled) {
                ArrayList<MediaObject> list = new ArrayList<MediaObject>();

                // The copies are trimmed for the preview, so the player's own clips keep their
                // full ranges.
                ImageObject o11 = (ImageObject) o1.copy();
                ImageObject o12 = (ImageObject) o2.copy();

                // The preview window is the transition's duration plus 300, or 2000 when there is
                // no transition. With a duration of 1000 the window is 1300. If the first clip
                // ends at 5000, it gets 3700..5000. The second clip starts at its clip start and
                // ends at the smaller of clip start+1300 and its own clip end.
                int outpointClip = 2000;
                // The player receives the clips in order, followed by the transition when there is
                // one.
                list.add(o11);
                list.add(o12);
                if (transition != null) {
                    outpointClip = transition.getDuration() + 300;
                }

                // Math.max keeps the start at 0 when the window is longer than o11.getClipEnd().
                o11.setClipRange(Math.max(0, o11.getClipEnd() - outpointClip), o11.getClipEnd());
                o12.setClipRange(o12.getClipStart(), Math.min(o12.getClipEnd(), o12.getClipStart() + outpointClip));

                if (transition != null) {
                    // The working map keeps the transition built on the original clips, and the
                    // preview list gets a copy bound to the trimmed ones.
                    transitions.put(editAdapter.getSelectedPosition(), transition);
                    list.add(transition.copy(o11, o12));
                } else {
                    // No transition
                    transitions.remove(editAdapter.getSelectedPosition());
                }

                // true makes the player play only this list; the false calls elsewhere bring back
                // the full media.
                player.reloadMedia(true, list);
            } else {
                if (transition != null) {
                    transitions.put(editAdapter.getSelectedPosition(), transition);
                } else {
                    // No transition
                    transitions.remove(editAdapter.getSelectedPosition());
                }
                player.reloadMedia(false);
            }
        }
    }

    /**
     * Builds and stores the transition for slot idx without a preview, and re-titles that slot;
     * used by the random fill and by the result handler.
     */
    private void applyTransitionAt(int idx, BaseTransition transitionBase) {
        // Slot idx joins clips idx-1 and idx, the same pairing applyTransition uses.
        ImageObject o1 = (ImageObject) player.getImageList().get(idx - 1);
        ImageObject o2 = (ImageObject) player.getImageList().get(idx);

        EditItem item = editAdapter.get(idx * 2 - 1);
        if (item instanceof TransitionSelectItem) {
            TransitionSelectItem selectItem = (TransitionSelectItem) item;
            if (null != selectItem) {
                if (transitionBase.getInfo().getTitleRes() == 0) {
                    selectItem.setTitle(transitionBase.getInfo().getName());
                } else {
                    selectItem.setTitleRes(transitionBase.getInfo().getTitleRes());
                }
            }
        }
        // Unlike applyTransition, this does not update the slot's stored name or
        // transitionArtName.
        Transition transition = transitionBase.create(o1, o2, getActivity().getAssets());


        ImageObject o11 = (ImageObject) o1.copy();
        ImageObject o12 = (ImageObject) o2.copy();

        int outpointClip = 2000;
        if (transition != null) {
            outpointClip = transition.getDuration() + 300;
        }

        o11.setClipRange(Math.max(0, o11.getClipEnd() - outpointClip), o11.getClipEnd());
        o12.setClipRange(o12.getClipStart(), Math.min(o11.getClipEnd(), o12.getClipStart() + outpointClip));

        // A null result clears the slot, so getTransitions then leaves it out.
        if (transition != null) {
            transitions.put(idx, transition);
        } else {
            transitions.remove(idx);
        }


    }

    /**
     * Static, so all instances share one table; each initTransitionTypes call clears and refills
     * it.
     */
    private final static SparseArray<BaseTransition> transitionTypes = new SparseArray<BaseTransition>();

    private void initTransitionTypes() {
        transitionTypes.clear();
        // Ids are handed out in order, so each id equals both its key and its left-list position.
        int i = 0;
        //download
        BaseTransition aph = new BaseTransition(i++, R.drawable.transition_download, R.string.show_style_item_download) {
            @Override
            protected Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                return null;
            }
        };
        transitionTypes.put(aph.getId(), aph);

        // Id 1 produces no transition, and so removes a slot's entry.
        aph = new BaseTransition(i++, R.drawable.transition_none, R.string.show_style_item_null) {
            @Override
            protected Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                return null;
            }
        };

        transitionTypes.put(aph.getId(), aph);


        aph = new BaseTransition(i++, R.drawable.transition_aph_in, R.string.show_style_item_recovery) {
            @Override
            protected Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                return new TransitionOverlap(o1, o2, timeRange);
            }
        };
        transitionTypes.put(aph.getId(), aph);

        aph = new BaseTransition(i++, R.drawable.transition_blinkwhite, R.string.show_style_item_flash_white) {
            @Override
            protected Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                return new TransitionBlinkWhite(o1, o2, timeRange);
            }
        };
        transitionTypes.put(aph.getId(), aph);

        aph = new BaseTransition(i++, R.drawable.transition_blinkblack, R.string.show_style_item_flash_black) {
            @Override
            protected Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                return new TransitionBlinkBlack(o1, o2, timeRange);
            }
        };
        transitionTypes.put(aph.getId(), aph);

        aph = new BaseTransition(i++, R.drawable.transition_left, R.string.show_style_item_to_left) {
            @Override
            public Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                return new TransitionLeft(o1, o2, timeRange);
            }
        };
        transitionTypes.put(aph.getId(), aph);

        aph = new BaseTransition(i++, R.drawable.transition_right, R.string.show_style_item_to_right) {
            @Override
            protected Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                return new TransitionRight(o1, o2, timeRange);
            }
        };
        transitionTypes.put(aph.getId(), aph);

        aph = new BaseTransition(i++, R.drawable.transition_up, R.string.show_style_item_to_up) {
            @Override
            protected Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                return new TransitionUp(o1, o2, timeRange);
            }
        };
        transitionTypes.put(aph.getId(), aph);

        aph = new BaseTransition(i++, R.drawable.transition_down, R.string.show_style_item_to_down) {
            @Override
            protected Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                return new TransitionDown(o1, o2, timeRange);
            }
        };
        transitionTypes.put(aph.getId(), aph);
        // Registry entries get ids from 9 upward, after the eight built-in ones that follow
        // download and none.
        ArrayList<ApngTransitionInfo> aList = ApngTransitionRegistry.getInstance().getList();
        for (int j = 0; j < aList.size(); j++) {
            ApngTransitionInfo regTransition = aList.get(j);
            String ida = regTransition.getId();
            String name = regTransition.getTitle();
            // Declared final so the anonymous subclass below can capture it.
            final String apngPath = regTransition.getApngPath();
            aph = new BaseTransition(i++, name, ida) {
                @Override
                protected Transition onCreateTransition(ImageObject o1, ImageObject o2, int timeRange) {
                    // An entry without an APNG path behaves like the empty transition.
                    if (TextUtils.isEmpty(apngPath)) {
                        return null;
                    }
                    return new TransitionApng(o1, o2, apngPath, timeRange);
                }
            };
            transitionTypes.put(aph.getId(), aph);

        }

    }
}
