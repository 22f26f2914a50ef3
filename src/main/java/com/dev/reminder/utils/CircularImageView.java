/*
 * An ImageView that draws its image cropped to a circle, with an optional filled background and a
 * ring border. Image changes go through updateBitmap, and size, padding and border changes go
 * straight to updateShader. updateShader turns the bitmap into a shader, computes the border and
 * image circles from the padded content area, and fits the bitmap with a center-crop matrix;
 * onDraw then only paints circles. Work requested before construction finishes is deferred through
 * isReady and pendingSetup. CENTER_CROP is the only accepted scale type, and disabling the
 * circular transform falls back to plain ImageView drawing.
 */
package com.dev.reminder.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.attrs.AttrIdTable;

public class CircularImageView extends ImageView {

    private static final ScaleType defaultScaleType = ScaleType.CENTER_CROP;
    /**
     * Side length of the bitmap made for a ColorDrawable; a single color needs only a few pixels,
     * because the shader matrix scales it up to the circle.
     */
    private static final int COLORDRAWABLE_DIMENSION = 2;
    private static final int DEFAULT_BORDER_WIDTH = 0;
    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;
    private static final boolean DEFAULT_BORDER_OVERLAY = false;

    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * Area the image circle is fitted to: borderRect, shrunk by the border width unless the border
     * overlays the image.
     */
    private final RectF drawableRect = new RectF();
    /**
     * Square bounds of the circle, centered in the padded content area.
     */
    private final RectF borderRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private int borderColor = DEFAULT_BORDER_COLOR;
    private int borderWidth = DEFAULT_BORDER_WIDTH;
    private int fillColor = Color.TRANSPARENT;
    private Bitmap bitmap;
    private BitmapShader shader;
    private int bitmapHeight;
    private int bitmapWidth;
    private float circleRadius;
    private float borderRadius;
    private boolean borderOverlay;
    /**
     * isReady and pendingSetup are false until initialize runs at the end of the constructor.
     */
    private boolean isReady;
    private boolean pendingSetup;
    private boolean circularDisabled;
    private ColorFilter colorFilter;

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Positions 0 to 3 read below index the AttrIdTable.CIRCULAR_IMAGE_VIEW array, so they
        // must follow its order.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIdTable.CIRCULAR_IMAGE_VIEW, defStyle, 0);

        borderWidth = a.getDimensionPixelSize(2, DEFAULT_BORDER_WIDTH);
        borderColor = a.getColor(0, DEFAULT_BORDER_COLOR);

        borderOverlay = a.getBoolean(1, DEFAULT_BORDER_OVERLAY);

        fillColor = a.getColor(3, Color.TRANSPARENT);

        a.recycle();

