package com.garvalio.fm.plugins.photo.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image under a focus frame (a rectangle or a circle) of the focus size, shaded outside; a drag moves
 * the image under the frame. getCropBitmap gives the framed part, focus width by focus height.
 */
public class CropImageView extends View {
    public enum Style {
        RECTANGLE, CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private Bitmap bitmap;
    private Style style = Style.RECTANGLE;
    private int focusWidth = 200;
    private int focusHeight = 200;
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFocusStyle(Style style) {
        this.style = style;
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A new image starts centred under the frame.
        offsetX = offsetY = 0;
        invalidate();
    }

    /** The frame on the screen: the focus size, made smaller to fit a smaller view, in the middle. */
    private RectF frame() {
        // Never scales up. When the focus doesn't fit, the frame takes 90% of the view's tighter
        // side. Example: view 1080 by 1920 and focus 2000 by 2000 give 0.9 × 0.54 = 0.486, a 972
        // pixel frame.
        float k = Math.min(1f, 0.9f * Math.min((float) getWidth() / focusWidth, (float) getHeight() / focusHeight));
        // Before layout the view's size is 0, which would give an empty frame.
        if (k <= 0) {
            k = 1;
        }
        float w = focusWidth * k;
        float h = focusHeight * k;
        return new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    /** The image scaled to cover the frame, centred on it, moved by the drag as far as the frame stays covered. */
    private Matrix imageMatrix(RectF frame) {
        // The smallest scale that covers the frame. Example: a 500 by 375 image under a 200 by 200
        // frame scales by 0.533 to about 267 by 200. It can then move 33 pixels either way
        // sideways and not at all up or down.
        float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        float maxX = (bitmap.getWidth() * scale - frame.width()) / 2;
        float maxY = (bitmap.getHeight() * scale - frame.height()) / 2;
        // The clamped offsets are kept, so dragging past an edge doesn't pile up distance that
        // must be dragged back.
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2 + offsetX,
            frame.centerY() - bitmap.getHeight() * scale / 2 + offsetY);
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == bitmap) {
            return;
        }
        RectF frame = frame();
        canvas.drawBitmap(bitmap, imageMatrix(frame), paint);
        Path shade = new Path();
        // Even-odd filling leaves the frame's shape unshaded and shades the rest of the view.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (Style.CIRCLE == style) {
            shade.addOval(frame, Path.Direction.CW);
        } else {
            shade.addRect(frame, Path.Direction.CW);
        }
        Paint shadePaint = new Paint();
        shadePaint.setColor(0x99000000);
        canvas.drawPath(shade, shadePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MotionEvent.ACTION_MOVE == event.getAction()) {
            // Any other event just records the position, so the first move after a touch starts
            // from there.
            offsetX += event.getX() - lastX;
            offsetY += event.getY() - lastY;
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** The part of the image inside the frame, focus width by focus height. */
    public Bitmap getCropBitmap() {
        RectF frame = frame();
        Bitmap result = Bitmap.createBitmap(focusWidth, focusHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Maps the frame onto the output; with a frame made smaller on screen, the output holds
        // more pixels than were shown.
        canvas.scale(focusWidth / frame.width(), focusHeight / frame.height());
        canvas.translate(-frame.left, -frame.top);
        canvas.drawBitmap(bitmap, imageMatrix(frame), paint);
        return result;
    }
}
