/*
 * A horizontally scrolling strip of image-and-caption items whose selection state is tracked here.
 * The items are kept as per-position holders in a SparseArray. setItem and setItemImage create a
 * holder the first time a position is seen; the holder inflates one item view and appends it to
 * the container LinearLayout that onFinishInflate looked up. A tap goes through onItemClick to
 * select(position, true). select moves the checked state and caption colour, asks the listener,
 * records the index and scrolls the item into view. When enableNoneItem has been called, position
 * 0 is a none item that never shows as checked. After release, the view cannot be used again.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.cache.ImageResizer;
import com.rd.lib.ui.Rotatable;
import com.rd.xpkuisdk.R;

import java.util.Timer;
import java.util.TimerTask;

public class HorizontalListViewMV extends HorizontalScrollView implements Rotatable {
    private int transparentWhiteColor;
    private int mainOrangeColor;
    private int whiteColor;
    /**
     * Stays -1 until the first select. It is updated even when the none item is chosen, unlike
     * selectedHolder.
     */
    private int selectedIndex = -1;
    private OnItemSelectedListener listener;
    private LayoutInflater inflater;
    private LinearLayout container;
    private SparseArray<ItemHolder> itemHolders;
    private boolean reselectable = false;
    /**
     * The holder that select last made current. The next select unchecks it and resets its caption
     * to white. Choosing the none item leaves it unchanged.
     */
    private ItemHolder selectedHolder;
    /**
     * Layout inflated once per item. It must contain an ExtCircleImageView with id ivItemImage and
     * a TextView with id tvItemCaption.
     */
    private int itemLayoutRes = R.layout.filter_list_item;

    /**
     * Caches the three caption colours. container stays null until onFinishInflate, so no item can
     * be added before inflation finishes.
     */
    public HorizontalListViewMV(Context context, AttributeSet set) {
        super(context, set);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemHolders = new SparseArray<ItemHolder>();
        itemLayoutRes = R.layout.filter_list_item;


        Resources res = context.getResources();
        transparentWhiteColor = res.getColor(R.color.transparent_white);
        mainOrangeColor = res.getColor(R.color.main_orange);
        whiteColor = res.getColor(R.color.white);
    }

    /**
     * beforeItemSelected receives the previously selected item's view and position (null and -1 if
     * there is none). Returning true suppresses only onItemSelected; select still changes the
     * checked state and the index.
     */
    public interface OnItemSelectedListener {
        /**
         * Click a item.
         *
         * @param view
         * @param position
         * @return true , consume this click.
         */
        boolean beforeItemSelected(View view, int position);

        void onItemSelected(View view, int position, boolean isManual);
    }

    /**
     * Views and position of one item. Constructing it inflates the item and appends it to the
     * container at once, so the on-screen order follows creation order, not position.
     */
    private class ItemHolder implements Rotatable {
        private ExtCircleImageView imageView;
        private TextView captionView;
        private View itemView;
        private int position;
        private Timer timer;
        private TimerTask timerTask;

        /**
         * Cancels and clears the task and the timer, each only if it is set, so repeated calls do
         * nothing further.
         */
        public void cancelTimer() {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        private int clickCount = 0;

        /**
         * A message with what == 1 cancels the timer. The no-argument Handler runs on the looper
         * of the thread that built the holder.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        cancelTimer();
                        break;
                }
            }
        };

        public int getPosition() {
            return position;
        }

        public int getItemLeft() {
            return itemView.getLeft();
        }

        public int getItemRight() {
            return itemView.getRight();
        }

        public View getItemView() {
            return itemView;
        }

        /**
         * initView runs first, so imgRes replaces the placeholder that initView sets for position
         * 0.
         */
        public ItemHolder(int position, int imgRes) {
            initView(position);
            imageView.setImageResource(imgRes);
        }

        private void initView(int position) {
            // Inflated without a parent, so the item root's layout_ attributes are dropped and the
            // container applies its default layout params in addView.
            itemView = inflater.inflate(itemLayoutRes, null);
            container.addView(itemView);
            this.position = position;
            imageView = (ExtCircleImageView) itemView.findViewById(R.id.ivItemImage);
            captionView = (TextView) itemView.findViewById(R.id.tvItemCaption);
            itemView.setClickable(true);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HorizontalListViewMV.this.onItemClick(ItemHolder.this);
                }


            });
            //设置第一个item图片
            if (this.position == 0) {
                // The path constructor hands this same ImageView to the resizer afterwards.
                imageView.setImageResource(R.drawable.none_filter_p);
            }
        }

        public ItemHolder(int position, String imgPath, ImageResizer resizer) {
            initView(position);
            resizer.loadImage(imgPath, imageView);
        }

        public void setOrientation(int degree) {
            imageView.setOrientation(degree);
        }

        public void setImageRes(int imgRes) {
            imageView.setImageResource(imgRes);
        }

        public void setImage(String path, ImageResizer resizer) {
            resizer.loadImage(path, imageView);
        }

        public void setCaption(String caption) {
            if (null != captionView) {
                captionView.setText(caption);
            }
        }

        /**
         * With the none item enabled, position 0 always shows unchecked, whatever is requested.
         */
        public void setChecked(boolean checked) {
            if (noneItemEnabled && position == 0) {
                imageView.setChecked(false);
            } else {
                imageView.setChecked(checked);
            }
        }
    }

    /**
     * onItemClick drops a tap only when this is true. isDoubleClick is evaluated first, so
     * lastClickTime is updated either way.
     */
    private boolean clickGuard = false;

    /**
     * set whether the HorizontalListView can works or be enable.
     *
     * @param enabled true is enable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Disables each item view so that taps stop reaching onItemClick. select also returns
        // early while the strip is disabled.
        for (int i = 0; i < itemHolders.size(); i++) {
            ItemHolder holder = itemHolders.valueAt(i);
            holder.getItemView().setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public void setReselectable(boolean reselectable) {
        this.reselectable = reselectable;
    }

    @Override
    protected void onFinishInflate() {
        // Every path that adds an item uses this container. It must be a descendant with id
        // llfiltersContainer.
        container = (LinearLayout) findViewById(R.id.llfiltersContainer);
    }

    /**
     * selectedHolder and selectedIndex are kept. The next select therefore unchecks the detached
     * holder and passes it to beforeItemSelected.
     */
    public void clearItems() {
        container.removeAllViews();
        itemHolders.clear();
    }

    /**
     * Nulls every reference. Any later call that touches itemHolders or container throws
     * NullPointerException.
     */
    public void release() {
        clearItems();
        container = null;
        itemHolders = null;
        inflater = null;
        selectedHolder = null;
        listener = null;
    }

    private boolean pending = false;

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Creates the holder on first use, otherwise updates the existing holder. The caption is
     * applied in both branches.
     */
    public void setItem(int position, int imgRes, String caption) {
        ItemHolder holder = itemHolders.get(position);
        if (null == holder) {
            holder = new ItemHolder(position, imgRes);
            itemHolders.put(position, holder);
            holder.setCaption(caption);
        } else {
            holder.setImageRes(imgRes);
            holder.setCaption(caption);
        }
    }

    /**
     * Same create-or-update as setItem, but the image is loaded from a path by the given resizer.
     */
    public void setItemImage(int position, String imgPath, String caption, ImageResizer resizer) {
        ItemHolder holder = itemHolders.get(position);
        if (null == holder) {
            holder = new ItemHolder(position, imgPath, resizer);
            itemHolders.put(position, holder);
            holder.setCaption(caption);
        } else {
            holder.setImage(imgPath, resizer);
            holder.setCaption(caption);
        }
    }

    public void select(int position) {
        select(position, false);
    }

    /**
     * manual is true for taps and false for programmatic calls. It is only passed on to
     * onItemSelected.
     */
    public void select(int position, boolean manual) {
        ItemHolder selecting = itemHolders.get(position);
        if (null != selecting) {
            // Programmatic selection is also refused while the strip is disabled.
            if (!isEnabled()) {
                return;
            }
            boolean forceSelect = false;
            boolean selectingNoneItem = false;
            //取消之前选中的图标
            if (null != selectedHolder) {
                // True when the current item is chosen again. The listener is then only consulted
                // if reselectable is set.
                forceSelect = (selectedHolder.getPosition() == position);
                // Only computed when a previous holder exists. On the very first select, position
                // 0 leaves this false, so holder 0 becomes selectedHolder.
                selectingNoneItem = position == 0 && noneItemEnabled;
                // Choosing the none item leaves the previous item checked and its caption orange.
                if (!selectingNoneItem) {
                    selectedHolder.setChecked(false);
                    selectedHolder.captionView.setTextColor(whiteColor);
                }
            }
            selecting.setChecked(true);
            // Example: item 3 is selected and 3 is tapped again with reselectable false.
            // forceSelect is true, so neither listener method runs, but the checked state and
            // colour are still reapplied.
            if (null != listener && (!forceSelect || forceSelect && reselectable)
                    && !listener.beforeItemSelected(selectedHolder != null ? selectedHolder.getItemView() : null, selectedHolder != null ? selectedHolder.getPosition() : -1)) {
                listener.onItemSelected(selecting.getItemView(), position, manual);
            }
            // Recorded even if beforeItemSelected vetoed the callback.
            selectedIndex = position;//重新选中的图标
            if (!selectingNoneItem) {
                selectedHolder = selecting;
                //设置图标下的文字颜色为选中
                selectedHolder.captionView.setTextColor(mainOrangeColor);
            }
            //自动滚动处理
            int currentX = getScrollX();
            // Scroll position that puts the item's left edge just inside the container's left
            // padding.
            int newlyShownLeft = selecting.getItemLeft() - container.getPaddingLeft();
            // Scroll position that puts the right edge just inside the right padding. Example:
            // right 900, width 720, padding 10 gives 190. With scrollX 100 the strip scrolls to
            // 190. If neither test holds, the item is already fully visible.
            int newlyShownRight = selecting.getItemRight() - getWidth() + container.getPaddingRight();
            if (newlyShownLeft < currentX) {
                smoothScrollTo(newlyShownLeft, getScrollY());
            } else if (newlyShownRight > currentX) {
                smoothScrollTo(newlyShownRight, getScrollY());
            }
        }
    }

    /**
     * The selected position, or -1 before any selection.
     */
    public int getSelectedPosition() {
        return selectedIndex;
    }

    /**
     * Before any selection, selectedIndex is -1, the lookup misses and nothing changes.
     */
    public void setSelectedCaption(String caption) {
        setItemCaption(selectedIndex, caption);
    }

    public void setItemCaption(int position, String caption) {
        ItemHolder holder = itemHolders.get(position, null);
        if (null != holder) {
            holder.captionView.setText(caption);
        }
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /**
     * caption is a string resource id. The checked mark is only ever set here, never cleared, and
     * only when checkable is true.
     */
    public void updateItem(int position, int imgRes, int caption) {
        ItemHolder updating = itemHolders.get(position, null);
        if (null != updating) {
            if (checkable) {
                updating.imageView.setChecked(true);
            }
            updating.imageView.setImageResource(imgRes);
            updating.captionView.setText(caption);
        }
    }

    /**
     * 标识选择
     *
     * @param position 位置
     */
    public void markChecked(int position) {
        // Sets the checked mark without touching selection or colours. It is ignored unless
        // checkable is true.
        ItemHolder holder = itemHolders.get(position, null);
        if (null != holder && checkable) {
            holder.imageView.setChecked(true);
        }
    }

    /**
     * Forwards the rotation degree to each item image.
     */
    public void setOrientation(int orientation) {
        for (int i = 0; i < itemHolders.size(); i++) {
            ItemHolder holder = itemHolders.valueAt(i);
            holder.setOrientation(orientation);
        }
    }

    /**
     * Gates updateItem and markChecked. Defaults to false.
     */
    private boolean checkable = false;

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Handles item taps. select is called with manual set to true.
     */
    private void onItemClick(ItemHolder holder) {
        if (isDoubleClick() && clickGuard) {
            return;
        }
        select(holder.getPosition(), true);
    }

    private long lastClickTime;

    /**
     * True when under 1500 ms have passed since the last click recorded here. The time is recorded
     * only when the result is false. Example: taps at 0, 1000 and 2000 ms: 1000 is a double click,
     * and 2000 is not, since its gap from 0 is 2000.
     */
    private boolean isDoubleClick() {
        boolean isDoubleClick = false;
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastClickTime;
        // A difference of 0 (same millisecond) counts as a single click.
        if (0 < timeDiff && timeDiff < 1500) {
            isDoubleClick = true;
        } else {
            lastClickTime = currentTime;
        }
        return isDoubleClick;
    }


    /**
     * Multi-finger gestures are taken from the item views and handled by the scroll view itself.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Inactive items get image level 0 and a dimmed caption. Making an item active restores only
     * the white caption, not the level.
     */
    public void setItemActive(int position, boolean active) {
        ItemHolder itemHolder = itemHolders.get(position);
        if (null != itemHolder) {
            if (!active) {
                itemHolder.imageView.setLevel(0);
                itemHolder.captionView.setTextColor(transparentWhiteColor);
            } else {
                itemHolder.captionView.setTextColor(whiteColor);
            }
        }
    }

    /**
     * Applies the selected (orange) caption colour whether or not the item is selected.
     */
    public void resetItemColor(int position) {
        ItemHolder itemHolder = itemHolders.get(position);
        if (null != itemHolder) {
            itemHolder.captionView.setTextColor(mainOrangeColor);
        }
    }

    /**
     * Level 1 marks the item's image as on.
     */
    public void markItemOn(int position) {
        ItemHolder itemHolder = itemHolders.get(position);
        if (null != itemHolder && null != itemHolder.imageView) {
            itemHolder.imageView.setLevel(1);
        }
    }

    public void setItemLevel(int position, int level) {
        ItemHolder itemHolder = itemHolders.get(position);
        if (null != itemHolder && null != itemHolder.imageView) {
            itemHolder.imageView.setLevel(level);
        }
    }

    /**
     * Level 100 marks the item's image as full.
     */
    public void setItemFull(int position) {
        ItemHolder itemHolder = itemHolders.get(position);
        if (null != itemHolder && null != itemHolder.imageView && null != itemHolder.imageView) {
            itemHolder.imageView.setLevel(100);
        }
    }

    public void checkItem(int position) {
        ItemHolder holder = itemHolders.get(position);
        if (null != holder) {
            if (null != holder.imageView) {
            }
        }
    }

    /**
     * Once enabled, no method here turns it off again.
     */
    private boolean noneItemEnabled = false;

    public void enableNoneItem() {
        noneItemEnabled = true;
    }
}
