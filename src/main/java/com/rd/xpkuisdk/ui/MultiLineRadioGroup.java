package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * <p/>
 * This class is used to create a multiple-exclusion scope for a set of radio
 * buttons. Checking one radio button that belongs to a radio group unchecks
 * any previously checked radio button within the same group.
 * <p/>
 *
 */
public class MultiLineRadioGroup extends LinearLayout {
    // holds the checked id; the selection is empty by default
    private int checkedId = -1;
    // tracks children radio buttons checked state
    private CompoundButton.OnCheckedChangeListener checkChangeListener;
    // prevents recursion while the checked state is being updated
    private boolean suppressCallback = false;
    // notified when a radio button is checked by touch
    private OnCheckedItemListener onCheckedItemListener;
    // hierarchy change forwarder
    private HierarchyChangeForwarder hierarchyForwarder;

    public MultiLineRadioGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
        init();
    }

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        checkedId = -1;
        // 1 equals LinearLayout.VERTICAL.
        int index = 1;// 默认是纵向布局
        setOrientation(index);// 设置布局方向
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        checkChangeListener = new CheckChangeListener();
        hierarchyForwarder = new HierarchyChangeForwarder();
        // The forwarder is installed through super. The override below only swaps its delegate, so
        // a caller's listener cannot displace it.
        super.setOnHierarchyChangeListener(hierarchyForwarder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        // the user listener is delegated to our pass-through listener
        hierarchyForwarder.delegate = listener;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // checks the radio button whose id is stored
        if (checkedId != -1) {
            // Suppressed so CheckChangeListener does not react while the stored id is restored.
            suppressCallback = true;
            setChildChecked(checkedId, true);
            suppressCallback = false;
            setCheckedId(checkedId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // onClick fires once per completed tap, after the button's own click handling; a
        // cancelled press selects nothing.
        if (child instanceof RadioButton) {
            ((RadioButton) child).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RadioButton) child).setChecked(true);
                    uncheckOthers((RadioButton) child);
                    // This must follow uncheckOthers. Unchecking a direct child fires
                    // CheckChangeListener, which stores that child's id; this line puts the
                    // touched id back.
                    setCheckedId(child.getId());
                    if (null != onCheckedItemListener) {
                        onCheckedItemListener.onItemChecked(MultiLineRadioGroup.this, child.getId());
                    }
                }
            });
        } else if (child instanceof  LinearLayout) {//添加多层现实Button
    		int canttrettChildCount = ((LinearLayout)child).getChildCount();
    		for (int i = 0; i < canttrettChildCount; i++) {
    			View childView = ((LinearLayout)child).getChildAt(i);
    			if (childView instanceof RadioButton) {
    				final  RadioButton button = (RadioButton) childView;
    				button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            button.setChecked(true);
                            uncheckOthers(button);
                            setCheckedId(button.getId());
                            if (null != onCheckedItemListener) {
                                onCheckedItemListener.onItemChecked(MultiLineRadioGroup.this, button.getId());
                            }
                        }
                    });
				}
			}
		} 
        super.addView(child, index, params);
    }


    /**
     * <p/>
     * Unchecks the other RadioButtons belonging to this radio group, including
     * those nested one level deep in a LinearLayout.
     * <p/>
     */
    private void uncheckOthers(RadioButton button) {
        // Descends only one level, so buttons nested deeper keep their state.
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View radioButton = getChildAt(i);
            if (radioButton instanceof RadioButton) {
                if (radioButton != button) {
                    ((RadioButton) radioButton).setChecked(false);
                }
            } else if (radioButton instanceof  LinearLayout) {//添加多层现实Button
        		int canttrettChildCount = ((LinearLayout)radioButton).getChildCount();
        		for (int j = 0; j < canttrettChildCount; j++) {
        			View childView = ((LinearLayout)radioButton).getChildAt(j);
        			if (childView instanceof RadioButton) {
        				RadioButton canttretButton = (RadioButton) childView;
        				if (canttretButton != button) {
        					canttretButton.setChecked(false);
						}
        			}
    			}
        	} 
        }
    }

    /**
     * <p/>
     * Sets the selection to the radio button whose identifier is passed in
     * parameter. Using -1 as the selection identifier clears the selection.
     * <p/>
     *
     * @param id the unique id of the radio button to select in this group
     */
    public void check(int id) {
        // don't even bother
        if (id != -1 && (id == checkedId)) {
            return;
        }

        if (checkedId != -1) {
            setChildChecked(checkedId, false);
        }

        if (id != -1) {
            setChildChecked(id, true);
        }

        setCheckedId(id);
    }

    private void setCheckedId(int id) {
        checkedId = id;
    }

    private void setChildChecked(int id, boolean checked) {
        // findViewById searches the whole subtree, so nested buttons are found too.
        View control = findViewById(id);
        if (control != null && control instanceof RadioButton) {
        	((RadioButton) control).setChecked(checked);
        }
    }
 
    /**
     * <p/>
     * Register a callback to be invoked when a radio button in this group is
     * checked by touch.
     * <p/>
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedItemListener(OnCheckedItemListener listener) {
        onCheckedItemListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Rejecting other types makes the framework convert them through generateLayoutParams, so
        // children always carry LinearLayout params.
        return layoutParams instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MultiLineRadioGroup.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MultiLineRadioGroup.class.getName());
    }

    public interface OnCheckedItemListener {
        /**
         * <p/>
         * Called when a radio button in the group has been checked by touch.
         * <p/>
         *
         * @param group the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio
         *            button.
         */
        void onItemChecked(MultiLineRadioGroup group, int checkedId);
    }

    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Unchecking the previous button below re-enters this method, and the flag makes that
            // nested call return.
            if (suppressCallback) {
                return;
            }

            suppressCallback = true;
            if (MultiLineRadioGroup.this.checkedId != -1) {
                setChildChecked(MultiLineRadioGroup.this.checkedId, false);
            }
            suppressCallback = false;

            // The id is stored whether isChecked is true or false, so unchecking a direct child
            // also records its id.
            int id = buttonView.getId();
            setCheckedId(id);
        }
    }

    private class HierarchyChangeForwarder implements OnHierarchyChangeListener {
        private OnHierarchyChangeListener delegate;


        public void onChildViewAdded(View parent, View child) {
            if (parent == MultiLineRadioGroup.this && child instanceof RadioButton) {
                int id = child.getId();
                // generates an id if it's missing
                if (id == -1) {
                    id = child.hashCode();
                    child.setId(id);
                }
                ((RadioButton) child).setOnCheckedChangeListener(checkChangeListener);
            }

            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
        }

        public void onChildViewRemoved(View parent, View child) {
            // Detached so that a removed button no longer changes checkedId.
            if (parent == MultiLineRadioGroup.this && child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(null);
            }

            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
        }
    }
}
