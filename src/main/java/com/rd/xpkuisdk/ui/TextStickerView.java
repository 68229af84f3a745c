package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.BitmapUtils;
import com.rd.xpkuisdk.Utils.ErrorLogger;
import com.rd.xpkuisdk.Utils.StyleUtils;
import com.rd.xpkuisdk.data.EditorStateHolder;
import com.rd.xpkuisdk.manager.FontManager;
import com.rd.xpkuisdk.model.ClipInfo;
import com.rd.xpkuisdk.model.FontInfo;
import com.rd.xpkuisdk.model.IntRange;
import com.rd.xpkuisdk.model.MediaSize;

import java.util.HashMap;
import java.util.Map;

/**
 * Coordinates live in two spaces. center, left, top, lastTouch and currentTouch are in the
 * parent's space, and touch positions are shifted there by adding left and top. The corner points,
 * deleteCenter and controlCenter are in this view's own space, shifted by offsetX/offsetY and the
 * icon half-size margins.
 */
public class TextStickerView extends View {
    /**
     * Upper scale bound. setScale and the control-icon drag enforce it only for image-text
     * templates (templateType differs from sampleType) that have a MediaSize, so simple templates
     * can grow past it.
     */
    private final float maxScale = 3.5f;
    /**
     * Lower scale bound, applied to every template by setScale and by the drag.
     */
    private final float minScale = 0.3f;
    /**
     * Hash of a fixed string, compared with clip.templateType. Equal means a simple template: an
     * outline plus one line of text sized by measureFitSize. Different means an image-text
     * template: text wrapped by StaticLayout, or baked in by rebuildText for nine-patch clips.
     */
    private final int sampleType = ("aatext" + "_sample").hashCode();
    /**
     * 0 turns off strokes drawn in this color. drawContent's special-clip path uses the clip's
     * stroke settings instead, and its simple-template path falls back to the clip's stroke when
     * this is 0.
     */
    public int strokeColor = 0;
    private Point center = new Point(0, 0);
    /**
     * One-shot flag: the next rebuildText places the center from the clip.center fractions and
     * then clears it.
     */
    private boolean centerPending = false;
    /**
     * Passed by setText to rebuildText as its redraw flag. It is false during construction, so the
     * first layout skips the screen-edge clamping, and true afterwards.
     */
    private boolean repositionOnText = false;
    private float rotation;
    private float scale = 1.0f;
    /**
     * Taken from clipInfo.zoomFactor, or from scaleFactor when that is 0, and overwritten with
     * scale by each rebuildText.
     */
    private float zoomFactor;
    /**
     * Working text size. fitTextSize, fitTextHeight and drawContent's measureFitSize call store
     * their results here, and fitTextSize starts its search 100 above it.
     */
    private float textSize = 28f;
    private String fontPath = null;
    private int textColor;
    private String text = "添加字幕";
    private boolean selected = false;
    /**
     * Screen area that updateBounds and rebuildText clamp against; x is the width and y the
     * height.
     */
    private Point bounds;
    /**
     * Image drawn by drawContent and measured by updateTransform: the decoded file, the fallback
     * rectangle, or the stretched, text-baked result of rebuildText.
     */
    private Bitmap baseBitmap;
    /**
     * Set by loadBaseBitmap from the image just loaded and read by rebuildText, so repeated
     * rebuilds slice the unstretched image rather than an earlier result.
     */
    private Bitmap renderedBitmap;
    private Matrix matrix;
    private Matrix textMatrix;
    /**
     * Layout position of this view in the parent, written by updateBounds and added to touch
     * positions to map them into the parent's space.
     */
    private int left;
    private int top;
    /**
     * Size of the axis-aligned box around the rotated, scaled image, computed by rotateCorners.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * contentWidth/Height plus one icon half-size on each side, which leaves room for the corner
     * icons; this is the size the view is laid out at.
     */
    private int paddedWidth;
    private int paddedHeight;
    private Point pointTopLeft;
    private Point pointTopRight;
    private Point pointBottomRight;
    private Point pointBottomLeft;
    /**
     * Shift that moves the rotated rectangle's center to the middle of its bounding box; see
     * rotateCorners.
     */
    private int offsetX;
    private int offsetY;
    private Bitmap deleteIcon;
    private Bitmap controlIcon;
    /**
     * Half the delete icon's size. It serves as the layout margin, as the hit radius for both
     * icons, and to position the control icon too.
     */
    private int deleteHalfWidth;
    private int deleteHalfHeight;
    /**
     * deleteCenter is the rotated top-left corner and controlCenter the rotated bottom-right, both
     * in view space and set by rotateCorners.
     */
    private Point deleteCenter;
    private Point controlCenter;
    private Point rectCenter;
    private Paint paint = new Paint();
    /**
     * 0 idle, 1 dragging the sticker, 4 rotating and scaling from the control icon; set on
     * ACTION_DOWN and cleared on ACTION_UP.
     */
    private int touchState = 0;
    /**
     * After each move lastTouch is advanced to currentTouch, so each step applies only the latest
     * change.
     */
    private PointF lastTouch = new PointF();
    private PointF currentTouch = new PointF();
    private TextPaint textPaint = new TextPaint();
    private DisplayMetrics metrics;
    private OnSelectListener selectListener;
    private OnDeleteListener deleteListener;
    private ClipInfo clip;
    private String styleInfo;
    /**
     * One animation step: advances elapsed by step, maps it to a time offset inside the clip's
     * frame timeline, and asks the handler to load the frame found there. The handler reposts this
     * runnable after loading, so the chain ends when clip is null or no frame is found.
     */
    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending post of this runnable before this step runs.
            handler.removeCallbacks(this);
            elapsed += step;
            if (null != clip) {
                // offset starts as elapsed. It is rewritten only when elapsed passes the first
                // segment (two or three segments) or passes loopLength (any other count).
                int offset = elapsed;
                int count = clip.segments.size();
                // Two segments: a lead-in, then the second segment repeated. Traced with lengths
                // 500 and 1000 and elapsed 2300: a reaches 2, where last is 300, so offset becomes
                // 800, reduced modulo loopLength if it reaches it.
                if (count == 2) {//两段不同的动画、头部Part 中部Middle
                    int pos0 = clip.segments.get(0).getLength();
                    if (elapsed > pos0) {
                        int pos1 = clip.segments.get(1).getLength();
                        int a = 0;
                        int last = 0;
                        while (true) {
                            last = offset - a * pos1;
                            if (last <= pos1) {
                                offset = last + pos0;
                                if (offset >= clip.loopLength) {
                                    offset = offset % clip.loopLength;
                                }
                                break;
                            }
                            a++;
                        }
                    }
                } else if (count == 3) {//三段不同的动画、头部Part 内部Inner 尾部Suffix
                    int pos0 = clip.segments.get(0).getLength();
                    IntRange range = clip.segments.get(2);
                    if (elapsed > pos0) {
                        int pos1 = duration - range.getLength();
                        if (elapsed <= pos1) {
                            int pos2 = clip.segments.get(1).getLength();
                            int offsetEla = elapsed - pos0;
                            int last = 0;
                            int a = 0;
                            // When offsetEla is within the middle length this loop is skipped and
                            // offset stays equal to elapsed.
                            while (offsetEla > pos2) {
                                last = offsetEla - a * pos2;
                                if (last <= pos2) {
                                    offset = last + pos0;
                                    break;
                                }
                                a++;
                            }
                        } else {
                            offset = range.getStart() + (elapsed - pos1);
                        }
                    }
                } else {
                    //循环
                    if (offset > clip.loopLength) {
                        // Plain loop over the whole clip. With loopLength 1000 and elapsed
                        // 2500, a=2 gives offset 500. Elapsed exactly 2000 gives 1000, not 0.
                        int a = 1;
                        int last = 0;
                        while (true) {
                            last = elapsed - clip.loopLength * a;
                            if (last <= clip.loopLength) {
                                offset = last;
                                break;
                            }
                            a++;
                        }
                    }
                }

                // findFontAt picks the frame for this offset from clip.frames. Its path goes to
                // the main-thread handler, which loads it and schedules the next step.
                FontInfo info = StyleUtils.findFontAt(offset, clip.frames);
                if (null != info) {
                    handler.sendMessage(handler.obtainMessage(MSG_TICK, info.path));
                }
            }
        }
    };
    /**
     * Milliseconds played since applyClip or restart set it to 0; grows by step on each animator
     * run.
     */
    private int elapsed = 0;
    /**
     * Total timeline length passed to applyClip; the three-segment case reserves the tail at its
     * end.
     */
    private int duration = 1000;
    /**
     * Delay between animation steps in milliseconds. applyClip takes it from the gap between the
     * first two frame times, or uses 100 when reading them throws.
     */
    private int step = 0;
    private final int MSG_TICK = 125;


    /**
     * Runs on the main looper, so frame loading and invalidate happen on the UI thread; the
     * message carries only the frame path. After loading, it schedules the next animator run step
     * milliseconds later.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    setBitmap((String) msg.obj, true);
                    handler.postDelayed(animator, step);
                    break;
            }
        }
    };

    /**
     * Order matters here. applyFont runs with redraw false because clip is still unset. applyClip
     * must assign clip before setText and setScale read it. setText runs with repositionOnText
     * false so the first rebuild does not clamp the center. The scale passed to applyClip is the
     * field, already set to zoomFactor.
     */
    public TextStickerView(Context context, float rotationInDegrees, String text,
                           int textColor, String fontPath, float scaleFactor, Point screenBounds,
                           Point argCenter, int nTextSize, int nStrokeColor,
                           ClipInfo clipInfo, String bmpPath) {
        super(context);
        metrics = CoreUtils.getMetrics();
        strokeColor = nStrokeColor;
        bounds = screenBounds;
        rotation = rotationInDegrees;
        scale = scaleFactor;
         {
            // A clip zoomFactor of 0 falls back to the caller's scaleFactor.
            if (clipInfo.zoomFactor == 0) {
                zoomFactor = scaleFactor;
            } else {
                zoomFactor = clipInfo.zoomFactor;
            }
        }
        this.scale = zoomFactor;
        Log.d("SinglePointRotates: ", " mdisf: " + scaleFactor + " disf: " + scale + " zoomFactor: " + zoomFactor);
        this.textColor = textColor;

        textPaint.setTextSize(nTextSize);
        textPaint.setAntiAlias(true);
        paint.setAntiAlias(true);


        // Both icons are decoded once here; their half sizes drive the layout margins and hit
        // testing.
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_del);
        controlIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_control);

        deleteHalfWidth = deleteIcon.getWidth() / 2;
        deleteHalfHeight = deleteIcon.getHeight() / 2;
        loadBaseBitmap(bmpPath);
        applyFont(fontPath, false);

        setCenter(argCenter);
        applyClip(false, clipInfo, 1000, false, scale);
        repositionOnText = false;
        setText(text);
        repositionOnText = true;
        // The final scale comes from scaleFactor through setScale's clamping, and it redraws only
        // if that differs from the zoomFactor used above.
        setScale(scaleFactor);
    }

    /**
     * Keeps the caller's Point instance itself, which later drags and clamping change in place; an
     * equal point leaves the current instance in use.
     */
    public void setCenter(Point point) {
        if (!point.equals(center.x, center.y)) {
            center = point;
        }
    }

    /**
     * Takes effect on the next rebuildText, which runs only for clips with ninePatch 1.
     */
    public void setCenterPending(boolean pending) {
        centerPending = pending;
    }

    /**
     * Only stores the angle. The image matrix picks it up on the next refreshMatrix or
     * updateTransform, while drawContent's text rotation reads it on the next draw.
     */
    public void setStickerRotation(float rotationInDegrees) {
        if (rotation != rotationInDegrees) {
            rotation = rotationInDegrees;
        }
    }

    /**
     * Installs a clip and resets the timeline. changed stops the animation and takes text and
     * stroke colors from the clip, isStart starts the animation or redraws at once, and total
     * becomes duration for the segment mapping.
     */
    public void applyClip(boolean changed, ClipInfo clip, int total, boolean isStart, float scale) {
        duration = total;
        this.clip = clip;
        if (!TextUtils.isEmpty(this.clip.fontCode)) {
            String path = FontManager.getInstance().getFontPath(this.clip.fontCode);
            if (null != path) {
                applyFont(path, false);
            }
        }
        // Only a changed clip stops the running animation and takes its colors; a strokeEnabled
        // other than 1 sets the stroke to 0.
        if (changed) {
            handler.removeCallbacks(animator);
            MediaSize newSize = this.clip.getMediaSize();
            if (null != newSize) {
                textColor = newSize.getTextColor();
            }
            if (this.clip.strokeEnabled == 1) {
                strokeColor = this.clip.strokeColor;
            } else {
                strokeColor = 0;
            }
        }
        this.scale = scale;

        elapsed = 0;
        // Special clips are frame animations. The matrix is refreshed for the current image, step
        // comes from the frame spacing, and with isStart the first frame is posted to start the
        // animator chain.
        if (this.clip.resourceType == StyleUtils.Type.special) {
            refreshMatrix(isStart);
            try {
                // Frames at 0 and 80 ms give a step of 80. If reading the first two frames throws,
                // the catch logs it and uses 100.
                step = this.clip.frames.valueAt(1).time - this.clip.frames.valueAt(0).time;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.log(e.getMessage() + "...->" + this.clip.name + "...." + this.clip.frames.size());
                step = 100;
            }
            if (isStart) {
                handler.sendMessage(handler.obtainMessage(MSG_TICK, this.clip.frames.valueAt(0).path));
            }
        } else {
            if (this.clip.frames.size() > 0) {
                // Nine-patch clips only reload the image here. The stretched, text-baked version
                // is built when rebuildText runs, as setText does for such clips.
                if (this.clip.ninePatch == 1) {
                    loadBaseBitmap(this.clip.frames.valueAt(0).path);//重新设置资源
                } else {
                    setBitmap(this.clip.frames.valueAt(0).path, isStart);
                }
            }
        }
    }

    /**
     * Rewinds to the start and posts the first frame, whose handling restarts the animator chain;
     * clip.frames must not be empty.
     */
    public void restart() {
        elapsed = 0;
        handler.sendMessage(handler.obtainMessage(MSG_TICK, clip.frames.valueAt(0).path));
    }

    /**
     * Replaces the image. It recycles the previous one, and renderedBitmap with it when the
     * previous one was still live, then decodes the path. When the path is empty or decoding gives
     * null, it falls back to a 400x60 transparent rounded rectangle. That fallback reads selected
     * at load time, so its stroke is blue only if the sticker was selected then.
     */
    private void loadBaseBitmap(String bmpPath) {
        if (null != baseBitmap && !baseBitmap.isRecycled()) {
            baseBitmap.recycle();
            baseBitmap = null;

            if (null != renderedBitmap && !renderedBitmap.isRecycled()) {
                renderedBitmap.recycle();
                renderedBitmap = null;
            }
        }
        if (!TextUtils.isEmpty(bmpPath)) {
            baseBitmap = BitmapFactory.decodeFile(bmpPath);
        }

        if (null == baseBitmap) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.TRANSPARENT);
            gradientDrawable.setCornerRadius(5);
            if (selected) {
                gradientDrawable.setStroke(5, Color.parseColor("#85B0E9"));
            } else {
                gradientDrawable.setStroke(5, Color.TRANSPARENT);
            }
            baseBitmap = BitmapUtils.drawableToBitmap(gradientDrawable, 400, 60);
        }
        // renderedBitmap is derived from whichever image was just chosen, keeping the two in step
        // for rebuildText.
        renderedBitmap = Bitmap.createBitmap(baseBitmap);
    }

    /**
     * drawContent is shared with saveImage, which renders the same picture off-screen.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    /**
     * Last text-box corner seen by drawContent; a mismatch triggers a new text-size fit. setText
     * and applyFont reset it to (0, 0) to force that refit.
     */
    private Point lastPoint = new Point();

    /**
     * Bitmaps made during one drawContent, keyed by creation time. They are recycled at the start
     * of the next draw rather than right after drawing.
     */
    private HashMap<Long, Bitmap> frameCache = new HashMap<>();
    private HashMap<Long, Bitmap> textCache = new HashMap<>();

    /**
     * Draws into any canvas. It also re-lays out the view through updateBounds, so a draw can move
     * the view.
     */
    private void drawContent(Canvas canvas) {
        // Frees the bitmaps made by the previous draw before making new ones.
        clearCache();


        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));// 抗锯齿
        paint.setARGB(255, 0x8A, 0x2B, 0xE2);
        paint.setStrokeWidth(1.0F);
        paint.setColor(Color.WHITE);
        // Simple templates show a white outline through the four rotated corners while selected.
        if (selected && clip.templateType == sampleType) {
            canvas.drawLine(pointTopLeft.x, pointTopLeft.y, pointTopRight.x, pointTopRight.y, paint);
            canvas.drawLine(pointTopRight.x, pointTopRight.y, pointBottomRight.x, pointBottomRight.y, paint);
            canvas.drawLine(pointBottomRight.x, pointBottomRight.y, pointBottomLeft.x, pointBottomLeft.y, paint);
            canvas.drawLine(pointBottomLeft.x, pointBottomLeft.y, pointTopLeft.x, pointTopLeft.y, paint);
        }

        if (null != baseBitmap && !baseBitmap.isRecycled()) {
            int w = baseBitmap.getWidth();
            int h = baseBitmap.getHeight();
            // maskBitmap holds a copy of baseBitmap drawn at its own size; it is drawn through
            // matrix and kept in frameCache until the next draw.
            Bitmap maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas saveCanvas = new Canvas();
            int color = Color.BLUE;
            saveCanvas.drawColor(color);
            saveCanvas.setBitmap(maskBitmap);
            saveCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            saveCanvas.drawBitmap(baseBitmap, 0, 0, null);

            MediaSize mediaSize = clip.getMediaSize();
            if (null != mediaSize) {

                float[] topLeft = mediaSize.getTopLeft();
                float[] bottomRight = mediaSize.getBottomRight();


                // MediaSize gives the text box as fractions of the image. A 400x60 image with
                // corners (0.1, 0.2) and (0.9, 0.8) gives the box from 40,12 to 360,48.
                int originLeft = (int) (w * topLeft[0]);
                int originTop = (int) (h * topLeft[1]);
                int originRight = (int) (w * bottomRight[0]);
                int originBottom = (int) (h * bottomRight[1]);


                Point pLeftTop = new Point(originLeft, originTop);
                Point pRightTop = new Point(originRight, originTop);
                Point pRightBottom = new Point(originRight, originBottom);
                Point pLeftBottom = new Point(originLeft, originBottom);
                // The crossing of the box's diagonals is its center; see intersect.
                pRightBottom = intersect(pLeftBottom, pRightTop, pLeftTop, pRightBottom);

                saveCanvas.translate(pRightBottom.x, pRightBottom.y);

                // Re-lays out the view around center at the current content size before drawing.
                updateBounds(contentWidth, contentHeight, center.x - contentWidth / 2, center.y - contentHeight / 2);
                canvas.drawBitmap(maskBitmap, matrix, paint);
                frameCache.put(System.currentTimeMillis(), maskBitmap);

                // Nine-patch clips already carry their text, baked in by rebuildText, so text is
                // drawn here only for other clips.
                if (!TextUtils.isEmpty(text) && clip.ninePatch != 1) {
                    //文字
                    int offset = 5;
                    // The box is scaled to screen size and grown by 5 px on each side. With the
                    // box above and scale 1.5 this gives left 55, right 545, top 13 and bottom 77,
                    // so textBitmap is 490x64.
                    int left = (int) (originLeft * scale) - offset;
                    int right = (int) (originRight * scale) + offset;//originRight贴纸的右侧坐标，记得 放大
                    int top = (int) (originTop * scale) - offset;
                    int bottom = (int) (originBottom * scale) + offset;

                    int space = 0;
                    // With space 0 the corners run from (0, 0) to the bitmap's size, so w1 and h1
                    // equal its width and height and pText is its center.
                    Point pTopLeft = new Point(space, space);
                    Point pTopRight = new Point(right - left - space, space);
                    Point pBottomRight = new Point(pTopRight.x, bottom - top - space);
                    Point pBottomLeft = new Point(pTopLeft.x, pBottomRight.y);


                    Bitmap textBitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
                    Canvas textCanvas = new Canvas();
                    textCanvas.setBitmap(textBitmap);

                    Point pText = intersect(pBottomLeft, pTopRight, pTopLeft, pBottomRight);
                    final int w1 = pTopRight.x - pTopLeft.x;//固定区域宽度
                    final int h1 = pBottomRight.y - pTopRight.y;//固定区域高度
                    int textTop = offset + pTopLeft.y;

                    if (clip.templateType != sampleType) {//图文模板

                        // pBottomLeft.x is always 0, so this refits only when the box height
                        // changes or after lastPoint was reset.
                        if (!lastPoint.equals(pBottomLeft.x, pBottomLeft.y)) {
                            lastPoint.set(pBottomLeft.x, pBottomLeft.y);
                            fitTextSize(w1, h1);
                        }
                        // Stroke pass first. Special clips use the clip's stroke color and width
                        // when strokeWidth is above 0; other clips use strokeColor at width 2 when
                        // it is not 0. Each is drawn as a centered StaticLayout of width w1 under
                        // the fill pass.
                        boolean isStroke = false;
                        if (this.clip.resourceType == StyleUtils.Type.special) {
                            if (this.clip.strokeWidth > 0) {
                                textPaint.setColor(this.clip.strokeColor);
                                textPaint.setStrokeWidth(this.clip.strokeWidth);
                                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                textPaint.setFakeBoldText(true);
                                isStroke = true;
                                StaticLayout layout = new StaticLayout(text, textPaint, w1, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                                // This translate centers the layout vertically and stays on the
                                // canvas for the fill pass that follows.
                                textCanvas.translate(0, (h1 - layout.getHeight()) / 2);
                                layout.draw(textCanvas);
                            }
                        } else {
                            if (strokeColor != 0) {
                                textPaint.setColor(strokeColor);
                                textPaint.setStrokeWidth(2.0f);
                                textPaint.setFakeBoldText(true);
                                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                isStroke = true;

                                StaticLayout layout = new StaticLayout(text, textPaint, w1, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                                textCanvas.translate(0, (h1 - layout.getHeight()) / 2);
                                layout.draw(textCanvas);
                            }
                        }
                        // Fill pass in textColor, with the stroke settings cleared from the paint
                        // first.
                        textPaint.setColor(textColor);
                        textPaint.setStrokeWidth(0.0f);
                        textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setFakeBoldText(false);

                        StaticLayout layout = new StaticLayout(text, textPaint, w1, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                        // vertically center the layout unless the stroke pass already did
                        if (!isStroke) {
                            textCanvas.translate(0, (h1 - layout.getHeight()) / 2);
                        }

                        layout.draw(textCanvas);

                    } else {
                        if (!lastPoint.equals(pBottomLeft.x, pBottomLeft.y)) {
                            lastPoint.set(pBottomLeft.x, pBottomLeft.y);
                            textSize = measureFitSize(text, textPaint, w1, h1);
                        }


                        textPaint.setTextSize(textSize);
                        Paint.FontMetrics fm = textPaint.getFontMetrics();
                        float ascent = Math.abs(fm.ascent);
                        float descent = Math.abs(fm.descent);
                        float both = ascent + descent;
                        // The steps below reduce to baseline = textTop + h1/2 + (ascent -
                        // descent)/2, which centers the glyph box vertically. With h1 64, ascent
                        // 30 and descent 8: padding 45, y 34, texty 5 + 45 - 2 = 48, the same as 5
                        // + 32 + 11.
                        int padding = (int) (h1 * (0.5f + descent / both));
                        int y = (int) (padding + descent - both / 2);
                        //居中
                        int textLeft = (int) (pText.x - textPaint.measureText(text) / 2);
                        int texty = textTop + padding - (y - h1 / 2);

                        // A stroke pass runs first when strokeColor is set and differs from
                        // textColor. When strokeColor is 0, the clip's own stroke width and color
                        // are used under the same rule.
                        if (strokeColor != 0) {
                            if (strokeColor != textColor) {
                                textPaint.setColor(strokeColor);
                                textPaint.setStrokeWidth(2.0f);
                                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                textPaint.setFakeBoldText(true);
                                textCanvas.drawText(text, textLeft, texty, textPaint);

                            }
                        } else {
                            if (null != clip && clip.strokeWidth > 0) {
                                if (clip.strokeColor != textColor) {
                                    textPaint.setColor(clip.strokeColor);
                                    textPaint.setStrokeWidth(clip.strokeWidth);
                                    textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                    textPaint.setFakeBoldText(true);
                                    textCanvas.drawText(text, textLeft, texty, textPaint);
                                }
                            }
                        }
                        textPaint.setColor(textColor);
                        textPaint.setStrokeWidth(0.0f);
                        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        textPaint.setFakeBoldText(false);
                        textCanvas.drawText(text, textLeft, texty, textPaint);
                    }
                    textCanvas.save();
                    textMatrix = new Matrix();
                    textMatrix.setScale(1, 1);
                    // The text bitmap gets the same offsets and icon margins as the image, plus
                    // the scaled box's left and top, and is then rotated about the view's center.
                    textMatrix.postTranslate(offsetX + deleteHalfWidth + left, offsetY + deleteHalfHeight + top);

                    textMatrix.postRotate(rotation % 360, getWidth() / 2, getHeight() / 2);
                    canvas.drawBitmap(textBitmap, textMatrix, paint);
                    textCache.put(System.currentTimeMillis(), textBitmap);
                }
            }
            // Both icons are centered on their corners using the delete icon's half size.
            if (selected) {
                if (null != controlIcon && !controlIcon.isRecycled()) {
                    canvas.drawBitmap(controlIcon, controlCenter.x - deleteHalfWidth, controlCenter.y - deleteHalfHeight, paint);
                }
                if (null != deleteIcon && !deleteIcon.isRecycled()) {
                    canvas.drawBitmap(deleteIcon, deleteCenter.x - deleteHalfWidth, deleteCenter.y - deleteHalfHeight, paint);
                }
            }
        } else {
            Log.d("mOriginalBitmap...", "no has mOriginalBitmap.... ");
        }

    }


    /**
     * Searches down in steps of 2 from textSize + 100 for the first size whose StaticLayout,
     * wrapped at width w1, fits in h1, and stores it in textSize. From 28 it tries 128, 126 and so
     * on. If none fits, k leaves the loop at 3 or less and that value is stored, while textPaint
     * keeps the last size tried.
     */
    private void fitTextSize(final int w1, final int h1) {
        //获取文字宽高刚刚好不超过白框
        int textSize2 = (int) (textSize + 100);
        final int padding = 3;
        int k = textSize2;
        for (; k > padding; k -= 2) {
            textPaint.setTextSize(k);
            StaticLayout layout = new StaticLayout(text, textPaint, w1, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            int fHeight2 = layout.getHeight();
            if (fHeight2 <= h1) {
                break;
            }
        }
        textSize = k;
    }

    /**
     * Recycles each bitmap held by frameCache and textCache and empties both maps.
     */
    private void clearCache() {
        if (frameCache.size() > 0) {
            for (Map.Entry<Long, Bitmap> item : frameCache.entrySet()) {
                Bitmap bitmap = item.getValue();
                if (null != bitmap) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                }
                frameCache.remove(item.getKey());
            }
            frameCache.clear();
        }
        if (textCache.size() > 0) {
            for (Map.Entry<Long, Bitmap> item : textCache.entrySet()) {
                Bitmap bitmap = item.getValue();
                if (null != bitmap) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                }
                textCache.remove(item.getKey());
            }
            textCache.clear();
        }
    }

    //Measure proper text size
    //返回刚刚要大的字体值，使文字还能放在指定范围内(w,h);
    private int measureFitSize(String aTitle, Paint aPaint, int w, int h) {
        // Steps down from 150 by 3 until the one-line width plus 10 and the ascent-plus-descent
        // height are both under w and h, setting each size on textPaint as it goes. If nothing
        // fits, k leaves the loop at 3. With w 490 and h 64 it returns the first multiple of 3
        // from 150 down that meets both limits.
        int startIndex = 150;
        int step = 3;

        textPaint.setAntiAlias(true);
        int k = startIndex;
        for (; k > step; k -= step) {
            textPaint.setTextSize(k);
            float sch = textPaint.measureText(aTitle) + 10;
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int baHeight = (int) (Math.abs(fm.ascent) + Math.abs(fm.descent));

            if (sch < w && baHeight < h || k <= step) {
                break;
            }
        }

        return k;
    }


    //保存图片
    public void saveImage(String outputPath) {
        // Renders the sticker at the view's current size into a new bitmap through drawContent,
        // saves it via BitmapUtils to outputPath and recycles it. That drawContent call also
        // re-lays out the view and recycles the previous draw's cached bitmaps.
        int newWidth = getWidth();
        int newHeight = getHeight();

        Bitmap saveBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas saveCanvas = new Canvas(saveBitmap);

        drawContent(saveCanvas);

        BitmapUtils.saveBitmap(saveBitmap, outputPath, true);
        saveBitmap.recycle();
        saveBitmap = null;


    }

    public String getText() {
        return text;
    }

    /**
     * Reads the paint's current size, which drawContent and the fitting methods change. Returns 28
     * if the paint is null or the read throws.
     */
    public float getTextSize() {
        if (null != textPaint) {
            try {
                return textPaint.getTextSize();
            } catch (Exception e) {
                e.printStackTrace();
                return 28f;
            }
        }
        return 28f;
    }

    /**
     * Cancels a pending animator run before switching. The fallback rectangle's stroke is not
     * redrawn here; it reflects selected only at the next loadBaseBitmap.
     */
    public void setSelectedState(boolean value) {
        handler.removeCallbacks(animator);
        selected = value;

        invalidate();
    }

    /**
     * While selected: ACTION_DOWN chooses delete, control or drag by hitTest, ACTION_MOVE applies
     * a drag or a rotate-and-scale, ACTION_UP ends it, and true is returned. While unselected,
     * only ACTION_DOWN reports a selection, and false is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (selected) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // lastTouch goes into the parent's space to match center. hitTest takes the
                    // raw view coordinates because the icon centers are in view space.
                    lastTouch.set(e.getX() + left, e.getY() + top);
                    int hit = hitTest((int) e.getX(), (int) e.getY());
                    // A touch away from both icons reports a selection. The listener may change
                    // selected, hence the recheck below.
                    if (hit == 0 && null != selectListener) {
                        selectListener.onSelect(this);
                    }
                    if (selected) {//重新获取选中状态，此时可能该贴纸已变为删除状态
                        if (hit == 1) {
                            if (null != deleteListener) {
                                deleteListener.onDelete(this);
                            }
                        } else if (hit == 2) {
                            touchState = 4;
                        } else {
                            touchState = 1;
                        }
                    } else {
                        // Returning false on ACTION_DOWN means Android delivers no more of this
                        // gesture here.
                        return false;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    touchState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    MediaSize mediaSize = clip.getMediaSize();

                    if (touchState == 4) {
                        if (null != mediaSize) {
                            if (clip.templateType == sampleType) {//简单模板

                            } else {//图文模板不能缩放,点到了缩放按钮
                                scale = maxScale;
                            }
                        }

                        // Scale is the touch's distance from center divided by the image's half
                        // diagonal. For a 400x300 image the half diagonal is 250, so a touch 500
                        // px from center gives scale 2.0.
                        currentTouch.set(e.getX() + left, e.getY() + top);
                        float distFromCenter = (float) Math.sqrt((baseBitmap.getWidth() * baseBitmap.getWidth() + baseBitmap.getHeight() * baseBitmap.getHeight()) / 4.0f);//获取半对角线长度
                        scale = (float) Math.sqrt(((currentTouch.x - center.x) * (currentTouch.x - center.x) + (currentTouch.y - center.y) * (currentTouch.y - center.y))) / distFromCenter;
                        double lastTouchFromCenter = distance(lastTouch.x, lastTouch.y, center.x, center.y);
                        double currentTouchLastTouch = distance(lastTouch.x, lastTouch.y, currentTouch.x, currentTouch.y);
                        double currTouFromCenter = distance(currentTouch.x, currentTouch.y, center.x, center.y);
                        // 余弦定理求旋转角
                        double cosB = (lastTouchFromCenter * lastTouchFromCenter + currTouFromCenter * currTouFromCenter -
                                currentTouchLastTouch * currentTouchLastTouch)
                                / (2 * lastTouchFromCenter * currTouFromCenter);
                        // Rounding can push cosB just above 1, where acos would give NaN, so it is
                        // held at 1.
                        if (cosB > 1) {
                            Log.d("--旋转角度的余弦值-->", " factor:" + scale + " cosB:" + cosB);
                            cosB = 1;
                        }
                        // acos yields only the size of the turn, 0 to 180 degrees. The branches
                        // below pick its sign from where the old and new touch points lie around
                        // center.
                        float factor = (float) (Math.acos(cosB) / Math.PI * 180);
                        float last_x = lastTouch.x - center.x;
                        float curr_x = currentTouch.x - center.x;
                        float last_y = lastTouch.y - center.y;
                        float curr_y = currentTouch.y - center.y;


                        // 判断旋转方向
                        if (last_x == 0) {
                            if (curr_x > 0 && (last_y >= 0 && curr_y >= 0)) {
                                factor = -factor;
                            } else if (curr_x < 0 && (last_y < 0 && curr_y < 0)) {
                                factor = -factor;
                            }
                        } else if (curr_x == 0) {
                            if (last_x < 0 && (last_y >= 0 && curr_y >= 0)) {
                                factor = -factor;
                            } else if (last_x > 0 && (last_y < 0 && curr_y < 0)) {
                                factor = -factor;
                            }
                        } else if (last_x != 0 && curr_x != 0 && (last_y / last_x) < (curr_y / curr_x)) {
                            if (last_x < 0 && curr_x > 0 && (last_y >= 0 && curr_y >= 0)) {
                                factor = -factor;
                            } else if ((curr_x) < 0 && (last_x) > 0 && ((last_y) < 0 && (curr_y) < 0)) {
                                factor = -factor;
                            }
                        } else {
                            if ((curr_x) < 0 && (last_x) > 0 && ((last_y) >= 0 && (curr_y) >= 0)) {
                                ;
                            } else if ((curr_x) > 0 && (last_x) < 0 && ((last_y) < 0 && (curr_y) < 0)) {
                                ;
                            } else {
                                factor = -factor;
                            }
                        }
                        // Advancing lastTouch makes the next move measure only the angle turned
                        // since this event.
                        lastTouch.x = currentTouch.x;
                        lastTouch.y = currentTouch.y;
                        // The lower bound always applies; the upper bound applies only to
                        // image-text templates with a MediaSize.
                        if (scale <= minScale) {
                            scale = minScale;
                        } else {
                            if (scale >= maxScale) {
                                if (null != mediaSize) {
                                    if (clip.templateType == sampleType) {//简单模板

                                    } else {//图文模板不可以
                                        scale = maxScale;
                                    }
                                }
                            }
                        }
                        // rotation + factor becomes the new rotation inside updateTransform.
                        updateTransform(baseBitmap, center, rotation + factor, scale);
                    } else if (touchState == 1) {
                        currentTouch.set(e.getX() + left, e.getY() + top);
                        // Drag: center moves by the touch delta, and moveCenter re-lays out the
                        // view around it.
                        center.x += currentTouch.x - lastTouch.x;
                        center.y += currentTouch.y - lastTouch.y;
                        lastTouch.x = currentTouch.x;
                        lastTouch.y = currentTouch.y;
                        moveCenter(center);
                    }
                    break;
            }
            return true;
        } else {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                if (null != selectListener) {
                    selectListener.onSelect(this);
                }
            }
        }

        return false;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Lays out the view around a content box whose top-left is (left, top). The box grows by the
     * icon half-size on each side and is clamped so at least that margin stays on screen; center
     * is then recomputed from the clamped box. Example: content 300x100, icon half 20, screen
     * width 1080, center x 1300. left 1130 exceeds 1060, so left becomes 1060 and center x 1230.
     */
    private void updateBounds(int w, int h, int left, int top) {
        int width = w + deleteHalfWidth * 2;
        int height = h + deleteHalfHeight * 2;

        int newLeft = left - deleteHalfWidth;
        int newTop = top - deleteHalfHeight;
        //需缓冲的尺寸
        paddedWidth = width;
        paddedHeight = height;

        this.left = newLeft;
        this.top = newTop;
        int marginX = deleteHalfWidth;
        int marginY = deleteHalfHeight;

        final int right = this.left + paddedWidth;
        final int bottom = this.top + paddedHeight;
        if (null != bounds) {
            if (right < marginX) {
                this.left = marginX - paddedWidth;
            }
            if (bottom < marginY) {
                this.top = marginY - paddedHeight;
            }
            if (this.left > (bounds.x - marginX)) {
                this.left = (int) bounds.x - marginX;
            }
            if (this.top > (bounds.y - marginY)) {
                this.top = (int) bounds.y - marginY;
            }
        }
        // Without clamping this yields the same center, since the box was built from center minus
        // half the content.
        center.x = this.left + paddedWidth / 2;
        center.y = this.top + paddedHeight / 2;
        layout(this.left, this.top, this.left + paddedWidth, this.top + paddedHeight);
    }

    /**
     * Adopts point as the center and re-lays out around it.
     */
    private void moveCenter(final Point point) {
        this.center = point;
        updateBounds(contentWidth, contentHeight, this.center.x - contentWidth / 2, this.center.y - contentHeight / 2);
    }

    //参数:原图片、原图中心位置坐标、原图旋转角度、原图缩放率
    private void updateTransform(Bitmap aBase, Point aCenter, float aRotation, float aDis) {
        // Rebuilds the drawing matrix for the given image, center, angle and scale. rotateCorners
        // must run first, since both the matrix shift and the content size used by updateBounds
        // come from it. If reading the image size throws, 100x100 is used.
        baseBitmap = aBase;
        center = aCenter;
        rotation = aRotation;
        int w;
        int h;
        try {
            w = (int) (baseBitmap.getWidth() * aDis);
            h = (int) (baseBitmap.getHeight() * aDis);
        } catch (Exception e) {
            w = 100;
            h = 100;
        }
        rotateCorners(0, 0, w, h, aRotation);
        matrix = new Matrix();
        // Scale, then rotate about the scaled image's center (the same center rotateCorners uses),
        // then shift into the bounding box and past the icon margin.
        matrix.setScale(aDis, aDis); //缩放
        matrix.postRotate(aRotation % 360, w / 2, h / 2);//角度
        matrix.postTranslate(offsetX + deleteHalfWidth, offsetY + deleteHalfHeight); //移动
        updateBounds(contentWidth, contentHeight, this.center.x - contentWidth / 2, this.center.y - contentHeight / 2);

    }

    //参数: 两个坐标点, 旋转角度
    private void rotateCorners(int x1, int y1, int x2, int y2, float rotation) {
        // Rotates the box's four corners about its center and takes the axis-aligned box around
        // them as contentWidth and contentHeight. offsetX and offsetY are the shift that puts the
        // rotated center in the middle of that box. Rotating 200x100 by 90 gives corners spanning
        // x 50..150 and y -50..150, so content 100x200, offsetX -50 and offsetY 50.
        Point tl1 = new Point(x1, y1);
        Point tr1 = new Point(x2, y1);
        Point br1 = new Point(x2, y2);
        Point bl1 = new Point(x1, y2);

        // 顺时针旋转矩形四个点
        rectCenter = new Point((x1 + x2) / 2, (y1 + y2) / 2);
        pointTopLeft = this.rotatePoint(rectCenter, tl1, rotation);
        pointTopRight = this.rotatePoint(rectCenter, tr1, rotation);
        pointBottomRight = this.rotatePoint(rectCenter, br1, rotation);
        pointBottomLeft = this.rotatePoint(rectCenter, bl1, rotation);

        // 旋转后四点的外接矩形尺寸
        int minLeft = 0;
        int minTop = 0;
        // maxLeft ends as the largest corner x and minRight as the smallest, so minLeft becomes
        // the box width; the y block below gives the height the same way.
        int maxLeft = pointTopLeft.x;
        int minRight = pointTopLeft.x;
        if (pointTopRight.x > maxLeft) {
            maxLeft = pointTopRight.x;
        }
        if (pointBottomRight.x > maxLeft) {
            maxLeft = pointBottomRight.x;
        }
        if (pointBottomLeft.x > maxLeft) {
            maxLeft = pointBottomLeft.x;
        }
        if (pointTopRight.x < minRight) {
            minRight = pointTopRight.x;
        }
        if (pointBottomRight.x < minRight) {
            minRight = pointBottomRight.x;
        }
        if (pointBottomLeft.x < minRight) {
            minRight = pointBottomLeft.x;
        }
        minLeft = maxLeft - minRight;

        int maxTop = pointTopLeft.y;
        int minBottom = pointTopLeft.y;
        if (pointTopRight.y > maxTop) {
            maxTop = pointTopRight.y;
        }
        if (pointBottomRight.y > maxTop) {
            maxTop = pointBottomRight.y;
        }
        if (pointBottomLeft.y > maxTop) {
            maxTop = pointBottomLeft.y;
        }
        if (pointTopRight.y < minBottom) {
            minBottom = pointTopRight.y;
        }
        if (pointBottomRight.y < minBottom) {
            minBottom = pointBottomRight.y;
        }
        if (pointBottomLeft.y < minBottom) {
            minBottom = pointBottomLeft.y;
        }
        minTop = maxTop - minBottom;
        //offsetX内容基于屏幕的偏移位置
        Point _center = intersect(pointBottomLeft, pointTopRight, pointTopLeft, pointBottomRight);
        offsetX = (int) (minLeft / 2 - _center.x);
        offsetY = (int) (minTop / 2 - _center.y);

        // Corners move into view space: the box shift plus the icon margin.
        pointTopLeft.x += offsetX + deleteHalfWidth;
        pointTopRight.x += offsetX + deleteHalfWidth;
        pointBottomRight.x += offsetX + deleteHalfWidth;
        pointBottomLeft.x += offsetX + deleteHalfWidth;
        pointTopLeft.y += offsetY + deleteHalfHeight;
        pointTopRight.y += offsetY + deleteHalfHeight;
        pointBottomRight.y += offsetY + deleteHalfHeight;
        pointBottomLeft.y += offsetY + deleteHalfHeight;

        contentWidth = minLeft;
        contentHeight = minTop;

        // The delete icon sits on the rotated top-left corner and the control icon on the rotated
        // bottom-right; hitTest reads these.
        deleteCenter = pointTopLeft;
        controlCenter = pointBottomRight;
    }


    /**
     * Crossing of line AB with line CD, found as a fraction along CD. For the diagonals of a
     * 200x100 box, with A (0,100), B (200,0), C (0,0) and D (200,100), the numerator is -20000 and
     * the denominator -40000. That puts the point halfway along CD, at (100, 50).
     */
    private Point intersect(Point A, Point B, Point C, Point D) {
        Point resultPoint = new Point(0, 0); //交点
        double numerator1; //分子
        double denominator; //分母

        numerator1 = ((B.y - A.y) * (A.x - C.x) - (B.x - A.x) * (A.y - C.y)); //分子
        denominator = ((B.y - A.y) * (D.x - C.x) - (B.x - A.x) * (D.y - C.y)); //分母

        resultPoint.x = (int) (C.x + (D.x - C.x) * numerator1 / denominator); //交点x坐标
        resultPoint.y = (int) (C.y + (D.y - C.y) * numerator1 / denominator); //交点y坐标

        return resultPoint;
    }

    /**
     * Compares squared distances from the view-space point to each icon center with the squared
     * delete half-width. Delete is checked first, so it wins where the two circles overlap.
     */
    private int hitTest(int argX, int argY) {//0：提示 1:删除或者设置 2:控制

        Point p = new Point(argX, argY);
        int k1 = (p.x - deleteCenter.x) * (p.x - deleteCenter.x) + (p.y - deleteCenter.y) * (p.y - deleteCenter.y);
        int k2 = (p.x - controlCenter.x) * (p.x - controlCenter.x) + (p.y - controlCenter.y) * (p.y - controlCenter.y);
        Log.d("--点击位置-->", "kk1:" + k1 + "  kk2:" + k2 + "  x,y" + p.x + "|" + p.y);
        if (k1 < (deleteHalfWidth * deleteHalfWidth)) {//命中删除按钮
            return 1;
        } else if (k2 < (deleteHalfWidth * deleteHalfWidth)) {//命中控制按钮
            return 2;
        } else {
            return 0;
        }
    }


    /**
     * Rotates source about pCenter by rotate degrees; positive values turn toward +y, which is
     * clockwise on screen. It finds the polar angle quadrant by quadrant with asin, adds the
     * rotation and converts back, rounding to whole pixels. source is shifted in place. When
     * source coincides with pCenter, the pCenter instance itself is returned.
     */
    private Point rotatePoint(Point pCenter, Point source, float rotate) {

        Point resultPoint = new Point();
        double hypot;  //斜边
        double radianA;  // source与 pCenter 之间的弧度
        double targetRadianA; //目标弧度
        double radian; //度数
        double targetRadian; //目标度数
        source.x -= pCenter.x;
        source.y -= pCenter.y;

        hypot = Math.sqrt(source.x * source.x + source.y * source.y);
        if (source.x == 0 && source.y == 0) {
            return pCenter;
        }
        if (source.x >= 0 && source.y >= 0) {
            //第一象限，也可能是y轴正方向
            radianA = Math.asin(source.y / hypot);
        } else if (source.x <= 0 && source.y >= 0) {
            //第二象限，也可能x轴
            radianA = Math.asin(Math.abs(source.x) / hypot);
            // asin of |x| measures from the +y axis, so a quarter turn is added to get the angle
            // from +x.
            radianA = radianA + Math.PI / 2;
        } else if (source.x <= 0 && source.y <= 0) {
            //第三象限，也可能y轴负方向
            radianA = Math.asin(Math.abs(source.y) / hypot);
            radianA = radianA + Math.PI;
        } else if (source.x >= 0 && source.y <= 0) {
            //第四象限
            radianA = Math.asin(source.x / hypot);
            radianA = radianA + 1.5 * Math.PI;
        } else {
            radianA = 0;
        }
        radian = toDegrees(radianA); //弧度制转度数
        targetRadian = rotate + radian; //目标度数
        targetRadianA = toRadians(targetRadian); //目标弧度

        resultPoint.x = (int) Math.round(hypot * Math.cos(targetRadianA));
        resultPoint.y = (int) Math.round(hypot * Math.sin(targetRadianA));
        resultPoint.x += pCenter.x;
        resultPoint.y += pCenter.y;

        return resultPoint;
    }

    private double toDegrees(double radian) {
        return radian * 180.0 / Math.PI;
    }

    private double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    private double distance(float x1, float y1, float x2, float y2) {
        float sqrt = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        return Math.sqrt(sqrt);
    }

    /**
     * The style info of the word this sticker shows, kept with the sticker.
     */
    public void setStyleInfo(String styleInfo) {
        this.styleInfo = styleInfo;
    }

    /**
     * Swaps the clip without applyClip's animation reset. The MediaSize text color goes to
     * textPaint only, not to textColor, and its text is used when the current text is empty; then
     * the matrix is rebuilt and redrawn.
     */
    public void setClip(ClipInfo clip) {
        this.clip = clip;
        MediaSize newSize = this.clip.getMediaSize();
        if (null != newSize) {
            textPaint.setColor(newSize.getTextColor());
            if (TextUtils.isEmpty(text)) {
                text = newSize.getText();
            }
        }
        refreshMatrix(true);

    }

    /**
     * Loads a new image and rebuilds the matrix for it; the animation handler calls this with each
     * frame path.
     */
    public void setBitmap(String bmpPath, boolean redraw) {
        loadBaseBitmap(bmpPath);
        refreshMatrix(redraw);


    }

    /**
     * Reapplies the current center, rotation and scale to the current image.
     */
    private void refreshMatrix(boolean redraw) {
        updateTransform(baseBitmap, center, rotation, scale);
        if (redraw) {
            invalidate();
        }
    }

    /**
     * Clamps to minScale, and to maxScale only for image-text templates with a MediaSize. Nothing
     * happens unless the value changed.
     */
    public void setScale(float value) {
        if (value <= minScale) {
            value = minScale;
        } else if (value >= maxScale) {
            MediaSize newSize = this.clip.getMediaSize();
            if (null != newSize) {
                if (clip.templateType == sampleType) {//简单模板

                } else {//图文模板不可以
                    value = maxScale;
                }
            }
        }
        if (scale != value) {
            scale = value;
            refreshMatrix(true);
        }
    }

    private void refreshText() {
        rebuildText(false);
    }

    /**
     * Bakes the text into a nine-patch image. It fits a line height to the text area, wraps the
     * text to a width derived from the screen, and measures how far the text overflows the area.
     * It stretches the middle slices of renderedBitmap by that much, draws the lines and makes the
     * result baseBitmap. Then it sizes the content, applies a pending center, and with redraw
     * clamps the center to the screen before updateTransform.
     */
    private void rebuildText(boolean redraw) {
        // aleft and abottom are the top and bottom text paddings. Any verticalSpace above 40 is
        // split between them: paddings 10 and 10 with verticalSpace 61 give 20 and 21.
        int aleft = clip.paddingTop;
        int abottom = clip.paddingBottom;
        int overageY = 40;//挤压变形的距离
        if (clip.verticalSpace > overageY) {
            aleft = clip.paddingTop + (clip.verticalSpace - overageY) / 2;
            abottom = clip.paddingBottom + (clip.verticalSpace - overageY - (clip.verticalSpace - overageY) / 2);
        }

        // Widest line allowed, in image pixels: screen width minus the side paddings and half of
        // each icon, divided by scale so it fits after scaling. Width 1080, paddings 20 and 20,
        // 40-pixel icons and scale 2 give 500.
        int mFontMaxWidthMake = (int) (bounds.x - clip.paddingLeft - clip.paddingRight - deleteIcon.getWidth() / 2 - controlIcon.getWidth() / 2);

        Log.d("setSameParamWithText: ", " mZoomFactor: " + zoomFactor + " Disf: " + scale);


        // zoomFactor follows the scale the text is laid out at.
        zoomFactor = scale;
        mFontMaxWidthMake = (int) (mFontMaxWidthMake / scale);

        int nVideoTextWidth = mFontMaxWidthMake;

        int w = renderedBitmap.getWidth();
        int h = renderedBitmap.getHeight();
        // rw and rh are the text area inside the unstretched image. When rh is below 33, 33 is
        // used as the line-height limit instead.
        int rw = renderedBitmap.getWidth() - clip.paddingLeft - clip.paddingRight;
        int rh = renderedBitmap.getHeight() - aleft - abottom;

        // 最小字高
        int minHeight = 0;
        if (rh < 33) {
            minHeight = 33;
        }

        TextPaint paint = new TextPaint();
        paint.setTypeface(textPaint.getTypeface());
        paint.setColor(textColor);
        paint.setStrokeWidth(0.0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setFakeBoldText(false);

        // With a distinct stroke color the paint starts in stroke mode, and the height fit and
        // line measuring below use it in that state.
        if (strokeColor != 0 && strokeColor != textColor) {
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(clip.strokeWidth);
            paint.setFakeBoldText(true);
        }

        Rect rect = new Rect();
        // rect receives the sample's bounds at the fitted size; its height is the line spacing
        // used below.
        fitTextHeight(paint, minHeight == 0 ? rh : minHeight, rect);

        int mypos = 0;
        int line = 1;
        int start = 0;
        // Lines are stored under the keys "1", "2" and so on, and line ends as their count. Empty
        // text stores nothing and leaves line at 1.
        HashMap<String, String> lineText = new HashMap<>();

        // 按最大宽度拆分成多行
        for (int i = 1; i <= text.length(); i++) {
            Rect tmpFontSize = new Rect();
            paint.getTextBounds(text, mypos, i, tmpFontSize);
            // When adding character i-1 overflows a line that already holds a character, the line
            // ends before it. i is then stepped back so that character starts the next line.
            if (tmpFontSize.width() > nVideoTextWidth && i - 1 > mypos) {
                mypos = i - 1;
                lineText.put("" + line, text.substring(start, mypos));
                line++;
                start = mypos;
                i--;
            }

            if (i == text.length()) {//整个字符串处理完成
                lineText.put("" + line, text.substring(start));
            }

        }

        int calculateMaxWidth = 0;

        Rect _rect = new Rect();
        for (int i = 0; i < lineText.size(); i++) {
            String value = lineText.get(Integer.toString(i + 1));
            if (value == null) {
                value = "";
            }
            paint.getTextBounds(value, 0, value.length(), _rect);
            if (_rect.width() > calculateMaxWidth) {
                calculateMaxWidth = _rect.width();
            }
        }

        // Overflow past the text area that the middle slices must grow by. Multi-line height is
        // line height times line count: 38-pixel lines, 3 lines and rh 40 give xubtop 74.
        int xubleft = 0;
        int xubtop = 0;
        // Single-line clips measure the whole text as one line, regardless of the wrapping above.
        if (clip.singleLine == 1) {
            Rect tmpFontSize = new Rect();
            paint.getTextBounds(text, 0, text.length(), tmpFontSize);

            calculateMaxWidth = tmpFontSize.width();
            if (calculateMaxWidth > rw) {
                xubleft = calculateMaxWidth - rw;
            }

            if (tmpFontSize.height() > rh) {
                xubtop = tmpFontSize.height() - rh;
            }
        } else {
            if (calculateMaxWidth > rw) {
                xubleft = calculateMaxWidth - rw;
            }
            if (rect.height() * line > rh) {
                xubtop = rect.height() * line - rh;
            }
        }

        Bitmap baseBitmap3 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas textCanvas2 = new Canvas();
        int color = Color.BLUE;
        textCanvas2.drawColor(color);
        textCanvas2.setBitmap(baseBitmap3);
        textCanvas2.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));    //线性抗锯齿
        textCanvas2.drawBitmap(renderedBitmap, 0, 0, null);

        // 九宫格切分，拉伸中间部分以容纳文字
        Bitmap topLeft = Bitmap.createBitmap(baseBitmap3, 0, 0, (int) clip.sliceLeft, (int) clip.sliceTop);
        Bitmap topCenter = Bitmap.createBitmap(baseBitmap3, (int) clip.sliceLeft, 0, (int) (baseBitmap3.getWidth() - (int) clip.sliceLeft - (int) clip.sliceRight), (int) clip.sliceTop);
        Bitmap topRight = Bitmap.createBitmap(baseBitmap3, (int) (baseBitmap3.getWidth() - (int) clip.sliceRight), 0, (int) clip.sliceRight, (int) clip.sliceTop);

        Bitmap leftCenter = Bitmap.createBitmap(baseBitmap3, 0, (int) clip.sliceTop, (int) clip.sliceLeft, (int) (baseBitmap3.getHeight() - (int) clip.sliceTop - (int) clip.sliceBottom));
        Bitmap centerCenter = Bitmap.createBitmap(baseBitmap3, (int) clip.sliceLeft, (int) clip.sliceTop, (int) (baseBitmap3.getWidth() - (int) clip.sliceLeft - (int) clip.sliceRight), (int) (baseBitmap3.getHeight() - (int) clip.sliceTop - (int) clip.sliceBottom));
        Bitmap rightCenter = Bitmap.createBitmap(baseBitmap3, (int) (baseBitmap3.getWidth() - (int) clip.sliceRight), (int) clip.sliceTop, (int) clip.sliceRight, (int) (baseBitmap3.getHeight() - (int) clip.sliceTop - (int) clip.sliceBottom));

        Bitmap bottomLeft = Bitmap.createBitmap(baseBitmap3, 0, (int) (baseBitmap3.getHeight() - (int) clip.sliceBottom), (int) clip.sliceLeft, (int) clip.sliceBottom);
        Bitmap bottomCenter = Bitmap.createBitmap(baseBitmap3, (int) clip.sliceLeft, (int) (baseBitmap3.getHeight() - (int) clip.sliceBottom), (int) (baseBitmap3.getWidth() - (int) clip.sliceLeft - (int) clip.sliceRight), (int) clip.sliceBottom);
        Bitmap bottomRight = Bitmap.createBitmap(baseBitmap3, (int) (baseBitmap3.getWidth() - (int) clip.sliceRight), (int) (baseBitmap3.getHeight() - (int) clip.sliceBottom), (int) clip.sliceRight, (int) clip.sliceBottom);
        baseBitmap3.recycle();
        baseBitmap3 = null;

        // Top and bottom edges widen by xubleft, side edges grow taller by xubtop, the middle
        // grows both ways, and the corners keep their size. Growth is by tiling enough copies to
        // cover the new size, with the excess clipped. A 50-pixel edge widened by 120 gets 170/50
        // + 1 = 4 copies, at 0, 50, 100 and 150.
        int cols = (topCenter.getWidth() + xubleft) / topCenter.getWidth() + 1;
        int rows = topCenter.getHeight() / topCenter.getHeight();
        Bitmap tempMapCenterX = Bitmap.createBitmap(topCenter.getWidth() + xubleft, topCenter.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvasCenterX = new Canvas(tempMapCenterX);
        for (int i = 0; i < cols; i++) {
            tempCanvasCenterX.drawBitmap(topCenter, topCenter.getWidth() * i, 0, null);
        }
        tempCanvasCenterX = null;
        topCenter.recycle();
        topCenter = null;

        cols = leftCenter.getWidth() / leftCenter.getWidth();
        rows = (leftCenter.getHeight() + xubtop) / leftCenter.getHeight() + 1;
        Bitmap tempMapCenterY1 = Bitmap.createBitmap(leftCenter.getWidth(), leftCenter.getHeight() + xubtop, Bitmap.Config.ARGB_8888);
        Canvas tempCanvasCenterY1 = new Canvas(tempMapCenterY1);
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                tempCanvasCenterY1.drawBitmap(leftCenter, leftCenter.getWidth() * i, leftCenter.getHeight() * j, null);
            }
        }
        tempCanvasCenterY1 = null;
        leftCenter.recycle();
        leftCenter = null;

        cols = rightCenter.getWidth() / rightCenter.getWidth() + 1;
        rows = (rightCenter.getHeight() + xubtop) / rightCenter.getHeight() + 1;
        Bitmap tempMapCenterY2 = Bitmap.createBitmap(rightCenter.getWidth(), rightCenter.getHeight() + xubtop, Bitmap.Config.ARGB_8888);
        Canvas tempCanvasCenterY2 = new Canvas(tempMapCenterY2);
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                tempCanvasCenterY2.drawBitmap(rightCenter, rightCenter.getWidth() * i, rightCenter.getHeight() * j, null);
            }
        }
        tempCanvasCenterY2 = null;
        rightCenter.recycle();
        rightCenter = null;

        cols = (centerCenter.getWidth() + xubleft) / centerCenter.getWidth() + 1;
        rows = (centerCenter.getHeight() + xubtop) / centerCenter.getHeight() + 1;
        Bitmap tempMapCenterXY = Bitmap.createBitmap(centerCenter.getWidth() + xubleft, centerCenter.getHeight() + xubtop, Bitmap.Config.ARGB_8888);
        Canvas tempCanvasCenterXY = new Canvas(tempMapCenterXY);
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                tempCanvasCenterXY.drawBitmap(centerCenter, centerCenter.getWidth() * i, centerCenter.getHeight() * j, null);
            }
        }
        tempCanvasCenterXY = null;
        centerCenter.recycle();
        centerCenter = null;

        cols = (bottomCenter.getWidth() + xubleft) / bottomCenter.getWidth() + 1;
        rows = bottomCenter.getHeight() / bottomCenter.getHeight();
        Bitmap tempMapCenterZ = Bitmap.createBitmap(bottomCenter.getWidth() + xubleft, bottomCenter.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvasCenterZ = new Canvas(tempMapCenterZ);
        for (int i = 0; i < cols; i++) {
            tempCanvasCenterZ.drawBitmap(bottomCenter, bottomCenter.getWidth() * i, 0, null);
        }
        tempCanvasCenterZ = null;
        bottomCenter.recycle();
        bottomCenter = null;

        // The result is xubleft wider and xubtop taller than the original. The middle is drawn
        // first, then the edges, then the corners on top.
        Bitmap newBitmap = Bitmap.createBitmap(topLeft.getWidth() + tempMapCenterX.getWidth() + topRight.getWidth(), topLeft.getHeight() + tempMapCenterY1.getHeight() + bottomLeft.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(tempMapCenterXY, topLeft.getWidth(), topLeft.getHeight(), null);
        canvas.drawBitmap(tempMapCenterX, topLeft.getWidth(), 0, null);
        canvas.drawBitmap(tempMapCenterY1, 0, topLeft.getHeight(), null);
        canvas.drawBitmap(tempMapCenterY2, topLeft.getWidth() + tempMapCenterX.getWidth(), topLeft.getHeight(), null);
        canvas.drawBitmap(tempMapCenterZ, topLeft.getWidth(), topLeft.getHeight() + tempMapCenterY1.getHeight(), null);
        canvas.drawBitmap(topLeft, 0, 0, null);
        canvas.drawBitmap(topRight, topLeft.getWidth() + tempMapCenterX.getWidth(), 0, null);
        canvas.drawBitmap(bottomLeft, 0, topLeft.getHeight() + tempMapCenterY1.getHeight(), null);
        canvas.drawBitmap(bottomRight, topLeft.getWidth() + tempMapCenterX.getWidth(), topLeft.getHeight() + tempMapCenterY1.getHeight(), null);

        w = newBitmap.getWidth();
        h = newBitmap.getHeight();
        // Text area inside the stretched image, inset by the paddings.
        Rect saveTextRect = new Rect();
        saveTextRect.left = 0;
        saveTextRect.left += (int) (clip.paddingLeft);
        saveTextRect.top = 0;
        saveTextRect.top += (int) (aleft);
        saveTextRect.right = w;
        saveTextRect.right -= (int) (clip.paddingRight);
        saveTextRect.bottom = h;
        saveTextRect.bottom -= (int) (abottom);

        Canvas textCanvas = new Canvas(newBitmap);
        textCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // baseline * 2 equals -(top + bottom), so the first baseline sits that far below the area
        // top, plus 4. With top -40 and bottom 10 that is 34 pixels down.
        float baseline = (fm.bottom - fm.top) / 2.0f - fm.bottom;
        float textY = saveTextRect.top + baseline * 2.0f + 4.0f;

        if (clip.singleLine == 1) {
            String value = text;
            if (value == null) {
                value = "";
            }
            paint.getTextBounds(value, 0, value.length(), _rect);
            // Each line is centered in the wider of the text block and the original text area,
            // measured from the left padding.
            int xLeft = calculateMaxWidth > rw ? calculateMaxWidth : rw;
            int xLeft2 = xLeft / 2 - _rect.width() / 2;

            if (strokeColor != 0 && strokeColor != textColor) {
                paint.setColor(strokeColor);
                paint.setStrokeWidth(clip.strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setFakeBoldText(true);
                textCanvas.drawText(value, saveTextRect.left + xLeft2, textY, paint);
            }

            paint.setColor(textColor);
            paint.setStrokeWidth(0.0f);
            paint.setStyle(Paint.Style.FILL);
            paint.setFakeBoldText(false);
            textCanvas.drawText(value, saveTextRect.left + xLeft2, textY, paint);

        } else {
            for (int i = 0; i < lineText.size(); i++) {
                String value = lineText.get(Integer.toString(i + 1));
                if (value == null) {
                    value = "";
                }
                paint.getTextBounds(value, 0, value.length(), _rect);

                int xLeft = calculateMaxWidth > rw ? calculateMaxWidth : rw;
                int xLeft2 = xLeft / 2 - _rect.width() / 2;

                if (strokeColor != 0 && strokeColor != textColor) {
                    paint.setColor(strokeColor);
                    paint.setStrokeWidth(clip.strokeWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setFakeBoldText(true);
                    textCanvas.drawText(value, saveTextRect.left + xLeft2, textY + i * rect.height(), paint);
                }

                paint.setColor(textColor);
                paint.setStrokeWidth(0.0f);
                paint.setStyle(Paint.Style.FILL);
                paint.setFakeBoldText(false);
                textCanvas.drawText(value, saveTextRect.left + xLeft2, textY + i * rect.height(), paint);
            }
        }

        // baseBitmap is taken from the assembled image before the pieces and newBitmap are
        // recycled below.
        baseBitmap = Bitmap.createBitmap(newBitmap);

        topLeft.recycle();
        topLeft = null;
        tempMapCenterX.recycle();
        tempMapCenterX = null;
        topRight.recycle();
        topRight = null;

        tempMapCenterY1.recycle();
        tempMapCenterY1 = null;
        tempMapCenterXY.recycle();
        tempMapCenterXY = null;

        tempMapCenterY2.recycle();
        tempMapCenterY2 = null;
        bottomLeft.recycle();
        bottomLeft = null;
        tempMapCenterZ.recycle();
        tempMapCenterZ = null;
        bottomRight.recycle();
        bottomRight = null;
        newBitmap.recycle();
        newBitmap = null;


        // Content size comes from the stretched size times scale, after rotation.
        rotateCorners(0, 0, (int) (w * scale), (int) (h * scale), rotation);
        if (centerPending) {
            // One-shot placement from clip.center fractions. y is the center, and x is shifted
            // by half the content width, so position[0] marks the left edge. With bounds
            // 1080x1920, position (0.1, 0.5) and width 400, the center is (308, 960).
            center.y = (int) (bounds.y * clip.center[1]);
            center.x = (int) (bounds.x * clip.center[0] + contentWidth / 2);
            centerPending = false;
        }

        // Clamping keeps the content inside the screen with a 5-pixel gap, except at the left
        // edge, which has none. Single-line clips get only the left and top checks.
        if (redraw) {
            int g = 5;
            if (contentWidth / 2 > center.x) {//左边X越界
                center.x = contentWidth / 2;
            }
            if (contentHeight / 2 > center.y) {//上边y越界
                center.y = contentHeight / 2 + g;
            }
            if (clip.singleLine == 1) {
                if (center.x - contentWidth / 2 > bounds.x) {//右边X越界

                }
            } else {
                if (center.x + contentWidth / 2 > bounds.x) {//右边X越界
                    center.x = (int) (bounds.x - contentWidth / 2 - g);
                }
                if (center.y + contentHeight / 2 > bounds.y) {//底边Y越界
                    center.y = (int) (bounds.y - contentHeight / 2 - g);
                }
            }
        }

        updateTransform(baseBitmap, center, rotation, scale);

    }

    /**
     * Stores the text and forces a text-size refit. Simple templates may raise the scale so the
     * text box is at least 50 pixels wider than the text; nine-patch image-text clips rebake the
     * text through rebuildText.
     */
    public void setText(String value) {

        text = value;
        lastPoint.set(0, 0);//Refresh text size
        MediaSize newSize = this.clip.getMediaSize();
        if (null != newSize) {

            if (clip.templateType == sampleType) {//简单模板
                // The check measures at size 24 on textPaint, which leaves the paint at that size.
                textPaint.setTextSize(24);
                int textW = (int) textPaint.measureText(value);
                float rightX = newSize.getBottomRight()[0];
                float leftX = newSize.getTopLeft()[0];
                int dw = (int) (baseBitmap.getWidth() * (rightX - leftX));

                // Scale rises in 0.2 steps until the scaled box reaches text width + 50, capped at
                // (screen width - 100) / dw. With a 200 box, scale 1 and text 300, it tries 1.2,
                // 1.4 and 1.6, then stops at 1.8, which gives 360.
                int reals = (int) (dw * scale);
                float for_scale = scale;
                if (reals > (textW + 50)) {
                    ;
                } else {
                    float limit_scale = (float) ((metrics.widthPixels - 100.0) / dw);
                    for (int i = reals; i < textW + 50; ) {
                        for_scale = for_scale + 0.2f;
                        if (for_scale >= limit_scale) {
                            for_scale = limit_scale;
                            break;
                        }
                        i = (int) (dw * for_scale);
                    }
                    setScale(for_scale);
                }
            } else {//图文模板不可以
                if (clip.ninePatch == 1) {
                    rebuildText(repositionOnText);
                }

            }

        }
        invalidate();
    }

    private final float TEXT_SIZE_DIFF = 1.0f;

    // Largest text size whose sample glyph height still fits within maxHeight
    private float fitTextHeight(TextPaint paint, int maxHeight, Rect rect) {
        // Counts up in steps of 1 from 0 until the sample's bounds exceed maxHeight, then steps
        // back one size and remeasures. rect thus ends holding the bounds at the returned size,
        // which is also stored in textSize.
        String sampleText = "旁j";
        float textSize = 0.0f;
        int sampleTextHeight = 0;

        while (true) {
            paint.setTextSize(textSize);
            paint.getTextBounds(sampleText, 0, sampleText.length(), rect);
            if (rect.height() > maxHeight) {
                // fine tune
                textSize -= TEXT_SIZE_DIFF;
                paint.setTextSize(textSize);
                paint.getTextBounds(sampleText, 0, sampleText.length(), rect);
                break;
            }
            textSize += TEXT_SIZE_DIFF;
        }

        this.textSize = textSize;
        return textSize;
    }

    /**
     * Nine-patch clips have the text baked into the image, so they are rebuilt; other clips pick
     * up the color on the next draw.
     */
    public void setTextColor(int value) {
        textColor = value;


        if (clip.ninePatch == 1) {
            refreshText();
        }
        invalidate();
    }

    public void setStrokeColor(int value) {
        applyStrokeColor(value, true);
    }

    /**
     * Same split as setTextColor. Nine-patch clips rebuild through refreshText, which passes
     * redraw false, so the center is not re-clamped.
     */
    private void applyStrokeColor(int value, boolean redraw) {
        if (strokeColor != value) {
            strokeColor = value;
        }
        if (clip.ninePatch == 1) {
            refreshText();
        }
        if (redraw) {
            invalidate();
        }
    }


    public float getStickerRotation() {
        return rotation;
    }

    /**
     * Resets lastPoint to force a text refit, then looks the typeface up by path; a null result
     * falls back to the default typeface and clears fontPath. With redraw, nine-patch clips are
     * rebuilt. An exception resets the font through resetFont.
     */
    private void applyFont(String aFontPath, boolean redraw) {
        lastPoint.set(0, 0);

        try {
            fontPath = aFontPath;
            Typeface typeface = EditorStateHolder.getTypeface(aFontPath);
            if (null != typeface) {
                textPaint.setTypeface(typeface);
            } else {
                fontPath = null;
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }
            if (redraw) {
                if (clip.ninePatch == 1) {
                    refreshText();
                }

                invalidate();
            }
        } catch (Exception e) {
            fontPath = null;
            resetFont(redraw);
            e.printStackTrace();
        }
    }

    public void setFontPath(String aTypefacePath) {
        applyFont(aTypefacePath, true);
    }

    /**
     * Default typeface and no path; with redraw, nine-patch clips are rebuilt and the view
     * redrawn.
     */
    public void resetFont(boolean redraw) {
        fontPath = null;
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        if (redraw) {
            if (clip.ninePatch == 1) {
                refreshText();
            }

            invalidate();
        }

    }


    public String getFontPath() {
        return fontPath;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Returns the live Point, not a snapshot. Drags and clamping change it in place, and setCenter
     * or moveCenter may replace it.
     */
    public Point getCenter() {
        return center;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Set in the constructor, then updated to scale by each rebuildText.
     */
    public float getZoomFactor() {
        return zoomFactor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * Cancels a pending animator run, recycles the bitmaps cached by the last draw and resets
     * textPaint.
     */
    public void release() {
        handler.removeCallbacks(animator);

        releaseCaches();
        if (null != textPaint) {
            textPaint.reset();
        }

    }

    private void releaseCaches() {
        clearCache();
    }

    /**
     * Called on ACTION_DOWN when the sticker is unselected, or when it is selected and touched
     * away from both icons.
     */
    public interface OnSelectListener {
        void onSelect(final TextStickerView view);
    }

    /**
     * Called on ACTION_DOWN on the delete icon while the sticker is selected.
     */
    public interface OnDeleteListener {
        void onDelete(final TextStickerView view);
    }
}
