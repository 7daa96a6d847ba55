/*
 * Stand-in for the circle progress library's view (not served by any registry reached here): it
 * holds a value and a max value, reports each change to its listener, and draws the arc of
 * value / max with the value in its centre.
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

    public interface OnProgressChangedListener {
        void onProgressChanged(float value);
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private OnProgressChangedListener listener;
    private TextMode textMode = TextMode.VALUE;
    private float value;
    private float maxValue = 100;

    /**
     * The XML attributes reach only View here; the library's view reads its own styled attributes
     * (colours, widths, text) from them, while this stub fixes white, a 12-pixel arc and 64-pixel
     * text.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(12);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(64);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setValue(float value) {
        this.value = value;
        if (listener != null)
            listener.onProgressChanged(value);
        invalidate();
    }

    public float getCurrentValue() {
        return value;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = arcPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float sweep = (maxValue > 0) ? 360f * value / maxValue : 0;
        canvas.drawArc(bounds, -90, sweep, false, arcPaint);
        if (textMode == TextMode.VALUE)
            canvas.drawText(String.valueOf((int) value), bounds.centerX(), bounds.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
