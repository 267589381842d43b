/*
 * Runs the calibration flow as a small state machine over Step. It launches ArmZTouchActivity for
 * Z, then clears the old XY mapping and takes three points. For each point the user jogs the head
 * with the joystick and presses record, and the head taps TouchArea. The tap's reply and the touch
 * event may arrive in either order, and finishPoint runs only after both, or the 800 ms wait gives
 * up. After the third point it launches ArmXYSelfTestActivity; after a pass it can set both
 * landscape resolutions and run the landscape self-test. onActivityResult advances step from the
 * child screens' results, and updateControls derives the button text and enabled states from step,
 * the point flags and the client's connected and busy flags.
 */
package com.melnovo.nextap.arm;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The calibration flow behind 校准设备: Z contact (ArmZTouchActivity), then three XY points taken
 * with the touch head's own taps, then the tap self-test, and optionally the landscape check.
 */
public final class ArmCalibrationActivity extends ArmCalibrationPage implements ArmBleClient.Listener {
    /**
     * Request codes tell onActivityResult which child screen returned.
     */
    private static final int REQUEST_Z = 1, REQUEST_CHECK = 2, REQUEST_LANDSCAPE = 3;
    /** Where the three points lie, as fractions of the touch area: top-left, top-right, bottom-left. */
    private static final float[][] POINTS = {{0.2f, 0.2f}, {0.8f, 0.2f}, {0.2f, 0.8f}};
    /** A tap whose touch has not arrived this long after its reply counts as not seen. */
    private static final long TOUCH_WAIT_MS = 800L;

    /**
     * Steps are visited in declaration order, though failures keep the current step so the action
     * button can retry it.
     */
    private enum Step { Z, XY, CHECK, PORTRAIT_DONE, LANDSCAPE, DONE }

