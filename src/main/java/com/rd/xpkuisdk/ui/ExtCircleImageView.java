package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.rd.lib.ui.RotateImageView;
import com.rd.xpkuisdk.R;

/**
 * Round item icon of the filter strips: the picture is cut to a circle, a checked icon gets a ring
 * in the selected colour, and it turns with the device like the other rotatable controls.
 */
public class ExtCircleImageView extends RotateImageView {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private boolean checked;

    public ExtCircleImageView(Context context) {
        this(context, null);
    }

    public ExtCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        ringPaint.setColor(context.getResources().getColor(R.color.main_orange));
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    /**
     * The level of the icon's drawable (a level-list icon shows its state by it).
     */
    public void setLevel(int level) {
        setImageLevel(level);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (checked) {
            canvas.drawCircle(cx, cy, radius - ringPaint.getStrokeWidth() / 2, ringPaint);
        }
    }
}
