package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Doodle canvas over the preview. The finger draws strokes, in paint mode with the current brush
 * (a solid colour, or the pattern of the chosen mosaic style), in eraser mode clearing what is
 * under it. The background stays transparent, so the drawing cache holds only the strokes.
 */
public class DrawingView extends View {

    /**
     * Brush width added to the paint size, so size 0 still draws.
     */
    private static final int MIN_BRUSH = 20;

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
    private final ArrayList<Stroke> undone = new ArrayList<Stroke>();
    private Stroke current;
    private int paintSize;
    private boolean eraser;
    private Shader mosaic;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setPaintSize(int size) {
        paintSize = size;
    }

    /**
     * Paints with the drawable's pattern from now on, in paint mode.
     */
    public void setMosaicStyle(int drawableRes) {
        Bitmap pattern = BitmapFactory.decodeResource(getResources(), drawableRes);
        mosaic = null != pattern ? new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null;
        setPaintMode();
    }

    public void setPaintMode() {
        eraser = false;
    }

    public void setEraserMode() {
        eraser = true;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    /**
     * Clears the drawing and hides the view.
     */
    public void hide() {
        strokes.clear();
        undone.clear();
        current = null;
        setVisibility(View.GONE);
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(MIN_BRUSH + paintSize);
        if (eraser) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (null != mosaic) {
            paint.setShader(mosaic);
        } else {
            paint.setColor(0xffff4081);
        }
        return paint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(newPaint());
                current.path.moveTo(x, y);
                strokes.add(current);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (null != current) {
                    current.path.lineTo(x, y);
                }
                break;
            default:
                current = null;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }
}
