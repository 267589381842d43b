/*
 * Runs repeated rectangle-tracing accuracy rounds with the arm and scores the touch samples its
 * head leaves on a full-screen surface. onCreate builds the surface and a finish button, then
 * posts prepare, which checks the connection and calibration, reads the screen space and places
 * the target rectangle. startRound picks a start point, takes the lock and hands a fixed command
 * list to runStroke, which sends one command per ok reply and calls finishRound after the last
 * one. finishRound releases the lock, scores the samples the touch listener collected and
 * schedules the next round, so rounds repeat until end is called by a failure, a disconnect or the
 * finish button. The running and ended flags gate sampling, drawing and every callback, and
 * ownsLock records whether an UNLOCK is still owed.
 */
package com.melnovo.nextap.arm;

import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Locale;
import java.util.Random;

/**
 * Continuous accuracy test: each round moves the head from a fresh random start to a rectangle,
 * strokes around it with the head down, and scores the touch samples edge by edge.
 */
public class ArmContinuousAccuracyActivity extends ArmCalibrationPage
        implements ArmBleClient.Listener {
    /** The same inclusive tolerance as the tap self-test. */
    private static final float TOLERANCE_PX = 2f;
    /**
     * Duration given to each AMOVE command, so each side of the rectangle is one 500 ms move.
     */
    private static final int EDGE_MS = 500;
    /**
     * Pause between a scored round and the next startRound; it is posted on handler so end can
     * cancel it.
     */
    private static final long NEXT_ROUND_MS = 600L;
    private static final String TAG = "ArmAccuracy";

    /**
     * Main-looper handler used only for the delayed next round; end and onDestroy clear it so no
     * round starts after the run stops.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private ArmBleClient client;
    private AccuracySurface surface;
    /** The target rectangle and visible bounds, in screen pixels. */
    private float left, top, right, bottom;
    private float boundsLeft, boundsTop, boundsRight, boundsBottom;
    /**
     * NaN until the first round; it is passed back to AccuracyTestPoint.choose as the previous
     * start, and onDraw skips the start marker while it is not finite.
     */
    private float startX = Float.NaN, startY = Float.NaN;
    /**
     * A new collector is made for every round, and the touch listener feeds it only while running
     * is true.
     */
    private RectangleAccuracy accuracy;
    /**
     * rounds counts started rounds and is incremented before the stroke runs; passed counts rounds
     * whose largest edge error was within TOLERANCE_PX.
     */
    private int rounds, passed;
    /**
     * ended never goes back to false, so once end has run, startRound, runStroke and end itself
     * all return early; ownsLock is set only after a successful lock reply.
     */
    private boolean running, ended, ownsLock;
    /** What runs now, and the last round's result, which stays shown while the next one runs. */
    private String detail = "正在准备…", summary = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (getActionBar() != null) getActionBar().hide();
        // Keeps the screen on for the whole run and removes the status bar; hideSystemBars sets
        // the immersive flags again each time focus returns.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemBars();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        client = ArmBleClient.get(this);
        // Registers this page for onChanged; onDestroy passes null to detach it.
        client.observe(this);
        surface = new AccuracySurface();
        surface.setOnTouchListener((view, event) -> {
            // Every sample of the stroke counts, including the historical points of a move.
            if (!running || accuracy == null) return true;
            // Historical points are added first, oldest to newest, then the current point, so
            // samples keep their order; each is converted from view to screen pixels so it can be
            // compared with the rectangle.
            for (int h = 0; h < event.getHistorySize(); h++) {
                accuracy.add(client.screenXFromView(surface, event.getHistoricalX(h)),
                        client.screenYFromView(surface, event.getHistoricalY(h)));
            }
            accuracy.add(client.screenXFromView(surface, event.getX()),
                    client.screenYFromView(surface, event.getY()));
            return true;
        });
        FrameLayout root = new FrameLayout(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Button finishButton = new Button(this);
        finishButton.setText("结束");
        finishButton.setOnClickListener(v -> finishPage());
        // The button is 112 by 52 dp in the top-right corner, with 18 dp margins from the top and
        // right edges.
        FrameLayout.LayoutParams finishParams = new FrameLayout.LayoutParams(
                dp(112), dp(52), Gravity.TOP | Gravity.RIGHT);
        finishParams.setMargins(0, dp(18), dp(18), 0);
        root.addView(finishButton, finishParams);
        setContentView(root);
        // Posted so the surface is laid out before its bounds are read.
        surface.post(this::prepare);
    }

    private void prepare() {
        if (isFinishing()) return;
        // The checks run in order, and each failure ends the run with its reason shown on the
        // surface instead of starting a round.
        if (!client.connected) { end("蓝牙已断开"); return; }
        if (!client.calibrated) { end("请先完成当前手机的 XY 校准"); return; }
        ArmBleClient.ScreenSpace space = client.screenSpace(surface);
        if (!space.isUsable()) { end("无法读取有效屏幕尺寸"); return; }
        boundsLeft = space.left; boundsTop = space.top;
        boundsRight = space.right; boundsBottom = space.bottom;
        float width = boundsRight - boundsLeft, height = boundsBottom - boundsTop;
        // The rectangle is inset 30% from the left and right and 40% from the top and 30% from the
        // bottom, so it sits below centre; with bounds 0..1000 wide and 0..2000 high it spans x
        // 300..700 and y 800..1400.
        left = boundsLeft + width * 0.3f; right = boundsRight - width * 0.3f;
        top = boundsTop + height * 0.4f; bottom = boundsBottom - height * 0.3f;
        startRound();
    }

    /** LOCK, MOVE to the start, MOVE to the first corner, DOWN, AMOVE round the corners, UP, UNLOCK. */
    private void startRound() {
        // Guards the delayed call from finishRound in case the run ended or the page is closing
        // before it fires.
        if (ended || isFinishing()) return;
        // A command still in progress ends the run rather than being queued behind it.
        if (!client.connected || client.busy) {
            end(client.connected ? "设备仍在执行上一条命令" : "蓝牙已断开");
            return;
        }
        // The previous start, NaN on the first round, is passed to choose; a null result ends the
        // run.
        AccuracyTestPoint.Point start = AccuracyTestPoint.choose(random, boundsLeft, boundsTop,
                boundsRight, boundsBottom, left, top, right, bottom, startX, startY);
        if (start == null) { end("无法选择测试起点"); return; }
        startX = start.x;
        startY = start.y;
        // The collector is replaced before running is set, so no sample from an earlier round
        // reaches the new score.
        accuracy = new RectangleAccuracy(left, top, right, bottom);
        running = true;
        // Counted here, before the stroke; onDraw subtracts one while running so its count shows
        // only finished rounds.
        rounds++;
        detail = String.format(Locale.US, "第 %d 轮，起点 (%.0f, %.0f)，请勿触碰屏幕", rounds, startX, startY);
        surface.invalidate();
        // Both MOVE commands carry 0 as their last field; the four AMOVE commands go top-right,
        // bottom-right, bottom-left and back to top-left, which closes the rectangle clockwise on
        // a screen whose y grows downward.
        String[] stroke = {
                String.format(Locale.US, "MOVE %.3f %.3f 0", startX, startY),
                String.format(Locale.US, "MOVE %.3f %.3f 0", left, top),
                "DOWN",
                String.format(Locale.US, "AMOVE %.3f %.3f %d", right, top, EDGE_MS),
                String.format(Locale.US, "AMOVE %.3f %.3f %d", right, bottom, EDGE_MS),
                String.format(Locale.US, "AMOVE %.3f %.3f %d", left, bottom, EDGE_MS),
                String.format(Locale.US, "AMOVE %.3f %.3f %d", left, top, EDGE_MS),
                "UP"};
        // The stroke starts only after an ok lock reply; a null reply or a refusal ends the run
        // with that reply's body as the reason.
        client.lock(30_000L, lock -> {
            if (lock == null || !lock.ok) { end(lock == null ? "无法锁定当前手机操作" : lock.body); return; }
            // Set before the first command so that end or finishRound will send UNLOCK.
            ownsLock = true;
            runStroke(stroke, 0);
        });
    }

    private void runStroke(String[] stroke, int index) {
        // A reply that arrives after end sends no further commands.
        if (ended) return;
        // Reaching the end of the array means the final UP was acknowledged.
        if (index == stroke.length) { finishRound(); return; }
        // Each command is sent only after the previous one returned ok, so the arm gets the stroke
        // strictly in order.
        client.command(stroke[index], 30_000L, reply -> {
            if (reply == null || !reply.ok) {
                end(reply == null ? "设备没有返回结果" : reply.body);
                return;
            }
            runStroke(stroke, index + 1);
        });
    }

    private void finishRound() {
        // Cleared before scoring so that touches arriving late are not added to this round.
        running = false;
        // The lock is given back before the next round asks for it again in startRound.
        releaseLock();
        RectangleAccuracy.Result last = accuracy.result();
        // A side with no samples ends the whole run rather than counting as a failed round.
        if (!last.complete) { end("触摸采样不完整：有边没有采到触点"); return; }
        // The comparison is inclusive, so an error of exactly 2.0 px passes.
        boolean pass = last.maxEdgeError <= TOLERANCE_PX;
        if (pass) passed++;
        // summary stays on screen under detail until the next round's result replaces it.
        summary = String.format(Locale.US, "第 %d 轮：偏移 X %+.1f / Y %+.1f px\n最大边误差 %.1f px，%s，起点 (%.0f, %.0f)",
                rounds, last.offsetX, last.offsetY, last.maxEdgeError, pass ? "通过" : "未通过", startX, startY);
        Log.i(TAG, summary);
        surface.invalidate();
        handler.postDelayed(this::startRound, NEXT_ROUND_MS);
    }

    /** Ends the run with its reason on the surface. */
    private void end(String reason) {
        // Repeated calls do nothing, so the first reason stays shown.
        if (ended) return;
        ended = true;
        running = false;
        // Cancels a pending next round.
        handler.removeCallbacksAndMessages(null);
        detail = reason;
        Log.i(TAG, "连续精度测试结束：" + reason);
        releaseLock();
        surface.invalidate();
    }

    private void finishPage() {
        // The arm is stopped only while a round is moving it.
        if (running) client.stop();
        end("已结束");
        finish();
    }

    private void releaseLock() {
        // UNLOCK is sent only when this page holds the lock and the client is connected and not
        // busy; ownsLock is cleared first so a second call sends nothing more, and the reply is
        // ignored.
        if (!ownsLock || !client.connected || client.busy) return;
        ownsLock = false;
        client.command("UNLOCK", 3_000L, ignored -> { });
    }

    @Override public void onChanged() {
        // Posted to the UI thread because end changes the state that touch, draw and reply
        // callbacks read.
        if (!client.connected && !ended) runOnUiThread(() -> end("蓝牙已断开"));
    }

    @Override public void onBackPressed() { finishPage(); }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) hideSystemBars();
    }

    @Override protected void onDestroy() {
        // Drops any pending round and detaches the page from the client so onChanged is no longer
        // called on it.
        handler.removeCallbacksAndMessages(null);
        client.observe(null);
        super.onDestroy();
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Rounds to the nearest pixel; 18 dp at density 2.75 gives 49.5 + 0.5, which truncates to 50.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5F); }

    /**
     * Draws the rectangle, start marker and text; activity state is kept in screen pixels and
     * converted to view coordinates here.
     */
    private final class AccuracySurface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        AccuracySurface() {
            super(ArmContinuousAccuracyActivity.this);
            setBackgroundColor(Color.rgb(12, 16, 22));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The view's position on screen is subtracted from every screen-pixel value; with the
            // view at (0, 48), a rectangle top of 800 is drawn at y 752.
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            // left and right stay 0 until prepare sets them, so nothing is drawn before then.
            if (right > left) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(0xFFFFC107);
                canvas.drawRect(left - origin[0], top - origin[1], right - origin[0], bottom - origin[1], paint);
            }
            paint.setStyle(Paint.Style.FILL);
            if (Float.isFinite(startX)) {
                paint.setColor(0x6633B5E5);
                canvas.drawCircle(startX - origin[0], startY - origin[1], dp(12), paint);
            }
            paint.setColor(Color.WHITE);
            paint.setTextSize(dp(20));
            canvas.drawText(ended ? "连续精度测试结束" : "连续精度测试", getWidth() / 2f, getHeight() * 0.17f, paint);
            paint.setTextSize(dp(14));
            canvas.drawText(detail, getWidth() / 2f, getHeight() * 0.22f, paint);
            canvas.drawText(String.format(Locale.US, "已完成 %d 轮，通过 %d 轮（±%.0f px）",
                    rounds - (running ? 1 : 0), passed, TOLERANCE_PX),
                    getWidth() / 2f, getHeight() * 0.26f, paint);
            // summary holds up to two lines separated by a newline, each drawn 1.3 text heights
            // below the previous, starting at 30% of the view's height.
            String[] lines = summary.split("\n");
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], getWidth() / 2f, getHeight() * 0.30f + i * paint.getTextSize() * 1.3f, paint);
            }
        }
    }
}
