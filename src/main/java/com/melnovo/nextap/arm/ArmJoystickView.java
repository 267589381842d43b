/*
 * Draws a circular XY joystick and reports a direction vector while one pointer holds it.
 * ACTION_DOWN inside the circle claims that pointer and blocks parent interception. Each move
 * scales the offset by 70 % of the radius, clamps the drawn knob to the unit circle and passes the
 * unclamped values through JoystickVector.from to the listener. Lifting the tracked pointer
 * recentres the knob and notifies releaseListener, or sends a zero vector when none is set; a
 * cancel notifies the same way but leaves the knob where it was. Disabling the view while it is
 * held is deferred until it is let go.
 */
package com.melnovo.nextap.arm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class ArmJoystickView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Listener listener;
  /**
   * Id of the tracked pointer; INVALID_POINTER_ID means the joystick is not held.
   */
  private int pointer = MotionEvent.INVALID_POINTER_ID;
  private float knobX, knobY;
  private Runnable releaseListener;
  /**
   * Set when setEnabled(false) arrives mid-hold; release or cancel applies it afterwards.
   */
  private boolean disableAfterRelease;

  public interface Listener { void onVector(float x, float y); }

  public ArmJoystickView(Context context) { this(context, null); }
  public ArmJoystickView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    setContentDescription("XY 方向轮盘");
    setFocusable(true);
  }

  public void setListener(Listener value) { listener = value; }

  public boolean isHeld() { return pointer != MotionEvent.INVALID_POINTER_ID; }

  public void setReleaseListener(Runnable value) { releaseListener = value; }

  private float density() { return getResources().getDisplayMetrics().density; }
  /**
   * Uses 43 % of the shorter side with a floor of 1 so update never divides by zero; a 240x240
   * view gives 103.2.
   */
  private float radius() { return Math.max(1f, Math.min(getWidth(), getHeight()) * 0.43f); }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Asks for 240 dp square; resolveSize lets the parent's constraints override it.
    int size = (int) (240 * density());
    setMeasuredDimension(resolveSize(size, widthMeasureSpec),
        resolveSize(size, heightMeasureSpec));
  }

  @Override protected void onDraw(Canvas canvas) {
    float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(isEnabled() ? 0xffeaf0f4 : 0xffededed);
    canvas.drawCircle(cx, cy, r, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.5f * density());
    paint.setColor(0xffb8c5ce);
    canvas.drawCircle(cx, cy, r, paint);
    canvas.drawCircle(cx, cy, r * 0.55f, paint);
    canvas.drawLine(cx - r * 0.80f, cy, cx + r * 0.80f, cy, paint);
    canvas.drawLine(cx, cy - r * 0.80f, cx, cy + r * 0.80f, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
    paint.setColor(0xff444444);
    canvas.drawText("后", cx, cy - r * 0.73f, paint);
    canvas.drawText("前", cx, cy + r * 0.85f, paint);
    canvas.drawText("左", cx - r * 0.79f, cy + 5f * density(), paint);
    canvas.drawText("右", cx + r * 0.79f, cy + 5f * density(), paint);
    // Same 70 % scale as update, so a knob vector of length 1 sits at 70 % of the radius.
    float travel = r * 0.70f;
    paint.setColor(!isEnabled() ? 0xffadb5ba : pointer == MotionEvent.INVALID_POINTER_ID
        ? 0xff237d92 : 0xff006a80);
    canvas.drawCircle(cx + knobX * travel, cy + knobY * travel, r * 0.24f, paint);
    paint.setColor(Color.WHITE);
    canvas.drawCircle(cx + knobX * travel, cy + knobY * travel, 3f * density(), paint);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // A touch outside the circle is not claimed, so this view receives none of the rest of
        // that gesture.
        if (Math.hypot(dx, dy) > radius()) return false;
        pointer = event.getPointerId(0);
        getParent().requestDisallowInterceptTouchEvent(true);
        update(event, 0);
        return true;
      case MotionEvent.ACTION_MOVE:
        // If the tracked pointer is no longer in the event, the hold ends.
        int index = event.findPointerIndex(pointer);
        if (index < 0) release(); else update(event, index);
        return true;
      case MotionEvent.ACTION_POINTER_UP:
        // Only lifting the tracked finger releases; other fingers are ignored.
        if (event.getPointerId(event.getActionIndex()) == pointer) release();
        return true;
      case MotionEvent.ACTION_UP:
        release();
        performClick();
        return true;
      case MotionEvent.ACTION_CANCEL:
        cancelWithoutCenter();
        return true;
      default:
        return true;
    }
  }

  private void update(MotionEvent event, int index) {
    // With radius 100 (travel 70), a touch 140 px right of centre gives rawX 2; the knob is
    // clamped to knobX 1, while the listener's vector is built from the raw 2.
    float rawX = (event.getX(index) - getWidth() / 2f) / (radius() * 0.70f);
    float rawY = (event.getY(index) - getHeight() / 2f) / (radius() * 0.70f);
    float norm = (float) Math.hypot(rawX, rawY);
    knobX = rawX / Math.max(1f, norm);
    knobY = rawY / Math.max(1f, norm);
    JoystickVector v = JoystickVector.from(rawX, rawY);
    if (listener != null) listener.onVector(v.x, v.y);
    invalidate();
  }

  public void release() {
    // Callbacks fire only if the view was held, so repeated release calls notify once; a release
    // while idle just recentres.
    boolean heldNow = pointer != MotionEvent.INVALID_POINTER_ID;
    pointer = MotionEvent.INVALID_POINTER_ID;
    knobX = knobY = 0f;
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    if (heldNow) {
      if (releaseListener != null) releaseListener.run();
      else if (listener != null) listener.onVector(0f, 0f);
    }
    if (disableAfterRelease) {
      disableAfterRelease = false;
      super.setEnabled(false);
    }
    invalidate();
  }

  /**
   * Unlike release, knobX and knobY are kept, so the knob stays drawn where the gesture stopped.
   */
  private void cancelWithoutCenter() {
    boolean heldNow = pointer != MotionEvent.INVALID_POINTER_ID;
    pointer = MotionEvent.INVALID_POINTER_ID;
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    if (heldNow) {
      if (releaseListener != null) releaseListener.run();
      else if (listener != null) listener.onVector(0f, 0f);
    }
    if (disableAfterRelease) {
      disableAfterRelease = false;
      super.setEnabled(false);
    }
    invalidate();
  }

  void cancelFromActivity() { cancelWithoutCenter(); }

  @Override public void setEnabled(boolean enabled) {
    // A disable during a hold is only recorded, so the current gesture still ends through release
    // or cancel and its listeners.
    if (!enabled && isHeld()) {
      disableAfterRelease = true;
      return;
    }
    disableAfterRelease = false;
    super.setEnabled(enabled);
    invalidate();
  }

  @Override public boolean performClick() {
    super.performClick();
    return true;
  }

  /**
   * Ending a hold on detach makes sure the listeners hear the release.
   */
  @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }
}
