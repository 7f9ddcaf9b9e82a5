/*
 * Draws a circular progress indicator: a full ring in the background paint, with an arc over it in
 * the foreground paint. The arc sweeps clockwise from the top by progress over progressMax. Stroke
 * widths, colours and values come from XML attributes, and each setter redraws through invalidate.
 */
package com.quabedor.flippad.circularprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quabedor.flippad.R;

/**
 * Download progress drawn as an arc over a background ring.
 */
public class CircularProgressBar extends View {

    private float progress = 0;
    private float progressMax = 100;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default stroke widths are 4 dp for the arc and 2 dp for the ring, converted with the
        // density, e.g. 8 px and 4 px at density 2.
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, 0, 0);
        try {
            progress = a.getFloat(R.styleable.CircularProgressBar_cpb_progress, progress);
            progressMax = a.getFloat(R.styleable.CircularProgressBar_cpb_progress_max, progressMax);
            foregroundPaint.setStrokeWidth(a.getDimension(R.styleable.CircularProgressBar_cpb_progressbar_width, 4 * density));
            backgroundPaint.setStrokeWidth(a.getDimension(R.styleable.CircularProgressBar_cpb_background_progressbar_width, 2 * density));
            foregroundPaint.setColor(a.getColor(R.styleable.CircularProgressBar_cpb_progressbar_color, Color.BLACK));
            backgroundPaint.setColor(a.getColor(R.styleable.CircularProgressBar_cpb_background_progressbar_color, Color.GRAY));
        } finally {
            // Recycled in finally so the attribute array is released even when reading a value
            // throws.
            a.recycle();
        }
        backgroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        // The round cap applies to the arc only, so its ends are rounded while the ring stays
        // plain.
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Inset by half the wider stroke so neither stroke is clipped at the edge. For a 100 x 60
        // view with strokes of 8 and 4 px, the square side is 60 and the inset 4, which gives the
        // oval 24,4 to 76,56.
        float inset = Math.max(foregroundPaint.getStrokeWidth(), backgroundPaint.getStrokeWidth()) / 2;
        float left = (getWidth() - size) / 2 + inset, top = (getHeight() - size) / 2 + inset;
        rectF.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(rectF, backgroundPaint);
        // An angle of -90 starts the arc at twelve o'clock; progress 25 of 100 sweeps 90 degrees.
        canvas.drawArc(rectF, -90, 360 * progress / progressMax, false, foregroundPaint);
    }

    /** Colour of the progress arc */
    public void setColor(int color) {
        foregroundPaint.setColor(color);
        invalidate();
    }

    /** Colour of the ring behind the arc, not of the view */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setProgressMax(float progressMax) {
        this.progressMax = progressMax;
        invalidate();
    }

    public void setProgress(float progress) {
        // Capped at progressMax, so 150 with a max of 100 draws the full ring.
        this.progress = Math.min(progress, progressMax);
        invalidate();
    }
}
