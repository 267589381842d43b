/*
 * Draws a vertical track with a round knob and turns a one-finger vertical drag into a value from
 * -1 to 1, which goes to the Listener on every touch update. Lifting the tracked finger recenters
 * the value to 0 and then notifies the release Runnable, or the Listener with 0 when no Runnable
 * is set. A cancel stops tracking the same way but keeps the knob where it was. A request to
 * disable the view while a finger is held is put off until that release or cancel, so the drag in
 * progress still ends with a notification.
 */
package com.melnovo.nextap.arm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Vertical Z jog wheel: center is neutral, dragging up gives negative values, dragging down positive ones. */
public final class ArmZJoystickView extends View {
    public interface Listener { void onValue(float value); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    private Runnable releaseListener;
    /**
     * Id of the tracked pointer, or -1 when nothing is held; isHeld and both ending paths depend
     * on it.
     */
    private int pointer = -1;
    /**
     * Knob offset from -1 to 1, negative above center; it sets both where the knob is drawn and
     * what the listener receives.
     */
    private float value;

    public ArmZJoystickView(Context c) { this(c, null); }
    public ArmZJoystickView(Context c, AttributeSet a) {
        super(c, a);
        setContentDescription("Z 上下速度轮盘");
        setFocusable(true);
    }
    public void setListener(Listener l) { listener = l; }
    public void setReleaseListener(Runnable l) { releaseListener = l; }
    public boolean isHeld() { return pointer >= 0; }
    private float density() { return getResources().getDisplayMetrics().density; }

    @Override protected void onMeasure(int width, int height) {
        // Preferred size is 110 by 220 dp; resolveSize lets an exact or at-most spec from the
        // parent override it.
        int w = (int) (density() * 110), h = (int) (density() * 220);
        setMeasuredDimension(resolveSize(w, width), resolveSize(h, height));
    }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Track half-width is 34% of the width or 18% of the height, whichever is smaller, but at
        // least 20 dp; for example, 300 by 600 px gives min(102, 108) = 102.
        float r = Math.max(dp(20), Math.min(getWidth() * 0.34f, getHeight() * 0.18f));
        // update() repeats these half and travel formulas, so drawing at value * travel puts the
        // knob under the finger.
        float half = Math.max(dp(40), getHeight() * 0.43f);
        float travel = half * 0.7f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isEnabled() ? 0xffeaf0f4 : 0xffededed);
        canvas.drawRoundRect(cx - r, cy - half, cx + r, cy + half, r, r, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xffb8c5ce);
        canvas.drawRoundRect(cx - r, cy - half, cx + r, cy + half, r, r, paint);
        canvas.drawLine(cx - r * 0.75f, cy - half * 0.55f, cx + r * 0.75f, cy - half * 0.55f, paint);
        canvas.drawLine(cx - r * 0.75f, cy + half * 0.55f, cx + r * 0.75f, cy + half * 0.55f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(0xff444444);
        canvas.drawText("上", cx, cy - half * 0.73f, paint);
        canvas.drawText("下", cx, cy + half * 0.85f, paint);
        // Grey when disabled, a lighter teal when idle, a darker teal while held.
        paint.setColor(!isEnabled() ? 0xffadb5ba : (pointer < 0 ? 0xff237d92 : 0xff006a80));
        canvas.drawCircle(cx, cy + value * travel, Math.max(dp(17), r * 0.72f), paint);
        paint.setColor(0xffffffff);
        canvas.drawCircle(cx, cy + value * travel, dp(3), paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first finger down is tracked; later fingers are ignored until it lifts.
                pointer = event.getPointerId(0);
                // Keeps an intercepting parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                update(event.getY());
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // A non-tracked finger lifting leaves the drag running.
                if (event.getPointerId(event.getActionIndex()) == pointer) release();
                return true;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(pointer);
                // If the tracked pointer is gone from the event, the drag is treated as released.
                if (index < 0) release(); else update(event.getY(index));
                return true;
            case MotionEvent.ACTION_UP:
                release();
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelWithoutCenter();
                return true;
        }
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    private void update(float y) {
        float half = Math.max(dp(40), getHeight() * 0.43f), travel = half * 0.7f;
        // Offset from center, divided by travel and clamped; at height 600 px and density 2, half
        // = 258 and travel = 180.6, so y = 390 gives 0.50 and y = 100 clamps to -1.
        value = Math.max(-1f, Math.min(1f, (y - getHeight() / 2f) / travel));
        // Dead zone: near-center touches report exactly 0.
        if (Math.abs(value) < 0.12f) value = 0;
        if (listener != null) listener.onValue(value);
        invalidate();
    }

    public void release() {
        // held is read before the pointer is cleared, so callbacks fire only if a drag was in
        // progress, and a second release sends nothing.
        boolean held = pointer >= 0; pointer = -1; value = 0;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        // The release Runnable takes precedence; the listener gets a final 0 only when no Runnable
        // is set.
        if (held && releaseListener != null) releaseListener.run();
        else if (held && listener != null) listener.onValue(0f);
        // Applies a disable that setEnabled put off while the finger was down; calling super skips
        // the held check.
        if (disableAfterRelease) {
            disableAfterRelease = false;
            super.setEnabled(false);
        }
        invalidate();
    }

    /**
     * Same ending as release, but value is kept, so the knob stays drawn at its last position.
     */
    private void cancelWithoutCenter() {
        boolean held = pointer >= 0; pointer = -1;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        if (held && releaseListener != null) releaseListener.run();
        else if (held && listener != null) listener.onValue(0f);
        if (disableAfterRelease) {
            disableAfterRelease = false;
            super.setEnabled(false);
        }
        invalidate();
    }

    /**
     * Lets the activity end a held drag as a cancel.
     */
    void cancelFromActivity() { cancelWithoutCenter(); }

    private boolean disableAfterRelease;
    @Override public void setEnabled(boolean enabled) {
        // While held, disabling only sets the flag; release or cancelWithoutCenter applies it once
        // the drag has notified its end.
        if (!enabled && isHeld()) {
            disableAfterRelease = true;
            return;
        }
        disableAfterRelease = false;
        super.setEnabled(enabled);
        invalidate();
    }

    /**
     * Ends any held drag when the view leaves the window, so listeners still get their stop.
     */
    @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }
    private float dp(float value) { return value * density(); }
}
