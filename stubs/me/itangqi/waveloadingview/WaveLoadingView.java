/*
 * Stand-in for WaveLoadingView (me.itangqi.waveloadingview), which no registry serves: a square
 * filled from the bottom up to the progress value with a wavy top edge, a border, and a title
 * near the top and one near the bottom. No animation.
 */
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class WaveLoadingView extends View {

    /**
     * Only SQUARE exists here, while the library's enum also offers other shapes such as CIRCLE
     * and TRIANGLE; onDraw never reads the stored shape.
     */
    public enum ShapeType {
        SQUARE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wave = new Path();
    private ShapeType shapeType = ShapeType.SQUARE;
    private String topTitle = null;
    private String bottomTitle = null;
    private int topTitleColor = Color.BLACK;
    private int bottomTitleColor = Color.BLACK;
    private float topTitleSize = 12;
    private float bottomTitleSize = 16;
    private float borderWidth = 0;
    private int borderColor = Color.GRAY;
    private int waveColor = Color.BLUE;
    private int amplitudeRatio = 30;
    private int progressValue = 0;

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setTopTitle(String title) {
        this.topTitle = title;
        invalidate();
    }

    public void setTopTitleColor(int color) {
        this.topTitleColor = color;
        invalidate();
    }

    public void setTopTitleSize(float sizeSp) {
        this.topTitleSize = sizeSp;
        invalidate();
    }

    public void setBottomTitle(String title) {
        this.bottomTitle = title;
        invalidate();
    }

    public void setBottomTitleColor(int color) {
        this.bottomTitleColor = color;
        invalidate();
    }

    public void setBottomTitleSize(float sizeSp) {
        this.bottomTitleSize = sizeSp;
        invalidate();
    }

    public void setBorderWidth(float width) {
        this.borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        invalidate();
    }

    public void setWaveColor(int color) {
        this.waveColor = color;
        invalidate();
    }

    /**
     * Wave height as a share of the view, 0..100.
     */
    public void setAmplitudeRatio(int ratio) {
        this.amplitudeRatio = Math.max(0, Math.min(100, ratio));
        invalidate();
    }

    /**
     * Fill level, 0..100.
     */
    public void setProgressValue(int progress) {
        this.progressValue = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Only the square shape is used.
        float level = h * (1 - progressValue / 100f);
        if (progressValue > 0) {
            float amplitude = Math.min(level, h * amplitudeRatio / 100f / 4f);
            wave.reset();
            wave.moveTo(0, h);
            for (int x = 0; x <= (int) w; x += 4) {
                wave.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / w));
            }
            wave.lineTo(w, h);
            wave.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(waveColor);
            canvas.drawPath(wave, paint);
        }
        if (borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.drawRect(borderWidth / 2, borderWidth / 2, w - borderWidth / 2, h - borderWidth / 2, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        if (topTitle != null) {
            paint.setColor(topTitleColor);
            paint.setTextSize(sp(topTitleSize));
            canvas.drawText(topTitle, w / 2, h * 0.3f, paint);
        }
        if (bottomTitle != null) {
            paint.setColor(bottomTitleColor);
            paint.setTextSize(sp(bottomTitleSize));
            canvas.drawText(bottomTitle, w / 2, h * 0.75f, paint);
        }
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
