/*
 * A horizontal seek bar that maps a numeric range onto a drawn track and keeps the selection as
 * two fractions, selectedMin and selectedMax, between 0 and 1. Touches go through getPressedThumb
 * to pick a thumb; moveThumb then turns the finger's x into a fraction and stores it through the
 * clamping setters, and the listener is told about start, change and stop. By default only the MIN
 * thumb moves, while enableRangeMode also lets the MAX thumb move and changes how segments and
 * labels are drawn. onDraw paints three layered bar segments, records currentFraction and rebuilds
 * label bitmaps that combine the thumb image with time text. onLayout places barRect, which both
 * drawing and hit testing read, and init must have run to load colors, bitmaps and the range.
 */
package com.rd.xpkuisdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.TimeFormatter;

import java.math.BigDecimal;

/**
 * Range seek bar that also works with a single handle; call {@link #enableRangeMode()} to use two handles.
 *
 * @param <T> The Number type for the seek bar control, e.g. Integer
 */
@SuppressLint("ViewConstructor")
public class RangeSeekBarBaidu<T extends Number> extends View {

    /**
     * Inflation constructor: it reads only the isSide attribute and does not call init, so the
     * owner must call init(min, max, context) before the view is measured or drawn.
     */
    public RangeSeekBarBaidu(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBarBaidu);
        // When true, onLayout centers the bar vertically and createLabelBitmap makes thumb-sized
        // label bitmaps with no text.
        isSide = typedArray.getBoolean(R.styleable.RangeSeekBarBaidu_isSide, false);
        typedArray.recycle();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap minLabelBitmap, maxLabelBitmap;
    private float thumbWidth, thumbHalfWidth, labelOffsetY, thumbOffset;
    /**
     * Set to half the thumb width in init, so a thumb at fraction 0 or 1 is still drawn fully
     * inside the view.
     */
    private float barInset;
    private T minValue, maxValue;
    private NumberType numberType;
    /**
     * The absolute minimum value of the range as a double.
     */
    private double minRaw;

    /**
     * The absolute maximum value of the range as a double.
     */
    private double maxRaw;

    /**
     * Selection as fractions of the range; the setters keep 0 <= selectedMin <= selectedMax <= 1.
     */
    private double selectedMin = 0d;
    private double selectedMax = 1d;
    /**
     * Extra fraction added to selectedMin for the active segment and the reported position;
     * setSlideProgress sets it, while setRange, resetSlide, thumb moves and touch-up reset it to
     * 0.
     */
    private double slideOffset = 0;
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = true;

    public boolean stale;

    public static int defaultColor = Color.GRAY;

    /**
     * Similar to an {@link android.widget.SeekBar.OnSeekBarChangeListener}, but specifically for this custom view.
     *
     * @param <T> The Number type for the seek bar control, e.g. Integer
     */
    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * User is currently changing the seek bar's value.
         *
         * @param bar A reference to the RangeSeekBar
         */
        void onRangeChanged(RangeSeekBarBaidu<?> bar, T minValue, T maxValue);

        /**
         * Receives getPositionValue(), which reads currentFraction as set by the last onDraw, so
         * it reflects the last drawn frame, not a move made in the same event.
         */
        void onStopTrackingTouch(long value);

