/*
 * Lets the user reorder, delete and append media clips in a one-column draggable grid, then hands
 * the edited lists back to the caller. onCreate reads three lists from the launching intent: media
 * objects, per-clip VideoOb records and AddItem transition entries. It fills MediaSortAdapter with
 * the media plus a trailing null entry that serves as the add tile. Insertions, from the picker
 * result or the album broadcast, and deletions update all three lists at matching offsets, and
 * refreshAddItems renumbers the transitions after each change. Confirming drops the trailing null
 * and returns the lists under the same extra keys they arrived with.
 */
package com.rd.xpkuisdk;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.Utils.BitmapUtils;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.adapter.MediaSortAdapter;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.AddItem;
import com.rd.xpkuisdk.ui.DraggableGridView;
import com.rd.xpkuisdk.ui.DraggedTrashLayout;
import com.rd.xpkuisdk.ui.DraggedView;
import com.rd.xpkuisdk.ui.ExtListItemView;
import com.rd.xpkuisdk.ui.PriviewLayout;
import com.rd.xpkuisdk.ui.PriviewLinearLayout;

import java.util.ArrayList;

public class SortMediaActivity extends BaseActivity {
	private DraggableGridView gridView;
	private MediaSortAdapter adapter;

	private PriviewLayout previewLayout;
	private PriviewLinearLayout contentLayout;
	private DraggedTrashLayout trashLayout;
	private DraggedView draggedView;

	/**
	 * Set once in onCreate; initViews styles the title bar only when this is false.
	 */
	private boolean isLandscape;
	/** 保存原视频列表的附加信息. */
	private ArrayList<VideoOb> videoList = null;
	/** 保存排序前的转场列表. */
	private ArrayList<AddItem> addItems = null;
	/** 待排序的媒体列表. */
	private ArrayList<MediaObject> mediaList;
	/** 请求向编辑视频列表中添加视频的请求码. */
	private final int REQUEST_SELECT_MEDIA = 1;
	/** 当前选中的视频索引. */
	private int selectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageName = getString(R.string.preview_sort);
		setContentView(R.layout.activity_sort_media);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			isLandscape = true;
		else
			isLandscape = false;

		mediaList = getIntent().getParcelableArrayListExtra(
				"sort_media_list");
		// ArrayList.remove(Object) drops only the first null element; the loop below still skips
		// any others.
		mediaList.remove(null);
		videoList = getIntent().getParcelableArrayListExtra(
				"sort_meidaob_list");
		addItems = getIntent().getParcelableArrayListExtra(
				"sort_additem_list");

		adapter = new MediaSortAdapter(this, getLayoutInflater());
		for (int i = 0; i < mediaList.size(); i++) {
			MediaObject obj = mediaList.get(i);
			if (obj != null)
				adapter.addMedia(obj);
		}

		// The null entry becomes the last adapter position, shown as the add tile. Checks of
		// position == getCount() - 1, and the removal of the last element before results are
		// returned, rely on it staying last.
		adapter.addMedia((MediaObject) null);
		adapter.setResultCallback(resultCallback);
		adapter.setSelectedIndex(0);
		adapter.setShowAddItem(true);
		// 注册自定义相册广播
		registerReceiver(customAlbumReceiver, new IntentFilter(
				"\u81ea\u5b9a\u4e49\u76f8\u518c"));