    /**
     * Posts the tapNotSeen timeout on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the timeout that record
     * posted.
     */
    private final Runnable tapNotSeen = this::tapNotSeen;
    private ArmBleClient client;
    private ArmJogController jog;
    private ArmJoystickView joystick;
    private TouchArea area;
    private TextView status;
    private Button action, leave;
    private Step step = Step.Z;
    /**
     * Index into POINTS for the point being taken, 0..2; it is also the index sent to
     * finishCalibrationPoint.
     */
    private int point;
    /** xyReady: the old XY mapping was cleared; tapSent..touchSeen follow one point's tap. */
    private boolean xyReady, tapSent, tapDone, touchSeen;
    /**
     * Screen coordinates of the touch that the head's tap produced, converted from view
     * coordinates.
     */
    private float touchX, touchY;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (getActionBar() != null) getActionBar().hide();
        // Full screen with the screen kept on, so TouchArea covers as much of the display as
        // possible during the whole flow.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // From API 28, lets the window extend into a display cutout on the short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        hideBars();
        client = ArmBleClient.get(this);
        // The jog ends itself on a failure; the stick stays held through the automatic homing.
        jog = new ArmJogController(client, this::show);
        // The saved xy_feed preference, default 40, is used unless the client state holds a
        // parseable feed value.
        int feed = getSharedPreferences("astouch_arm", MODE_PRIVATE).getInt("xy_feed", 40);
        try { feed = Integer.parseInt(client.state.getOrDefault("feed", Integer.toString(feed))); }
        catch (NumberFormatException ignored) { }
        jog.setFeed(feed);
        // observe registers onChanged before buildView runs, which is why updateControls checks
        // for a missing button.
        client.observe(this);
        setContentView(buildView());
        // Z comes first, so the flow starts straight away.
        startZ();
    }

    private View buildView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Splitting lets the joystick and the buttons each receive their own pointer when touched
        // at the same time.
        root.setMotionEventSplittingEnabled(true);
        root.setBackgroundColor(0xFFFFFFFF);
        area = new TouchArea();
        area.setOnTouchListener((view, event) -> {
            // Only the first ACTION_DOWN after a tap was sent counts; the head's tap makes it.
            if (step == Step.XY && tapSent && !touchSeen
                    && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchSeen = true;
                // client maps view coordinates to screen coordinates, the space the point is
                // recorded in.
                touchX = client.screenXFromView(area, event.getX());
                touchY = client.screenYFromView(area, event.getY());
                // If the tap reply already came, the point is finished here; otherwise record's
                // reply callback finishes it.
                if (tapDone) finishPoint();
            }
            // Every touch is consumed, so touches outside the tap step do nothing.
            return true;
        });
        // The touch area and the bottom panel both have weight 1 and zero height, so each takes
        // half the screen.
        root.addView(area, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(12), dp(4), dp(12), dp(8));
        status = new TextView(this);
        status.setTextSize(14);
        status.setTextColor(0xFF444444);
        status.setMaxLines(3);
        bottom.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));
        joystick = new ArmJoystickView(this);
        // A move is refused and the stick released outside the point step or while the client
        // is busy with anything but this jog.
        joystick.setListener((x, y) -> {
            if (step != Step.XY || !xyReady || tapSent || !client.connected
                    || (client.busy && !jog.isActive())) { joystick.release(); return; }
            // The stick's deflection drives the jog.
            jog.move(x, y);
            updateControls();
        });
        // Releasing the stick ends the jog.
        joystick.setReleaseListener(() -> { jog.stop(null); updateControls(); });
        bottom.addView(joystick, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        action = new Button(this);
        action.setOnClickListener(v -> onAction());
        // Weights 2 and 1 give the action button twice the width of the leave button.
        buttons.addView(action, new LinearLayout.LayoutParams(0, dp(52), 2));
        leave = new Button(this);
        leave.setText("离开");
        leave.setOnClickListener(v -> finish());
        buttons.addView(leave, new LinearLayout.LayoutParams(0, dp(52), 1));
        bottom.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        root.addView(bottom, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    /**
     * The single action button's meaning depends on step; in XY before the clear succeeds it
     * retries the clear.
     */
    private void onAction() {
        if (step == Step.Z) startZ();
        else if (step == Step.XY) { if (xyReady) record(); else beginXY(); }
        else if (step == Step.CHECK) beginXY();
        else if (step == Step.PORTRAIT_DONE || step == Step.LANDSCAPE) startLandscape();
        else finish();
    }

    private void startZ() {
        step = Step.Z;
        status.setText("(1/2) Z 轴校准");
        updateControls();
        // The result returns through onActivityResult under REQUEST_Z.
        startActivityForResult(new Intent(this, ArmZTouchActivity.class), REQUEST_Z);
    }

    /** The old XY mapping no longer fits a new Z contact, so it is cleared before the points. */
    private void beginXY() {
        step = Step.XY;
        // A retry restarts from the first point with no tap pending.
        xyReady = tapSent = false;
        point = 0;
        status.setText("(2/2) 正在清除旧 XY 标定…");
        updateControls();
        client.clearXYCalibrationPreservingZ(reply -> {
            // A reply that arrives after the step has changed is dropped.
            if (step != Step.XY) return;
            // A null reply means the device gave no answer, shown by reason as no response.
            if (reply == null || !reply.ok) {
                status.setText("清除旧 XY 标定失败：" + reason(reply) + "，请重试");
            } else {
                xyReady = true;
                showPoint();
            }
            updateControls();
        });
    }

    private void showPoint() {
        status.setText("(2/2) XY 校准 第 " + (point + 1) + " / 3 点：用轮盘把触控头移到上方圆圈处，再点“记录”");
        // invalidate redraws the target circle at the new point.
        area.invalidate();
    }

    /** ORIENT 0, lock, ZTAP 20; the touch and the tap reply may arrive in either order. */
    private void record() {
        // Refuses while disconnected, busy, jogging or with a tap already pending.
        if (!client.connected || client.busy || jog.isActive() || tapSent) return;
        tapSent = true;
        // Both halves are reset before sending, so an earlier tap's reply or touch cannot complete
        // this one.
        tapDone = touchSeen = false;
        status.setText("正在点击第 " + (point + 1) + " 点…");
        updateControls();
        client.startCalibrationTap(reply -> {
            // Ignored when the step changed or tapSent was already cleared by the timeout or a
            // disconnect.
            if (step != Step.XY || !tapSent) return;
            if (reply == null || !reply.ok) {
                tapSent = false;
                status.setText("点击失败：" + reason(reply) + "，请重试");
                updateControls();
                return;
            }
            // The reply has arrived; the point finishes now if the touch was seen, otherwise the
            // touch gets TOUCH_WAIT_MS, 800 ms, to arrive.
            tapDone = true;
            if (touchSeen) finishPoint();
            else handler.postDelayed(tapNotSeen, TOUCH_WAIT_MS);
        });
    }

    private void tapNotSeen() {
        // If the touch arrived during the wait, finishPoint already ran and there is nothing to
        // undo.
        if (!tapSent || touchSeen) return;
        tapSent = false;
        // The tap kept its lock for the point; it is given back since no point is recorded.
        client.command("UNLOCK", 10_000L, ignored -> updateControls());
        status.setText("未检测到触控头点击，请把触控头移到上方触碰区内后重试");
        updateControls();
    }

    private void finishPoint() {
        // Cancels the pending timeout so it cannot fire after the point is stored.
        handler.removeCallbacks(tapNotSeen);
        client.finishCalibrationPoint(point, touchX, touchY, reply -> {
            if (step != Step.XY) return;
            // tapSent is cleared whatever the reply, so record can be pressed again.
            tapSent = false;
            if (reply == null || !reply.ok) {
                status.setText("第 " + (point + 1) + " 点记录失败：" + reason(reply) + "，请重试");
            } else if (++point < POINTS.length) {
                showPoint();
            } else {
                startCheck();
                // The early return skips the updateControls call below, which startCheck has
                // already made.
                return;
            }
            updateControls();
        });
    }

    private void startCheck() {
        step = Step.CHECK;
        status.setText("XY 标定已保存，正在进行点击自检…");
        updateControls();
        Intent check = new Intent(this, ArmXYSelfTestActivity.class);
        check.putExtra(ArmXYSelfTestActivity.EXTRA_CALIBRATION_FLOW, true);
        // The result returns under REQUEST_CHECK.
        startActivityForResult(check, REQUEST_CHECK);
    }

    /** Both landscape orientations get the phone's landscape size before the landscape check. */
    private void startLandscape() {
        step = Step.LANDSCAPE;
        DisplayMetrics metrics = client.screenMetrics();
        // Landscape width is the longer side and height the shorter one, so a 1080×2400 portrait
        // screen gives 2400×1080.
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        status.setText("正在设置横屏尺寸…");
        updateControls();
        // Orientations 1 and 2 are set one after the other; the second is sent only after the
        // first succeeds, and any failure leaves step at LANDSCAPE so the button retries the whole
        // chain.
        client.setOrientationResolution(1, width, height, first -> {
            if (first == null || !first.ok) { landscapeFailed(first); return; }
            client.setOrientationResolution(2, width, height, second -> {
                if (second == null || !second.ok) { landscapeFailed(second); return; }
                Intent check = new Intent(this, ArmXYSelfTestActivity.class);
                check.putExtra(ArmXYSelfTestActivity.EXTRA_LANDSCAPE_MODE, true);
                check.putExtra(ArmXYSelfTestActivity.EXTRA_CALIBRATION_FLOW, true);
                startActivityForResult(check, REQUEST_LANDSCAPE);
            });
        });
    }

    private void landscapeFailed(ArmProtocol.Reply reply) {
        status.setText("设置横屏尺寸失败：" + reason(reply));
        updateControls();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        boolean ok = result == RESULT_OK;
        if (request == REQUEST_Z) {
            if (ok) beginXY();
            else status.setText("Z 轴校准未完成，可重试或离开");
        } else if (request == REQUEST_CHECK) {
            if (ok) {
                step = Step.PORTRAIT_DONE;
                // RESULT_OK is set as soon as portrait is done, so the caller sees success even if
                // landscape is skipped or fails.
                setResult(RESULT_OK);
                status.setText("竖屏校准完成。可继续横屏校准，或点“离开”结束");
            } else status.setText("点击自检未通过，请重新校准 XY");
        } else if (request == REQUEST_LANDSCAPE) {
            if (ok) { step = Step.DONE; status.setText("横屏校准完成"); }
            else status.setText("横屏自检未通过，可重试或离开");
        }
        updateControls();
    }

    private void updateControls() {
        // action is null until buildView has run, and observe can deliver a change before then.
        if (action == null) return;
        boolean idle = client.connected && !client.busy;
        if (step == Step.Z) action.setText("重试 Z 校准");
        else if (step == Step.XY) action.setText(xyReady ? "记录第 " + (point + 1) + " 点" : "重试");
        else if (step == Step.CHECK) action.setText("重新校准 XY");
        else if (step == Step.PORTRAIT_DONE) action.setText("横屏校准");
        else if (step == Step.LANDSCAPE) action.setText("重试横屏校准");
        else action.setText("完成");
        // In DONE the button always stays enabled so the user can leave; otherwise it needs an
        // idle connection, no pending tap and no active jog.
        action.setEnabled(step == Step.DONE || (idle && !tapSent && !jog.isActive()));
        // A held stick keeps its state, so it is not disabled in the middle of a drag.
        if (!joystick.isHeld()) joystick.setEnabled(step == Step.XY && xyReady && !tapSent && client.connected);
    }

    /**
     * Reply callback for the jog: only failures replace the status text.
     */
    private void show(ArmProtocol.Reply reply) {
        if (reply != null && !reply.ok) status.setText(reply.body);
        updateControls();
    }

    private static String reason(ArmProtocol.Reply reply) {
        return reply == null ? "设备无响应" : reply.body;
    }

    /** A disconnect drops the point in progress, so it is taken again after reconnecting. */
    @Override public void onChanged() {
        runOnUiThread(() -> {
            // Only a disconnect during a tap or a jog resets the point; the point index stays, so
            // the same point is taken again.
            if (!client.connected && step == Step.XY && (tapSent || jog.isActive())) {
                handler.removeCallbacks(tapNotSeen);
                tapSent = false;
                joystick.release();
                jog.stop(null);
                status.setText(client.status + "，请重新连接后重试本点");
            }
            updateControls();
        });
    }

    /**
     * Observes again on resume and refreshes the controls from the current client state.
     */
    @Override protected void onResume() { super.onResume(); client.observe(this); updateControls(); }

    /**
     * Releasing the stick and stopping the jog on pause keeps the head from moving while the
     * screen is not shown.
     */
    @Override protected void onPause() { joystick.release(); jog.stop(null); super.onPause(); }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Losing focus stops any jog; regaining it reapplies the immersive flags, which the system
        // may have cleared.
        if (focus) hideBars(); else { joystick.release(); jog.stop(null); }
    }

    /**
     * Drops a pending tapNotSeen so it cannot run after the activity is gone.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }

    private void hideBars() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Adding 0.5 before truncating rounds positive values, e.g. 18 dp at density 2.75 gives 50 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /** The contact area; in the point step it marks where the head should tap. */
    private final class TouchArea extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TouchArea() { super(ArmCalibrationActivity.this); setBackgroundColor(0xFFE1F5EC); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(18));
            paint.setColor(0xFF15594E);
            // No target is drawn until the old XY mapping has been cleared in the point step.
            if (step != Step.XY || !xyReady) {
                canvas.drawText("校准触碰区", getWidth() / 2f, getHeight() / 2f, paint);
                return;
            }
            // The target sits at fractions of the view size; for point index 1 on a 1000×800 area
            // it is at (800, 160).
            float x = POINTS[point][0] * getWidth(), y = POINTS[point][1] * getHeight();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(0xFF29977D);
            canvas.drawCircle(x, y, dp(24), paint);
            canvas.drawLine(x - dp(32), y, x + dp(32), y, paint);
            canvas.drawLine(x, y - dp(32), x, y + dp(32), paint);
            paint.setStyle(Paint.Style.FILL);
            // The label sits 52 dp below the target's center, under the crosshair.
            canvas.drawText("第 " + (point + 1) + " 点", x, y + dp(52), paint);
        }
    }
}