        // Runs last so that any updateShader call made during the ImageView constructor, which can
        // set the image before this class is ready, is replayed now.
        initialize();
    }

    private void updateColorFilter() {
        // bitmapPaint is final, but it is still null if this runs while the ImageView constructor
        // is executing, before field initializers.
        if (bitmapPaint != null) bitmapPaint.setColorFilter(colorFilter);
    }

    /**
     * Example: a 120x100 view with 10 px padding on every side has a 100x80 content area and side
     * 80, giving the rect (20, 10, 100, 90).
     */
    private RectF calculateCircleBounds() {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int sideLength = Math.min(contentWidth, contentHeight);

        float left = getPaddingLeft() + (contentWidth - sideLength) / 2f;
        float top = getPaddingTop() + (contentHeight - sideLength) / 2f;

        return new RectF(left, top, left + sideLength, top + sideLength);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // A null drawable gives a null bitmap, and onDraw then draws nothing.
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, bitmapConfig);
            } else {
                // Other drawables are rasterized at their intrinsic size. One without a size
                // reports -1, so createBitmap throws and the catch returns null.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initialize() {
        // This class's setScaleType never forwards to ImageView, so super is called directly to
        // actually apply CENTER_CROP.
        super.setScaleType(defaultScaleType);

        isReady = true;

        if (pendingSetup) {
            updateShader();
            pendingSetup = false;
        }
    }

    private void updateBitmap() {
        // With circularDisabled the bitmap is dropped, so onDraw falls back to ImageView drawing.
        bitmap = circularDisabled ? null : drawableToBitmap(getDrawable());

        updateShader();
    }

    private void updateShader() {
        if (!isReady) {
            pendingSetup = true;
            return;
        }

        // The view is not laid out yet; onSizeChanged calls this again once it has a size.
        if (getWidth() == 0 && getHeight() == 0) return;

        if (bitmap == null) {
            // The view still redraws, so a cleared image disappears.
            invalidate();
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        borderRect.set(calculateCircleBounds());

        // The stroke is centered on its path, so the radius is reduced by half the border width to
        // keep the ring inside borderRect; an 80 px square with a 4 px border gives 38.
        borderRadius = Math.min((borderRect.height() - borderWidth) / 2.0f, (borderRect.width() - borderWidth) / 2.0f);

        drawableRect.set(borderRect);

        if (!borderOverlay && borderWidth > 0) {
            // The inset is one pixel less than the border, so image and ring overlap by a pixel;
            // 80 px with a 4 px border leaves 74 px and a circleRadius of 37.
            drawableRect.inset(borderWidth - 1.0f, borderWidth - 1.0f);
        }

        circleRadius = Math.min(drawableRect.height() / 2.0f, drawableRect.width() / 2.0f);

        updateColorFilter();
        updateShaderMatrix();

        invalidate();
    }

    private void updateShaderMatrix() {

        shaderMatrix.set(null);

        float scale;
        float dx = 0;
        float dy = 0;

        // Center-crop compares aspect ratios by cross-multiplying. A 200x100 bitmap in a 74x74
        // rect is wider, so scale = 74/100 = 0.74 fits the height, and dx = (74 - 148) / 2 = -37
        // centers the overflow horizontally.
        if (bitmapWidth * drawableRect.height() > drawableRect.width() * bitmapHeight) {
            scale = drawableRect.height() / bitmapHeight;
            dx = (drawableRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = drawableRect.width() / bitmapWidth;
            dy = (drawableRect.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // Offsets are rounded by adding 0.5 and truncating toward zero, so -37 + 0.5 = -36.5
        // becomes -36; they are then shifted to the rect's top-left corner.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + drawableRect.left, (int) (dy + 0.5f) + drawableRect.top);

        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public ScaleType getScaleType() {
        return defaultScaleType;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Only CENTER_CROP is accepted, and even that value is not forwarded to ImageView.
        if (scaleType != defaultScaleType) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (circularDisabled) {
            super.onDraw(canvas);
            return;
        }

        if (bitmap == null) return;

        // Draw order is fill, then image, then border, so the ring sits on top.
        if (fillColor != Color.TRANSPARENT) {
            canvas.drawCircle(drawableRect.centerX(), drawableRect.centerY(), circleRadius, fillPaint);
        }

        canvas.drawCircle(drawableRect.centerX(), drawableRect.centerY(), circleRadius, bitmapPaint);

        if (borderWidth > 0) {
            canvas.drawCircle(borderRect.centerX(), borderRect.centerY(), borderRadius, borderPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        updateShader();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        // A color change only updates the paint; setters that change geometry call updateShader
        // instead.
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    @Deprecated
    public void setBorderColorResource(int borderColorRes) {
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    @Deprecated
    public int getFillColor() {
        return fillColor;
    }

    @Deprecated
    public void setFillColor(int fillColor) {
        if (fillColor == this.fillColor) {
            return;
        }

        this.fillColor = fillColor;
        fillPaint.setColor(fillColor);
        invalidate();
    }

    @Deprecated
    public void setFillColorResource(int fillColorRes) {
        setFillColor(getContext().getResources().getColor(fillColorRes));
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        // Width affects both radii and the image inset, so the full setup reruns.
        updateShader();
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }

        this.borderOverlay = borderOverlay;
        updateShader();
    }

    public void setDisableCircularTransformation(boolean disableCircularTransformation) {
        if (circularDisabled == disableCircularTransformation) {
            return;
        }

        circularDisabled = disableCircularTransformation;
        // Rebuilds or drops the bitmap to match the new mode.
        updateBitmap();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // updateBitmap runs after super so that getDrawable already returns the new image.
        updateBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBitmap();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBitmap();
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (cf == colorFilter) {
            return;
        }

        colorFilter = cf;
        updateColorFilter();
        invalidate();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Padding moves the content area, so the circle bounds are recomputed.
        updateShader();
    }

    @Override
    @SuppressLint("NewApi")
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        updateShader();
    }
}