		initViews();
		// Renumbers the transitions to their list positions before the grid receives them.
		refreshAddItems();
		gridView.setAddItems(addItems);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 解注册广播接收器
		unregisterReceiver(customAlbumReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Finishes on a posted main-thread message instead of calling super;
		// overridePendingTransition(0, 0) suppresses the closing animation.
		Handler lHandler = new Handler();
		lHandler.post(new Runnable() {
			@Override
			public void run() {
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}

	private void initViews() {
		if (!isLandscape) {
			findViewById(R.id.titlebar_layout).setBackgroundResource(
					R.color.sort_title_bar_back_color);
			findViewById(R.id.left).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.title)).setText(pageName);
		}

		gridView = (DraggableGridView) findViewById(R.id.gridVideosDstArray);
		gridView.setOnItemDragListener(gridListener);
		gridView.setOnItemClickListener(itemClickListener);

		gridView.setItemSize(R.dimen.priview_item_height_plus,
				R.dimen.priview_item_height_plus);
		gridView.setAdapter(adapter);
		gridView.setColumns(1);
		gridView.setEditable(true);

		previewLayout = (PriviewLayout) findViewById(R.id.mroot_priview_layout);
		contentLayout = (PriviewLinearLayout) previewLayout
				.findViewById(R.id.the_priview_layout_content);
		trashLayout = (DraggedTrashLayout) previewLayout
				.findViewById(R.id.thelinearDraggedLayout);
		draggedView = (DraggedView) previewLayout
				.findViewById(R.id.draggedView);
	}

	@Override
	public void clickView(View v) {
		int lId = v.getId();
		if (lId == R.id.public_menu_cancel) {
			setResult(RESULT_CANCELED);
			onBackPressed();
		} else if (lId == R.id.public_menu_sure) {
			Intent lData = new Intent();
			ArrayList<MediaObject> lSourceList = adapter.getMediaList();
			// Strips the trailing null add-tile entry so that only real media are returned.
			lSourceList.remove(lSourceList.size() - 1);
			for (MediaObject obj : lSourceList) {
				obj.refresh();
			}
			// Indexes must match the final order of the transitions before they are sent back.
			refreshAddItems();
			lData.putExtra("sort_media_list", lSourceList);
			lData.putExtra("sort_meidaob_list", videoList);
			lData.putExtra("sort_additem_list", addItems);
			setResult(RESULT_OK, lData);
			onBackPressed();
		}
	}

	/**
	 * @Description: item项的点击事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A tap on the add tile opens either the custom album, whose result arrives through
			// customAlbumReceiver, or SelectMediaActivity in append mode, whose result arrives in
			// onActivityResult.
			if (position == adapter.getCount() - 1) {
				if(XpkSdk.getXpksdkService().getUiConfiguration().useCustomAlbum){
					//自定义相册
					CallbackDispatcher.getInstance().sendVideo(SortMediaActivity.this);
				}else{
					//系统相册
					Intent intent = new Intent(SortMediaActivity.this,
							SelectMediaActivity.class);
					intent.putExtra("action_append", true);
					startActivityForResult(intent, REQUEST_SELECT_MEDIA);
				}
			} else {
				// A tap on a real clip only moves the insertion anchor and the highlight.
				selectedIndex = position;
				adapter.setSelectedIndex(selectedIndex);
			}
		}
	};
	/** 排序适配器的回调函数. */
	private MediaSortAdapter.ResultCallback resultCallback = new MediaSortAdapter.ResultCallback() {
		@Override
		public void onDelete(int position) {
			selectedIndex = position;
			// A count of 2 means one real clip plus the add tile, so deletion is refused. The
			// toast text depends on whether that clip is a video or an image.
			if (adapter.getCount() == 2) {
				MediaObject mediaObject = adapter.getMedia(selectedIndex);
				int resId = R.string.just_only_one_image;
				if (mediaObject instanceof VideoObject)
					resId = R.string.just_only_one_video;
				ToastUtils.showMessage(SortMediaActivity.this, null,
						getString(resId), Toast.LENGTH_SHORT);
			} else {
				removeSelected();
			}
		}

		@Override
		public boolean isDeletable(int position) {
			// Deletable only when the matching VideoOb has isExtPic == 1, so every media item in
			// the adapter needs a VideoOb with the same id.
			VideoOb videoOb = findVideoOb(adapter.getMedia(position));
			return videoOb.isExtPic == 1 ? true : false;
		}
	};
	/** 删除对话框的请求码. */
	private final int REQUEST_DELETE_CONFIRM = 1;

	/**
	 * 创建对话框.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only "yes" removes the selected item; "no" just closes the dialog.
		if (id == REQUEST_DELETE_CONFIRM) {
			dialog = ToastUtils.showDialog(this, "",
					getString(R.string.isdelete), getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}, getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeSelected();
						}
					});
		}
		return dialog;
	}

	/**
	 * @Description: GridView拖拽排序监听
	 */
	private DraggableGridView.DragCallback gridListener = new DraggableGridView.DragCallback() {
		@Override
		public void onDragStart(final int position, View view) {
			// The add tile cannot be dragged.
			if (position == adapter.getCount() - 1)
				return;
			// Clears earlier listeners so that a drag without a bitmap leaves no stale callbacks
			// attached.
			draggedView.setDragCallback((DraggedView.DragCallback) null);
			draggedView.setPositionListener((DraggedView.PositionListener) null);
			ExtListItemView itemImage = (ExtListItemView) view
					.findViewById(R.id.ivItemExt);
			if (null != itemImage) {
				// The floating image is the item bitmap scaled 16 px wider and 9 px taller than
				// the item view.
				final Bitmap bitmap = BitmapUtils.scaleBitmap(itemImage.getBitmap(),
						itemImage.getWidth() + 16, itemImage.getHeight() + 9);
				contentLayout.setContentVisible(false);
				previewLayout.setPreviewVisible(true);
				if (null != bitmap) {
					draggedView.setDragCallback(draggedViewListener);
					trashLayout.setVisibility(View.VISIBLE);
					final int[] location = new int[2];
					view.getLocationOnScreen(location);
					int[] posi = new int[2];
					previewLayout.getLocationOnScreen(posi);
					// Converts the screen y into previewLayout coordinates, e.g. an item at screen
					// y 400 inside a preview at 100 is drawn at 300.
					final int y = location[1] - posi[1];
					// The floating copy appears after a 50 ms delay, covering the item's rectangle
					// at bitmap size.
					draggedView.postDelayed(new Runnable() {
						@Override
						public void run() {
							draggedView.setDragOffset(0);
							draggedView.showAt(bitmap, location[0], y,
									location[0] + bitmap.getWidth(), y
											+ bitmap.getHeight());
						}
					}, 50);
					draggedView
							.setPositionListener(new DraggedView.PositionListener() {
								@Override
								public void onDragMove(int xoff, int yoff) {
									// Forwards drag offsets so the grid scrolls while the image is
									// held near its edges.
									gridView.scrollOnDrag(xoff, yoff);
								}
							});
				}
				// Marks the dragged item as selected; onDragEnd reads the selection back.
				adapter.setSelectedIndex(position);
			}
		}

		@Override
		public void onDragEnd() {
			// Reads the index back from the adapter, because the drag may have moved the selected
			// item.
			selectedIndex = adapter.getSelectedIndex();
			draggedView.reset();
		}
	};
	/** 拖动图像的监听器. */
	private DraggedView.DragCallback draggedViewListener = new DraggedView.DragCallback() {

		@Override
		public void onDragCancel() {
			onDragDrop();
		}

		@Override
		public void onDragDrop() {
			if (trashLayout.getVisibility() == View.VISIBLE) {
				trashLayout.setVisibility(View.GONE);
			}
			// Restores the normal content view, then refreshes the grid on a later message once
			// the visibility changes are posted.
			previewLayout.setPreviewVisible(false);
			contentLayout.setContentVisible(true);
			previewLayout.post(new Runnable() {
				@Override
				public void run() {
					gridView.refresh();
				}
			});
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK
				&& requestCode == REQUEST_SELECT_MEDIA) {

			/** 媒体的Parcelable列表. */
			ArrayList<MediaObject> parcelList = data
					.getParcelableArrayListExtra("extra_media_list");
			/**扩展图片选择的视频Extend Judge Varies.*/
			int extJudgeVaries = data.getIntExtra("extra_media_objects_ext_isextpic", 0);
			/**待插入的媒体列表大小.*/
			final int len = parcelList.size();
			for (int i = 0; i < len; i++) {
				/**遍历Parcelable列表，获取到媒体对象.*/
				MediaObject object = parcelList.get(i);
				// For each new item i, the media and VideoOb go to selectedIndex + 1 + i and the
				// transition goes to selectedIndex + i. E.g. with selectedIndex 2 and two picks,
				// media land at 3 and 4 and transitions at 2 and 3.
				mediaList.add(i + selectedIndex + 1, object);
				// 添加
				adapter.insertMedia(i + selectedIndex + 1, object);
				addItems.add(i + selectedIndex, new AddItem());
				// The ExtPicInfo extra is read only when the picker flags the items as extended
				// pictures.
				if(extJudgeVaries == 1){
					addVideoOb(i + selectedIndex + 1, object, extJudgeVaries,(ExtPicInfo) data.getParcelableExtra("extra_ext_pic_info"));
				}else{
					addVideoOb(i + selectedIndex + 1, object, extJudgeVaries,null);
				}
			}
			refreshAddItems();
			// Re-binding the adapter rebuilds the grid; the selection stays on the clip just
			// before the inserted items.
			gridView.post(new Runnable() {
				public void run() {
					gridView.setAdapter(adapter);
					adapter.setSelectedIndex(selectedIndex);
				}
			});
		}
	}

	/**
	 * 添加视频对象
	 */
	private void addVideoOb(int index, MediaObject media, int extJudgeVaries,
			ExtPicInfo extPicInfo) {
		// Non-video media keep speed 1.
		float speed = 1F;
		if (media instanceof VideoObject) {
			speed = ((VideoObject) media).getSpeed();
		}
		// Clip start and end are passed three times, followed by speed, the ext flag, the
		// ExtPicInfo and a trailing 0.
		videoList.add(index, new VideoOb(media.getClipStart(), media
				.getClipEnd(), media.getClipStart(), media.getClipEnd(), media
				.getClipStart(), media.getClipEnd(), media, speed, extJudgeVaries,extPicInfo,0));
	}

	/**
	 * find VideoOb
	 */
	private VideoOb findVideoOb(MediaObject m) {
		VideoOb info = null;
		// Linear search by id that returns the first match, or null when no record has that id.
		for (int i = 0, len = videoList.size(); i < len; i++) {
			VideoOb temp = videoList.get(i);
			if (temp.mediaObject.getId() == m.getId()) {
				info = temp;
				break;
			}
		}
		return info;
	}

	/** 删除指定选中的媒体对象. */
	private void removeSelected() {
		// The media object is fetched before the adapter changes, because selectedIndex must still
		// point at it. mediaList and addItems are then trimmed by index, the adapter by object.
		MediaObject mediaObject = adapter.getMedia(selectedIndex);
		VideoOb videoOb = findVideoOb(mediaObject);
		videoList.remove(videoOb);
		adapter.removeMedia(mediaObject);
		mediaList.remove(selectedIndex);
		gridView.setAdapter(adapter);
		addItems.remove(selectedIndex);
		final int count = adapter.getCount();
		// Keeps the selection on a real clip. E.g. after a deletion leaves count 3 (two clips plus
		// the tile), selectedIndex 2 becomes 1, the last clip.
		if (selectedIndex >= count - 1)
			selectedIndex = count - 2;
		refreshAddItems();
		adapter.setSelectedIndex(selectedIndex);

	}

	/**
	 * 刷新转场
	 */
	private void refreshAddItems() {
		// Each transition's index is its current list position.
		for (int i = 0; i < addItems.size(); i++) {
			addItems.get(i).setIndex(i);
		}
	}

	// 接收自定义相册选择的媒体文件
	private BroadcastReceiver customAlbumReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "\u81ea\u5b9a\u4e49\u76f8\u518c")) {
				final ArrayList<String> paths = intent
						.getStringArrayListExtra("\u5a92\u4f53\u5730\u5740\u5217\u8868");
				// MediaObject集合
				final ArrayList<MediaObject> mediaObjects = new ArrayList<MediaObject>();
				// Builds media objects from the paths on the grid's message queue. Null paths and
				// paths that EnhanceVideoEditor cannot open are skipped, and nothing changes if
				// none succeed.
				gridView.post(new Runnable() {
					@Override
					public void run() {
						for (String path : paths) {
							if (null != path) {
								MediaObject mediaObject = EnhanceVideoEditor
										.createMediaObject(path);
								if(mediaObject != null){
									mediaObjects.add(mediaObject);
								}
							}
						}
						if (mediaObjects.size() == 0) {
							return;
						}
						/** 待插入的媒体列表大小.*/
						final int len = mediaObjects.size();
						for (int i = 0; i < len; i++) {
							// 遍历MediaObject集合，获取到媒体对象
							/** 媒体对象.*/
							MediaObject object = mediaObjects.get(i);
								// Same offsets as onActivityResult, always with ext flag 0 and no
								// ExtPicInfo.
								mediaList.add(i + selectedIndex + 1, object);
								// 添加
								adapter.insertMedia(i + selectedIndex + 1, object);
								addItems.add(i + selectedIndex, new AddItem());
								addVideoOb(
										i + selectedIndex + 1,
										object,
										0, null);
						}
						refreshAddItems();
						gridView.setAdapter(adapter);
						adapter.setSelectedIndex(selectedIndex);
					}
				});
			}
		}
	};

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// On a configuration change, writes the edited lists into this activity's own intent under
		// the launch keys, so the recreated activity's onCreate resumes from the edited state. The
		// add tile is stripped here as in confirm.
		ArrayList<MediaObject> lSourceList = adapter.getMediaList();
		lSourceList.remove(lSourceList.size() - 1);
		
		for (MediaObject obj : lSourceList) {
			obj.refresh();
		}
		refreshAddItems();
		getIntent().putExtra("sort_media_list", lSourceList);
		getIntent().putExtra("sort_meidaob_list", videoList);
		getIntent().putExtra("sort_additem_list", addItems);
		return super.onRetainCustomNonConfigurationInstance();
	}
}
