/*
 * Draws a joystick and converts touches into a knob position and listener callbacks. onTouchEvent
 * clamps the knob offset to the base circle, stores it in knobX and knobY for onDraw and reports
 * it. Sizes come from the view's current width and height, so nothing is reported before layout
 * gives a non-zero size.
 */
package peltetia.ashish.anduino_connect.tab_view.helper_files.joystickviewhelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A base circle with a knob dragged inside it. Each move reports the angle (degrees,
 * counter-clockwise from the right), strength (0-100 of the base radius) and the knob's pixel
 * offset from the centre (y grows upwards). Release returns the knob to the centre and reports 0.
 */
public class JoystickView extends View {

    public interface OnMoveListener {
        void onMove(int angle, int strength, int x, int y);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMoveListener listener;
    private float knobX, knobY;

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.LTGRAY);
        knobPaint.setColor(Color.DKGRAY);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.listener = listener;
    }

    private float baseRadius() {
        // A 400 by 300 view gives a radius of 112.5.
        return Math.min(getWidth(), getHeight()) * 0.375f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, baseRadius(), basePaint);
        canvas.drawCircle(cx + knobX, cy + knobY, baseRadius() / 3, knobPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = baseRadius();
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            knobX = knobY = 0;
        } else {
            knobX = event.getX() - getWidth() / 2f;
            knobY = event.getY() - getHeight() / 2f;
            double distance = Math.hypot(knobX, knobY);
            // Scales the offset onto the rim: with radius 100, offset (120, 160) has distance 200
            // and becomes (60, 80).
            if (distance > radius) {
                knobX *= radius / distance;
                knobY *= radius / distance;
            }
        }
        invalidate();
        if (listener != null && radius > 0) {
            // Negating y makes up positive: offset (0, -50) gives atan2(50, 0), which is 90
            // degrees.
            int angle = (int) Math.toDegrees(Math.atan2(-knobY, knobX));
            // Turns -180..-1 into 180..359.
            if (angle < 0) angle += 360;
            // At most 100 after clamping; (60, 80) at radius 100 gives 100.
            int strength = (int) (Math.hypot(knobX, knobY) * 100 / radius);
            listener.onMove(angle, strength, (int) knobX, (int) -knobY);
        }
        // Returning true keeps the later events of the gesture coming here.
        return true;
    }
}
