package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.rd.xpkuisdk.adapter.MediaSortAdapter;

import java.util.ArrayList;

/**
 * Grid of the sort list whose clips can be dragged to another place. A long press on a clip starts
 * the drag (onDragStart); the drag then follows either this view's own touch moves or the offsets
 * handed to scrollOnDrag, which are the finger's distance from where the drag began. The clip
 * moves to the cell under it, the grid scrolls at its edges, and a clip let go over a showing
 * DraggedTrashLayout is handed to the adapter for deletion. The drag ends when the finger lifts
 * here or when refresh is called (onDragEnd).
 */
public class DraggableGridView extends GridView {
	public interface DragCallback {
		void onDragStart(int position, View view);

		void onDragEnd();
	}

	private DragCallback dragCallback;
	private MediaSortAdapter sortAdapter;
	private ArrayList<AddItem> addItems;
	private int itemHeight;
	private boolean editable;
	private int dragPosition = -1;
	private boolean overTrash;
	/** Screen point of the dragged cell's centre when the drag began. */
	private final int[] dragOrigin = new int[2];
	private float downRawX, downRawY;

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return startDrag(position, view);
			}
		});
	}

	public void setOnItemDragListener(DragCallback callback) {
		dragCallback = callback;
	}

	/**
	 * Cell width and height, given as dimension resource ids.
	 */
	public void setItemSize(int widthRes, int heightRes) {
		setColumnWidth(getResources().getDimensionPixelSize(widthRes));
		itemHeight = getResources().getDimensionPixelSize(heightRes);
	}

	public int getItemHeight() {
		return itemHeight;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		sortAdapter = adapter instanceof MediaSortAdapter ? (MediaSortAdapter) adapter : null;
	}

	public void setColumns(int columns) {
		setNumColumns(columns);
	}

	/**
	 * Only an editable grid lets clips be dragged.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * The transitions after each clip; a moved clip takes its transition along.
	 */
	public void setAddItems(ArrayList<AddItem> addItems) {
		this.addItems = addItems;
	}

	private boolean isClip(int position) {
		return null != sortAdapter && null != sortAdapter.getMedia(position);
	}

	private boolean startDrag(int position, View view) {
		if (!editable || !isClip(position)) {
			return false;
		}
		dragPosition = position;
		overTrash = false;
		view.getLocationOnScreen(dragOrigin);
		dragOrigin[0] += view.getWidth() / 2;
		dragOrigin[1] += view.getHeight() / 2;
		if (null != dragCallback) {
			dragCallback.onDragStart(position, view);
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downRawX = event.getRawX();
			downRawY = event.getRawY();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragPosition < 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			scrollOnDrag((int) (event.getRawX() - downRawX), (int) (event.getRawY() - downRawY));
			break;
		case MotionEvent.ACTION_UP:
			endDrag();
			break;
		default:
			// A cancel hands the gesture to the view above, which goes on with scrollOnDrag.
			break;
		}
		return true;
	}

	/**
	 * The dragged clip is now xoff, yoff px from where the drag began.
	 */
	public void scrollOnDrag(int xoff, int yoff) {
		if (dragPosition < 0) {
			return;
		}
		int x = dragOrigin[0] + xoff, y = dragOrigin[1] + yoff;
		DraggedTrashLayout trash = findTrash(getRootView());
		overTrash = null != trash && trash.isOver(x, y);
		int[] location = new int[2];
		getLocationOnScreen(location);
		x -= location[0];
		y -= location[1];
		int edge = Math.max(itemHeight / 2, 1);
		if (y < edge) {
			scrollListBy(-edge / 2);
		} else if (y > getHeight() - edge) {
			scrollListBy(edge / 2);
		}
		int target = pointToPosition(x, y);
		if (target != INVALID_POSITION && target != dragPosition && isClip(target)) {
			sortAdapter.moveMedia(dragPosition, target);
			if (null != addItems && dragPosition < addItems.size() && target < addItems.size()) {
				addItems.add(target, addItems.remove(dragPosition));
			}
			dragPosition = target;
		}
	}

	/**
	 * Ends a drag still going on and redraws the cells.
	 */
	public void refresh() {
		endDrag();
		invalidateViews();
	}

	private void endDrag() {
		if (dragPosition < 0) {
			return;
		}
		int position = dragPosition;
		dragPosition = -1;
		if (overTrash) {
			sortAdapter.requestDelete(position);
		}
		if (null != dragCallback) {
			dragCallback.onDragEnd();
		}
	}

	private static DraggedTrashLayout findTrash(View view) {
		if (view instanceof DraggedTrashLayout) {
			return (DraggedTrashLayout) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				DraggedTrashLayout trash = findTrash(group.getChildAt(i));
				if (null != trash) {
					return trash;
				}
			}
		}
		return null;
	}
}