        void onStartTrackingTouch(long value);
    }

    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * @param listener listener to notify for changes
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private int activePointerId = INVALID_POINTER_ID;
    private int touchSlop;

    /**
     * Sentinel pointer id used before the first ACTION_DOWN picks a real pointer.
     */
    private static final int INVALID_POINTER_ID = 255;

    private boolean dragging;

    /**
     * Creates a new RangeSeekBar
     */
    public RangeSeekBarBaidu(T minValue, T maxValue, Context context) throws IllegalArgumentException {
        super(context);
        init(minValue, maxValue, context);
    }

    /**
     * colorLabel is protected, so a caller can change it and call this to repaint the label text
     * in the new color.
     */
    protected void updateLabelColor() {
        labelPaint.setColor(colorLabel);
        invalidate();
    }

    /**
     * Sets up paints and colors, stores the range, then loads the thumb and hint bitmaps whose
     * sizes give thumbWidth, barInset and hintWidth; the label bitmaps start as the raw thumb and
     * are replaced by createLabelBitmap on the first draw.
     */
    public void init(T minValue, T maxValue, Context context) throws IllegalArgumentException {
        colorBackground = getResources().getColor(R.color.progress_n);
        colorBetween = getResources().getColor(R.color.progress_between);
        colorActive = getResources().getColor(R.color.progress_progress);
        colorLabel = getResources().getColor(R.color.kxblue);
        labelPaint.setColor(colorLabel);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimension(R.dimen.text_size_rangseekbar));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setAntiAlias(true);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setColor(Color.WHITE);
        hintPaint.setTextSize(getResources().getDimension(R.dimen.text_size_rangseekbar_bigger));
        setRange(minValue, maxValue);
        stale = false;

        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_music_seekbar_thumb);
        hintBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rangseekbarbaidu_hint);
        minLabelBitmap = thumbBitmap;
        maxLabelBitmap = thumbBitmap;
        // 为了使图片居中
        thumbWidth = minLabelBitmap.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        labelOffsetY = 0.4f * minLabelBitmap.getHeight();
        thumbOffset = 0.05f * minLabelBitmap.getHeight();
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        // Full text height from font metrics, summing absolute leading, ascent and descent.
        labelHeight = (int) (Math.abs(fm.leading) + Math.abs(fm.ascent) + Math.abs(fm.descent));
        // ensure we can grab the thumbs regardless of their size
        barInset = thumbWidth / 2;
        setFocusable(true);
        setFocusableInTouchMode(true);
        hintWidth = hintBitmap.getWidth();
        initTouchSlop();
    }

    private int labelHeight;
    protected int colorBackground = 0;
    protected int colorBetween = 0;
    protected int colorActive = 0;
    protected int colorLabel = 0;
    private float trackWidth = 0;
    private int hintWidth;
    /**
     * Pixels added to the text width when testing whether a label fits within trackWidth.
     */
    private float labelPadding = 10;
    private boolean isSide;

    /**
     * Sets the min and max range of seek bar.
     */
    public void setRange(T minValue, T maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        minRaw = minValue.doubleValue();
        maxRaw = maxValue.doubleValue();
        // scale is the smallest normalized gap moveThumb allows between the thumbs; with
        // resolution 1000 and maxRaw 10000 it is 0.1, i.e. 1000 units when minRaw is 0.
        scale = resolution / maxRaw;
        // Throws IllegalArgumentException for unsupported Number classes after the raw bounds are
        // already stored; the selection fractions are kept, so the same relative positions map
        // onto the new range.
        numberType = NumberType.fromNumber(minValue);
        slideOffset = 0;
        invalidate();
    }

    private final void initTouchSlop() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Returns the currently selected min value.
     *
     * @return the currently selected min value.
     */
    public T getSelectedMinValue() {
        // Example: range 0..60000 with selectedMin 0.25 gives 15000, converted to T by numberType.
        return denormalize(selectedMin);
    }

    /**
     * Set the selected minimum value. The RangeSeekBar's scale will be updated as necessary.
     *
     * @param value The new minimum value to set.
     */
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by
        // zero when normalizing.
        if (0.0 == (maxRaw - minRaw)) {
            setSelectedMin(0.0);
        } else {
            // setSelectedMin clamps to at most selectedMax, so when moving a selection upward set
            // the max first, or the new min is pinned to the old max.
            setSelectedMin(normalize(value));
        }
    }

    /**
     * Returns the currently selected max value.
     *
     * @return the currently selected max value.
     */
    public T getSelectedMaxValue() {
        return denormalize(selectedMax);
    }

    /**
     * Set the selected maximum value. The RangeSeekBar's scale will be updated as necessary.
     *
     * @param value The new maximum value to set.
     */
    public void setSelectedMaxValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by
        // zero when normalizing.
        if (0.0 == (maxRaw - minRaw)) {
            setSelectedMax(1.0);
        } else {
            // setSelectedMax clamps to at least selectedMin, so when moving a selection downward
            // set the min first.
            setSelectedMax(normalize(value));
        }
    }

    /**
     * True when no finger is driving a thumb; onDraw then draws every label at its stored value
     * instead of following the dragged thumb.
     */
    private boolean idle = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // Takes the last pointer in the event as the active one; for a plain ACTION_DOWN
                // that is the only pointer.
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                int pointerIndex = event.findPointerIndex(activePointerId);
                touchX = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                pressedThumb = getPressedThumb(touchX, y);

                // Only handle thumb presses.
                if (pressedThumb == null) {
                    // No thumb hit: the parent may intercept again and the default View handling
                    // runs; pressedThumb stays null, so the later MOVE and UP also fall through.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return super.onTouchEvent(event);
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                idle = false;
                setPressed(true);
                invalidate();
                startDragging();

                // Moves the thumb at once, so pressing off-center snaps its center to the finger.
                moveThumb(event);
                disallowParentIntercept();
                if (null != listener) {
                    listener.onStartTrackingTouch(getPositionValue());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                idle = false;

                // A new finger becomes the active pointer and its x becomes the baseline for the
                // slop test.
                final int index = event.getPointerCount() - 1;
                touchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                idle = true;

                handlePointerUp(event);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                idle = false;

                if (pressedThumb != null) {
                    // Any drag drops the slide offset, so the active segment snaps back to the
                    // thumb.
                    slideOffset = 0;
                    if (dragging) {
                        moveThumb(event);

                    } else {
                        // Start dragging once the touch slop is exceeded
                        int pointerIndex1 = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex1);

                        // Dragging only begins once the finger has moved more than touchSlop
                        // pixels from touchX.
                        if (Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDragging();
                            moveThumb(event);
                            disallowParentIntercept();
                        }

                    }
                    // The labels here and in onDraw read the selected values through longValue,
                    // so any supported Number type works.
                    minLabel = TimeFormatter.format(getSelectedMinValue().longValue());

                    // Fires on every MOVE while a thumb is held, even before the slop check starts
                    // dragging.
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                } else {
                    return super.onTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Stops dragging without clearing pressedThumb, and after 300 ms removes
                // focusability from the view.
                getParent().requestDisallowInterceptTouchEvent(false);
                idle = true;

                if (dragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setFocusable(false);
                    }
                }, 300);

                break;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);

                idle = true;

                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                slideOffset = 0;

                // Either way the thumb ends at the lift position: a drag that never started is
                // briefly started so moveThumb runs once.
                if (dragging) {
                    moveThumb(event);
                    stopDragging();
                    setPressed(false);
                } else {
                    startDragging();
                    moveThumb(event);
                    stopDragging();
                }
                // Cleared so stray MOVE events after the gesture fall through to the default
                // handling.
                pressedThumb = null;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(getPositionValue());
                }
                break;
            default:
                idle = true;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private final void handlePointerUp(MotionEvent ev) {
        // Extracts the index of the pointer leaving from the action bits; if it is the active one,
        // the other of the first two pointers takes over, e.g. index 1 lifting hands control to
        // index 0.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            touchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * progress is in range units counted from the selection start. Example: range 0..10000,
     * selection 0.2..0.6 gives v 0.4 and i 4000; progress 1000 gives slideOffset 0.4 * 0.25 = 0.1,
     * so after the next draw the position is fraction 0.3, or 3000.
     */
    public void setSlideProgress(int progress) {
        double v = selectedMax - selectedMin;
        // v * (maxRaw - minRaw) 为所选区间的时长，progress / 时长 = 当前进度在区间内的比例
        int i = (int) (v * (maxRaw - minRaw));
        slideOffset = v * (progress / (double) i);
        invalidate();
    }

    /**
     * Lets callers force the resting layout on the next draw, where every label sits at its value.
     */
    public void setIdle() {
        idle = true;
    }

    public void resetSlide() {
        slideOffset = 0;
        invalidate();
    }

    /**
     * Minimum normalized distance between the thumbs, derived in setRange.
     */
    private double scale;
    /**
     * Which thumb was last moved; onDraw uses it to decide which thumb follows the end of the
     * active segment while a finger is down.
     */
    private boolean movingMin = true;
    /**
     * Finger x at the last down or pointer change, the baseline for the touch-slop test.
     */
    private float touchX;

    /**
     * 不超过左右滑杆
     */
    private final void moveThumb(MotionEvent ev) {
        final int pointerIndex = ev.findPointerIndex(activePointerId);
        final float x = ev.getX(pointerIndex);

        // The MIN thumb stays at least getScale() below selectedMax; in single-handle mode
        // selectedMax stays at its default 1, so with scale 0.1 the thumb stops at 0.9. A value
        // pushed below 0 by the gap is clamped by the setter.
        if (Thumb.MIN.equals(pressedThumb)) {
            double v = pixelToValue(x);
            if (selectedMax - v < getScale()) {
                v = selectedMax - getScale();
            }
            movingMin = true;
            setSelectedMin(v);
        } else if (Thumb.MAX.equals(pressedThumb) && rangeMode) {
            double v = pixelToValue(x);
            if (v - selectedMin < getScale()) {
                v = selectedMin + getScale();
            }
            movingMin = false;
            setSelectedMax(v);
        }
    }

    /**
     * Tells the {@link #getParent()} to not intercept the touch event so that we can scrub.
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void startDragging() {
        dragging = true;
    }

    void stopDragging() {
        dragging = false;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = 200;
        // Width follows the spec unless it is UNSPECIFIED, where 200 pixels is used.
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = 0;
        if (minLabelBitmap != null) {
            height = minLabelBitmap.getHeight();
        }
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        // The final height always comes from the rangeseekbar_height dimension, whatever the spec.
        height = (int) getResources().getDimension(R.dimen.rangeseekbar_height);
        setMeasuredDimension(width, height);
    }

    private final RectF trackRect = new RectF();
    private String minLabel;
    private String maxLabel;

    public long getPositionValue() {
        // Absolute value at currentFraction, e.g. range 1000..5000 with fraction 0.5 gives 3000;
        // the cast to long truncates.
        return (long) (minRaw + currentFraction * (maxRaw - minRaw));
    }

    /**
     * Fraction of the playback position, selectedMin plus slideOffset, written only by onDraw.
     */
    private double currentFraction;

    private int stateHalfWidth;

    {
        // Instance initializer: it runs after the View super constructor, so resources are
        // available, and before either constructor body.
        stateHalfWidth = getResources().getDimensionPixelSize(R.dimen.state_width) / 2;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The bar is 4 pixels tall; if isSide is false it sits stateHalfWidth + 2 pixels above the
        // bottom, e.g. height 100 with stateHalfWidth 10 puts it at y 88 to 92.
        int y = (int) (isSide ? getHeight() / 2f : getHeight() - stateHalfWidth - 2);
        barRect.set(barInset, y, getWidth() - barInset, y + 4);
    }

    private RectF barRect = new RectF();

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Three layers are drawn over each other: the full background bar, the between segment up
        // to selectedMax, then the active segment up to selectedMin + slideOffset.
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        trackRect.set(barRect);
        // draw track
        paint.setColor(colorBackground);
        canvas.drawRect(trackRect, paint);

        if (rangeMode) {
            trackRect.left = valueToPixel(selectedMin);
        } else {
            trackRect.left = valueToPixel(0);
        }
        trackRect.right = valueToPixel(selectedMax);
        paint.setColor(colorBetween);
        // The between segment's width plus the hint width; it is the room a label has, tested here
        // and in createLabelBitmap.
        trackWidth = trackRect.right - trackRect.left + hintWidth;
        canvas.drawRect(trackRect, paint);

        if (rangeMode) {
            trackRect.left = valueToPixel(selectedMin);
        } else {
            trackRect.left = valueToPixel(0);
        }
        // In range mode the active segment shows progress inside the selection; in single mode it
        // runs from the track start to the position.
        trackRect.right = valueToPixel(selectedMin + slideOffset);
        paint.setColor(colorActive);
        canvas.drawRect(trackRect, paint);
        currentFraction = selectedMin + slideOffset;

        // Range mode labels the selected min; single mode labels the playback position, which
        // includes the slide offset.
        if (rangeMode) {
            minLabel = TimeFormatter.format(getSelectedMinValue().longValue());
        } else {
            minLabel = TimeFormatter.format(getPositionValue());
        }

        // getSelectedMaxValue is null when no range has been set, since numberType is still unset.
        if (null != getSelectedMaxValue()) {

            maxLabel = TimeFormatter.format(getSelectedMaxValue().longValue());
        }
        // calculate label
        float deltaWidth = trackWidth - labelPaint.measureText(minLabel) - labelPadding; // 拖动条长度 - 文字宽度 - 边距
        float overlapWidth = 0;
        if (deltaWidth < 0) {
            // the label does not fit into the track
            overlapWidth = deltaWidth;
        }
        int dx = 0;
        // labelsOverlap comes from the previous createLabelBitmap call; when set, the min label
        // moves left by half the overflow plus the whole overflow, e.g. -5 gives -2.5 - 5 = -7.5
        // pixels.
        if (labelsOverlap) {
            dx = (int) (overlapWidth < 0 ? overlapWidth : -overlapWidth);
        }
        if (idle) {
            updateMinLabel();
            if (rangeMode) {
                drawLabel(minLabelBitmap, valueToPixel(selectedMin) + overlapWidth / 2 + dx, canvas);
                updateMaxLabel();
                drawLabel(maxLabelBitmap, valueToPixel(selectedMax), canvas);
            } else {
                // In single mode the only thumb is drawn at the playback position, not at
                // selectedMin.
                drawLabel(minLabelBitmap, valueToPixel(currentFraction), canvas);
            }

        } else if (movingMin) {
            updateMinLabel();
            // While the min thumb is dragged its label follows trackRect.right, the end of the
            // active segment, which matches selectedMin since moves reset slideOffset.
            canvas.drawBitmap(minLabelBitmap, trackRect.right - thumbHalfWidth + overlapWidth / 2 + dx, (trackRect.bottom + trackRect.top - minLabelBitmap.getHeight()) / 2F,
                    paint);
            if (rangeMode) {
                updateMaxLabel();
                drawLabel(maxLabelBitmap, valueToPixel(selectedMax), canvas);
            }

        } else {
            if (rangeMode) {
                updateMinLabel();
                drawLabel(minLabelBitmap, valueToPixel(selectedMin) + overlapWidth / 2 + dx, canvas);
                updateMaxLabel();
                // While the max thumb is dragged its label is drawn directly, centered vertically
                // on the bar using the min label's height.
                canvas.drawBitmap(maxLabelBitmap, valueToPixel(selectedMax) - thumbHalfWidth, (trackRect.bottom + trackRect.top - minLabelBitmap.getHeight()) / 2F, paint);

            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", selectedMin);
        bundle.putDouble("MAX", selectedMax);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        // Restored fractions bypass the clamping setters and do not trigger invalidate.
        selectedMin = bundle.getDouble("MIN");
        selectedMax = bundle.getDouble("MAX");
    }

    private void drawLabel(Bitmap label, float x, Canvas canvas) {
        if (label != null) {
            // The label's left edge is half a thumb width left of x, and it is centered vertically
            // on the bar.
            canvas.drawBitmap(label, x - thumbHalfWidth, (trackRect.bottom + trackRect.top - label.getHeight()) / 2F, paint);
            System.gc();
        }
    }

    private void updateMinLabel() {
        // A new bitmap is built on every call, with minFlag true so the thumb shifts left by half
        // the hint width.
        minLabelBitmap = createLabelBitmap(minLabel, true);
        System.gc();
    }

    private void updateMaxLabel() {
        maxLabelBitmap = createLabelBitmap(maxLabel, false);
        System.gc();
    }

    private Paint labelPaint = new Paint();
    private Paint hintPaint = new Paint();

    /**
     * Set by createLabelBitmap when a label does not fit and its overflow past the right view edge
     * is at least the overflow past the left edge; read by onDraw on the next pass.
     */
    private boolean labelsOverlap;

    /**
     * Builds a fresh ARGB bitmap holding the thumb image and the text drawn at baseline 30. Side
     * mode uses the thumb size with no text; otherwise the height grows by 45 and, if the text
     * does not fit trackWidth, the width grows by the overflow, e.g. thumb 40 and deltaWidth -12
     * give 52. Min labels shift left and max labels right by half the hint width.
     */
    private Bitmap createLabelBitmap(String txt, boolean minFlag) {
        Bitmap bitmap = null;
        if (null != thumbBitmap) {
            float deltaWidth = trackWidth - labelPaint.measureText(txt) - labelPadding;
            if (isSide) {
                bitmap = Bitmap.createBitmap(thumbBitmap.getWidth(), thumbBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            } else if (deltaWidth < 0) {
                bitmap = Bitmap.createBitmap(thumbBitmap.getWidth() - (int) deltaWidth, thumbBitmap.getHeight() + 45, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(thumbBitmap.getWidth(), thumbBitmap.getHeight() + 45, Bitmap.Config.ARGB_8888);
            }
            if (null != bitmap) {
                Canvas c = new Canvas(bitmap);
                int offset = hintWidth / 2;
                if (minFlag) {
                    offset = -offset;
                }

                // 绘制滑块图片
                if (isSide) {
                    c.drawBitmap(thumbBitmap, offset, 0, paint);
                } else if (deltaWidth < 0) {
                    //处理碰撞问题，左右仅需处理一边的情况
                    //比较偏左的时候
                    float centerOffsetLeft = bitmap.getWidth() / 2 - valueToPixel(selectedMin);
                    //比较偏右的时候
                    float centerOffsetRight = bitmap.getWidth() / 2 - (getWidth() - valueToPixel(selectedMax));
                    float textOffset = 0;
                    labelsOverlap = false;
                    // The side with the larger overflow wins: a left overflow pushes text right by
                    // that amount, while a positive right overflow pulls it left and marks
                    // labelsOverlap.
                    if (centerOffsetLeft > centerOffsetRight) {
                        textOffset = centerOffsetLeft;
                        if (textOffset < 0) textOffset = 0;
                    } else {
                        if (centerOffsetRight < 0) textOffset = 0;
                        else {
                            labelsOverlap = true;
                            textOffset = -centerOffsetRight;
                        }
                    }
                    if (minFlag) {

                        int dx = 0;
                        // Turned into the positive overflow; dx then equals it when labelsOverlap
                        // is set.
                        deltaWidth = -deltaWidth;
                        if (labelsOverlap) {
                            dx = (int) (deltaWidth > 0 ? deltaWidth : -deltaWidth);
                        }
                        c.drawBitmap(thumbBitmap, offset + deltaWidth / 2 + dx, 25, paint);
                        //textOffset=文字和滑标齐平后的偏移，当移动条左侧的时候造成文字移动时注意原点循轨
                        //bitmap.getWidth()/2是文字与scaleBar位置
                        c.drawText(txt, offset + bitmap.getWidth() / 2 - deltaWidth / 2 + textOffset + dx, 30, labelPaint);
                    } else {
                        c.drawBitmap(thumbBitmap, offset, 25, paint);
                        c.drawText(txt, offset + thumbBitmap.getWidth() / 2 - deltaWidth / 2 + textOffset, 30, labelPaint);
                    }
                } else {
                    c.drawText(txt, bitmap.getWidth() / 2 + offset, 30, labelPaint);
                    c.drawBitmap(thumbBitmap, offset, 25, paint);
                }

                c.save(Canvas.ALL_SAVE_FLAG);
                c.restore();
            }
        }
        return bitmap;
    }

    private Bitmap thumbBitmap, hintBitmap;

    /**
     * Decides which (if any) thumb is touched by the given coordinates.
     *
     * @param x The x-coordinate of the touch event
     * @param y The y-coordinate of the touch event
     * @return The pressed thumb or null if none has been touched
     */
    private Thumb getPressedThumb(float x, float y) {
        Thumb pressedThumb = null;

        boolean minThumbPressed = isTouchingThumb(y, x, selectedMin);
        if (rangeMode) {
            boolean maxThumbPressed = isTouchingThumb(y, x, selectedMax);
            if (minThumbPressed && maxThumbPressed) {
                // if both thumbs are pressed (they lie on top of each other), choose the one with more room to drag. this avoids "stalling" the thumbs in a corner, not being
                // able to drag them apart anymore.
                pressedThumb = (x / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
            } else if (minThumbPressed) {
                pressedThumb = Thumb.MIN;
            } else if (maxThumbPressed) {
                pressedThumb = Thumb.MAX;
            }
        } else {
            // In single-handle mode only the MIN thumb can be grabbed.
            pressedThumb = minThumbPressed ? Thumb.MIN : null;
        }

        return pressedThumb;
    }

    /**
     * Decides if the given touch point needs to be interpreted as "within" the normalized thumb x-coordinate.
     *
     * @param y                    the y-coordinate of the touch
     * @param x                    the x-coordinate of the touch
     * @param normalizedThumbValue the normalized x-coordinate of the thumb to check
     * @return true if the point is in thumb range, false otherwise.
     */
    private boolean isTouchingThumb(float y, float x, double normalizedThumbValue) {
        // 触摸点与滑块的水平距离 <= thumbHalfWidth，且与进度条中心的垂直距离 < 35
        float screenThumbValue = valueToPixel(normalizedThumbValue);
        // Example: thumbHalfWidth 20 with the thumb at pixel 100 accepts touch x from 80 to 120.
        boolean b1 = Math.abs(x - screenThumbValue) <= thumbHalfWidth;
        boolean b2 = Math.abs(y - (barRect.top + barRect.height() / 2)) < 35;
        return b1 && b2;
    }

    /**
     * Numerator of scale in setRange.
     */
    private double resolution = 1000;

    /**
     * 当前选择的min
     */
    public void setSelectedMin(double value) {
        // 限制在 0~1 之间且不大于 selectedMax
        selectedMin = Math.max(0d, Math.min(1d, Math.min(value, selectedMax)));
        invalidate();
    }

    /**
     * 当前选择的max
     */
    public void setSelectedMax(double value) {
        // Clamped to at least selectedMin and at most 1, the mirror of setSelectedMin.
        selectedMax = Math.max(0d, Math.min(1d, Math.max(value, selectedMin)));
        invalidate();
    }

    /**
     * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
     */
    @SuppressWarnings("unchecked")
    private T denormalize(double value) {

        Number denormalized = null;
        if (numberType != null) {
            // Integer types truncate toward zero, e.g. Integer range 0..100 at 0.333 gives 33;
            // before setRange numberType is null and this returns null.
            denormalized = numberType.convert(minRaw + value * (maxRaw - minRaw));
        }

        return (T) denormalized;
    }

    /**
     * Converts the given Number value to a normalized double.
     *
     * @param value The Number value to normalize.
     * @return The normalized double.
     */
    private double normalize(T value) {
        if (0.0 == (maxRaw - minRaw)) {
            return 0.0;
        }
        // Example: range 1000..5000 and value 2000 give 0.25; values outside the range give
        // fractions outside 0..1, which the setters clamp.
        return (value.doubleValue() - minRaw) / (maxRaw - minRaw);
    }

    /* Converts a value to a pixel index, sensitive to the bounds of this RangeSeekBar. */
    private float valueToPixel(double value) {
        // Example: width 440 and barInset 20 leave a 400-pixel track, so 0.25 maps to 20 + 100 =
        // 120.
        return (float) (barInset + value * (getWidth() - 2 * barInset));
    }

    /* Converts a pixel to a value index, sensitive to the bounds of this RangeSeekBar. */
    private double pixelToValue(float pixel) {
        int width = this.getWidth();
        if (width <= 2 * barInset) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            // Inverse of valueToPixel, clamped to 0..1, e.g. pixel 120 gives 0.25 and pixel 10
            // gives 0.
            return Math.min(1d, Math.max(0d, (pixel - barInset) / (width - 2 * barInset)));
        }
    }

    /**
     * Thumb constants (min and max).
     */
    private static enum Thumb {
        MIN, MAX
    }

    /**
     * Utility enumeration used to convert between Numbers and doubles.
     */
    private static enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Tests the boxed classes in order; a null value fails every instanceof test and reaches
         * getClass, which throws NullPointerException instead.
         */
        public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }

            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        public Number convert(double value) {
            switch (this) {
                case LONG:
                    // Narrowing casts truncate and can wrap for small types, e.g. 300.0 becomes
                    // Byte 44.
                    return Long.valueOf((long) value);
                case DOUBLE:
                    return Double.valueOf(value);
                case INTEGER:
                    return Integer.valueOf((int) value);
                case FLOAT:
                    return Float.valueOf((float) value);
                case SHORT:
                    return Short.valueOf((short) value);
                case BYTE:
                    return Byte.valueOf((byte) value);
                case BIG_DECIMAL:
                    // new BigDecimal(double) keeps the exact binary value of the double.
                    return new BigDecimal(value);
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    public double getScale() {
        return scale;
    }

    /**
     * Off by default, giving a single handle; enableRangeMode turns it on and nothing here turns
     * it off.
     */
    private boolean rangeMode = false;

    public void enableRangeMode() {
        rangeMode = true;
    }
}
