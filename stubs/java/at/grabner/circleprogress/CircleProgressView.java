/*
 * Stand-in for the circle progress library's CircleProgressView, which the build can't fetch: a
 * ring in the bar colour, filled by the value against the maximum, with its text in the middle.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private TextMode textMode = TextMode.VALUE;
    private String text;
    private float maxValue = 100;
    private float value;
    private boolean unitVisible = true;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setColor(Color.parseColor("#424242"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setBarColor(Color.GRAY);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        rimPaint.setColor(color);
        rimPaint.setAlpha(80);
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setUnitVisible(boolean unitVisible) {
        this.unitVisible = unitVisible;
        invalidate();
    }

    /**
     * The text the circle shows: the text set in TEXT mode (null until one is set), else the
     * value, with a percent sign while the unit is visible.
     */
    public String getOutputValue() {
        if (textMode == TextMode.TEXT) {
            return text;
        }
        return Math.round(value) + (unitVisible ? "%" : "");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        ring.set(stroke, stroke, size - stroke, size - stroke);
        canvas.drawCircle(ring.centerX(), ring.centerY(), ring.width() / 2, innerPaint);
        canvas.drawArc(ring, 0, 360, false, rimPaint);
        canvas.drawArc(ring, -90, maxValue > 0 ? 360 * Math.min(value / maxValue, 1) : 0, false, barPaint);
        String output = getOutputValue();
        if (output != null) {
            textPaint.setTextSize(size / 6);
            canvas.drawText(output, ring.centerX(), ring.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
