/*
 * Drives an arm over BLE to tap screen targets and checks where the phone registers each touch,
 * either as ten spread-out random points or as three taps at one given coordinate. After onCreate,
 * prepareDirection waits until the display and surface match the requested orientation, sends that
 * orientation to the client, and then beginTest records the visible screen space and builds the
 * targets. Each point runs startPoint, then startRepeatTap in repeat mode, then executeTap, and
 * finally finishPointIfReady. finishPointIfReady needs both the tap reply and the captured
 * ACTION_DOWN before it scores the point and schedules the next one. The phase field gates the
 * callbacks so late replies, touches and delayed runnables are dropped. A failure or completion
 * writes client.lastResult and the activity result.
 */
package com.melnovo.nextap.arm;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Locale;
import java.util.Random;

/** Guided portrait and landscape 10-point tap test. */
public class ArmXYSelfTestActivity extends ArmCalibrationPage
        implements ArmBleClient.Listener {
    /**
     * Intent extra keys read in onCreate. The target coordinates are floats in the client's screen
     * space and are only used when repeat mode is set.
     */
    public static final String EXTRA_REPEAT_MODE = "repeat_mode";
    public static final String EXTRA_LANDSCAPE_MODE = "landscape_mode";
    public static final String EXTRA_CALIBRATION_FLOW = "calibration_flow";
    public static final String EXTRA_TARGET_X = "target_x";
    public static final String EXTRA_TARGET_Y = "target_y";

    /**
     * Sizes every per-point array, so REPEAT_COUNT must not exceed it.
     */
    private static final int TEST_COUNT = 10;
    private static final int REPEAT_COUNT = 3;
    /**
     * Fraction of the visible width and height kept free at each edge. For example, with visible
     * bounds 0..1080 in X, random targets fall within 129.6..950.4.
     */
    private static final float MARGIN = 0.12f;
    /**
     * Distance from the target to the approach point that startRepeatTap moves to before each
     * repeat tap.
     */
    private static final float REPEAT_APPROACH_PX = 120f;
    /**
     * Largest per-axis error for a point to count as a strict pass in the ten-point test, and the
     * largest X or Y spread for a pass in repeat mode.
     */
    private static final float TOLERANCE_PX = 2f;

    /**
     * PREPARE lasts until the orientation is confirmed. RUNNING is the gap between points and
     * WAITING the time a tap is outstanding. DONE and ERROR are final: fail ignores both.
     */
    private enum Phase { PREPARE, RUNNING, WAITING, DONE, ERROR }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private ArmBleClient client;
    private SelfTestSurface surface;
    private Button finishButton;

    private boolean repeatMode;
    private boolean landscapeMode;
    private boolean orientationPending;
    private boolean calibrationFlow;
    private float repeatTargetX;
    private float repeatTargetY;
    /**
     * Set when startRepeatTap is granted the lock. releaseRepeatLock clears it only when it
     * actually sends UNLOCK.
     */
    private boolean ownsLock;

    /**
     * Per-point results indexed by pointIndex; only the first testCount entries are filled.
     */
    private float[] targetX = new float[TEST_COUNT];
    private float[] targetY = new float[TEST_COUNT];
    private float[] actualXs = new float[TEST_COUNT];
    private float[] actualYs = new float[TEST_COUNT];
    private float[] errorXs = new float[TEST_COUNT];
    private float[] errorYs = new float[TEST_COUNT];
    private float[] pointErrors = new float[TEST_COUNT];
    /**
     * Index of the point in progress. It is also the number of finished points, which onDraw marks
     * green.
     */
    private int pointIndex;
    private int testCount = TEST_COUNT;
    private int strictPassCount;
    private float maxError;
    private float totalError;
    /**
     * Body of the last tap reply, kept only for the per-point log line.
     */
    private String tapPlan = "";
    private Phase phase = Phase.PREPARE;
    private String detail = "";

    /**
     * Per-point handshake flags, reset together in startPoint. resultSent keeps a point from being
     * scored twice.
     */
    private boolean tapStarted;
    private boolean tapFinished;
    private boolean touchCaptured;
    private boolean resultSent;
    private float actualX;
    private float actualY;
    private int screenWidth;
    private int screenHeight;
    private float visibleLeft;
    private float visibleTop;
    private float visibleRight;
    private float visibleBottom;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (getActionBar() != null) getActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemBars();
        client = ArmBleClient.get(this);
        client.observe(this);
        repeatMode = getIntent().getBooleanExtra(EXTRA_REPEAT_MODE, false);
        calibrationFlow = getIntent().getBooleanExtra(EXTRA_CALIBRATION_FLOW, false);
        landscapeMode = getIntent().getBooleanExtra(EXTRA_LANDSCAPE_MODE, false);
        setRequestedOrientation(landscapeMode
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // NaN as the default makes a missing coordinate fail the isFinite check in beginTest when
        // repeat mode is on.
        repeatTargetX = getIntent().getFloatExtra(EXTRA_TARGET_X, Float.NaN);
        repeatTargetY = getIntent().getFloatExtra(EXTRA_TARGET_Y, Float.NaN);
        testCount = repeatMode ? REPEAT_COUNT : TEST_COUNT;

        surface = new SelfTestSurface();
        // Keeps only the first ACTION_DOWN while a tap is outstanding. It converts view
        // coordinates to screen space through the client, so they are compared in the same space
        // as the targets. Every event is consumed, so stray touches never reach other handlers.
        surface.setOnTouchListener((view, event) -> {
            if (phase != Phase.WAITING || !tapStarted || touchCaptured) return true;
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
            touchCaptured = true;
            actualX = client.screenXFromView(surface, event.getX());
            actualY = client.screenYFromView(surface, event.getY());
            finishPointIfReady();
            return true;
        });

        FrameLayout root = new FrameLayout(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        finishButton = new Button(this);
        finishButton.setText("\u7ed3\u675f");
        finishButton.setVisibility(View.GONE);
        finishButton.setOnClickListener(v -> finishPage());
        FrameLayout.LayoutParams finishParams = new FrameLayout.LayoutParams(
                dp(112), dp(52), Gravity.TOP | Gravity.RIGHT);
        finishParams.setMargins(0, dp(18), dp(18), 0);
        root.addView(finishButton, finishParams);
        setContentView(root);
        // Posted so the surface has been laid out before its size and screen space are measured.
        surface.post(() -> prepareDirection(0));
    }

    private void prepareDirection(int attempt) {
        // orientationPending blocks re-entry from the posts that onConfigurationChanged makes
        // while a setOrientation request is outstanding.
        if (isFinishing() || phase != Phase.PREPARE || orientationPending) return;
        int rotation = client.displayRotationDegrees();
        int target = ArmBleClient.orientationForRotation(rotation);
        ArmBleClient.ScreenSpace space = client.screenSpace(surface);
        // The accepted orientation codes are 0 in portrait and 1 or 2 in landscape, and the same
        // rule is checked again in beginTest and screenCoordinatesMatch.
        boolean directionOk = landscapeMode
                ? target == 1 || target == 2
                : target == 0;
        boolean axesOk = landscapeMode
                ? space.width > space.height && surface.getWidth() > surface.getHeight()
                : space.height > space.width && surface.getHeight() > surface.getWidth();
        if (!directionOk || !axesOk || !space.isUsable()) {
            detail = landscapeMode ? "\u6b63\u5728\u5207\u6362\u6a2a\u5c4f..." : "\u6b63\u5728\u5207\u6362\u7ad6\u5c4f...";
            surface.invalidate();
            // Retries every 100 ms. After 50 retries, roughly five seconds, the test fails instead
            // of waiting any longer.
            if (attempt >= 50) {
                fail(landscapeMode ? "\u624b\u673a\u672a\u80fd\u5207\u6362\u5230\u6a2a\u5c4f" : "\u624b\u673a\u672a\u80fd\u5207\u6362\u5230\u7ad6\u5c4f");
                return;
            }
            handler.postDelayed(() -> prepareDirection(attempt + 1), 100L);
            return;
        }
        orientationPending = true;
        // The reply may arrive after the page has finished or has left PREPARE, so it is discarded
        // in those cases.
        client.setOrientation(target, reply -> {
            orientationPending = false;
            if (isFinishing() || isDestroyed() || phase != Phase.PREPARE) return;
            if (reply == null || !reply.ok) {
                fail(reply == null ? "\u65e0\u6cd5\u8bbe\u7f6e\u5c4f\u5e55\u65b9\u5411" : reply.body);
                return;
            }
            beginTest();
        });
    }

    private void finishPage() {
        // Pending runnables are removed first, so a delayed startPoint or touch timeout cannot run
        // after the page is closing.
        handler.removeCallbacksAndMessages(null);
        if (phase == Phase.RUNNING || phase == Phase.WAITING) client.stop();
        releaseRepeatLock();
        if (phase != Phase.DONE) setResult(RESULT_CANCELED);
        finish();
    }

    private void updateFinishButton() {
        if (finishButton == null) return;
        finishButton.setVisibility((phase == Phase.DONE || phase == Phase.ERROR)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs after the orientation reply, when the display may have rotated again. If the direction
     * is wrong, it falls back to polling, because the phase is still PREPARE.
     */
    private void beginTest() {
        if (isFinishing() || phase != Phase.PREPARE) return;
        if (!client.connected) { fail("\u84dd\u7259\u5df2\u65ad\u5f00"); return; }
        ArmBleClient.ScreenSpace space = client.screenSpace(surface);
        boolean currentDirectionOk = landscapeMode
                ? (client.orientationForCurrentDisplay() == 1
                || client.orientationForCurrentDisplay() == 2)
                && space.width > space.height && surface.getWidth() > surface.getHeight()
                : client.orientationForCurrentDisplay() == 0
                && space.width < space.height && surface.getWidth() < surface.getHeight();
        if (!currentDirectionOk) {
            prepareDirection(0);
            return;
        }
        // The width and height are stored before the usability check. Together with the bounds
        // below they form the baseline that screenCoordinatesMatch compares against.
        screenWidth = space.width;
        screenHeight = space.height;
        if (!space.isUsable()) { fail("\u65e0\u6cd5\u8bfb\u53d6\u6709\u6548\u5c4f\u5e55\u5c3a\u5bf8"); return; }
        visibleLeft = space.left;
        visibleTop = space.top;
        visibleRight = space.right;
        visibleBottom = space.bottom;
        // The repeat target must lie inside the half-open visible bounds: the left and top edges
        // are included, the right and bottom edges are not.
        if (repeatMode && (!Float.isFinite(repeatTargetX) || !Float.isFinite(repeatTargetY)
                || repeatTargetX < visibleLeft || repeatTargetX >= visibleRight
                || repeatTargetY < visibleTop || repeatTargetY >= visibleBottom)) {
            fail("\u6307\u5b9a\u5750\u6807\u4e0d\u5728\u5f53\u524d\u9875\u9762\u7684\u53ef\u89e6\u6478\u533a\u57df\u5185");
            return;
        }
        Log.i("ArmXYSelfTest", "screen space: " + space);
        generateTargets();
        // Totals are reset here so the summary numbers cover only this run.
        maxError = 0f; totalError = 0f; strictPassCount = 0; pointIndex = 0;
        phase = Phase.RUNNING;
        updateFinishButton();
        startPoint();
    }

    private void generateTargets() {
        if (repeatMode) {
            for (int i = 0; i < testCount; i++) {
                targetX[i] = repeatTargetX;
                targetY[i] = repeatTargetY;
            }
            return;
        }
        float width = visibleRight - visibleLeft, height = visibleBottom - visibleTop;
        float minX = visibleLeft + width * MARGIN, maxX = visibleRight - width * MARGIN;
        float minY = visibleTop + height * MARGIN, maxY = visibleBottom - height * MARGIN;
        // Rejection sampling: a point closer than 40 px to an earlier one is redrawn. After 100
        // draws the last one is kept, even if it is still too close.
        for (int i = 0; i < testCount; i++) {
            int tries = 0;
            do {
                targetX[i] = minX + random.nextFloat() * (maxX - minX);
                targetY[i] = minY + random.nextFloat() * (maxY - minY);
                tries++;
            } while (tries < 100 && tooCloseToPrevious(i));
        }
    }

    /**
     * Uses the Euclidean distance against all earlier targets only, so the first target is never
     * rejected.
     */
    private boolean tooCloseToPrevious(int current) {
        for (int i = 0; i < current; i++) {
            if (Math.hypot(targetX[i] - targetX[current], targetY[i] - targetY[current]) < 40)
                return true;
        }
        return false;
    }

    private void startPoint() {
        if (isFinishing()) return;
        if (phase != Phase.RUNNING) return;
        // Checked before every point, so a rotation or layout change between points stops the arm
        // and fails the test.
        if (!screenCoordinatesMatch()) {
            client.stop();
            fail(landscapeMode ? "\u5c4f\u5e55\u65b9\u5411\u6216\u5c3a\u5bf8\u6539\u53d8\uff0c\u8bf7\u4fdd\u6301\u6a2a\u5c4f\u540e\u91cd\u65b0\u6d4b\u8bd5"
                    : "\u5c4f\u5e55\u65b9\u5411\u6216\u5c3a\u5bf8\u6539\u53d8\uff0c\u8bf7\u4fdd\u6301\u7ad6\u5c4f\u540e\u91cd\u65b0\u6d4b\u8bd5");
            return;
        }
        // A busy client means a previous command has not finished, and a new tap would overlap it.
        if (!client.connected || client.busy) {
            fail(client.connected ? "\u8bbe\u5907\u4ecd\u5728\u6267\u884c\u4e0a\u4e00\u6761\u547d\u4ee4" : "\u84dd\u7259\u5df2\u65ad\u5f00");
            return;
        }
        // Entering WAITING here lets the touch listener and finishPointIfReady accept results for
        // this point.
        tapStarted = true; tapFinished = false; touchCaptured = false;
        resultSent = false; tapPlan = ""; phase = Phase.WAITING;
        updateFinishButton();
        detail = String.format(Locale.US, "\u7b2c %d / %d \u70b9\uff0c\u76ee\u6807 (%.1f, %.1f)",
                pointIndex + 1, testCount, targetX[pointIndex], targetY[pointIndex]);
        surface.invalidate();
        if (repeatMode) startRepeatTap();
        else executeTap();
    }

    /**
     * Picks an approach point 120 px above and left of the target. On an axis where that would be
     * within 12 px of the left or top edge, it uses the opposite side. Both coordinates are then
     * clamped 1 px inside the bounds. For example, target (50, 600) with left 0 gives X -70, which
     * becomes 170, so the approach point is (170, 480).
     */
    private void startRepeatTap() {
        float approachX = repeatTargetX - REPEAT_APPROACH_PX;
        if (approachX < visibleLeft + 12f) approachX = repeatTargetX + REPEAT_APPROACH_PX;
        float approachY = repeatTargetY - REPEAT_APPROACH_PX;
        if (approachY < visibleTop + 12f) approachY = repeatTargetY + REPEAT_APPROACH_PX;
        approachX = Math.max(visibleLeft + 1f, Math.min(visibleRight - 1f, approachX));
        approachY = Math.max(visibleTop + 1f, Math.min(visibleBottom - 1f, approachY));
        final String move = String.format(Locale.US, "MOVE %.3f %.3f 0", approachX, approachY);
        // Each repeat tap takes the 30 s lock, moves to the approach point and only then taps.
        // This way all three taps reach the target from the same place.
        client.lock(30_000L, lock -> {
            if (lock == null || !lock.ok) { fail(lock == null ? "\u65e0\u6cd5\u9501\u5b9a\u5f53\u524d\u624b\u673a\u64cd\u4f5c" : lock.body); return; }
            ownsLock = true;
            client.command(move, 30_000L, reply -> {
                if (reply == null || !reply.ok) {
                    fail(reply == null ? "\u79fb\u5230\u6d4b\u8bd5\u8d77\u70b9\u6ca1\u6709\u8fd4\u56de\u7ed3\u679c" : reply.body);
                    return;
                }
                executeTap();
            });
        });
    }

    private void executeTap() {
        if (phase != Phase.WAITING) return;
        // The check is repeated because the lock and move in repeat mode take time, during which
        // the screen may have changed.
        if (!screenCoordinatesMatch()) {
            client.stop();
            fail(landscapeMode ? "\u5c4f\u5e55\u65b9\u5411\u6216\u5c3a\u5bf8\u6539\u53d8\uff0c\u8bf7\u4fdd\u6301\u6a2a\u5c4f\u540e\u91cd\u65b0\u6d4b\u8bd5"
                    : "\u5c4f\u5e55\u65b9\u5411\u6216\u5c3a\u5bf8\u6539\u53d8\uff0c\u8bf7\u4fdd\u6301\u7ad6\u5c4f\u540e\u91cd\u65b0\u6d4b\u8bd5");
            return;
        }
        client.tapScreen(targetX[pointIndex], targetY[pointIndex], 20, reply -> {
            // Set even when the reply fails, and fail has already moved the phase out of WAITING.
            tapFinished = true;
            if (reply == null || !reply.ok) {
                fail(reply == null ? "\u673a\u68b0\u70b9\u51fb\u6ca1\u6709\u8fd4\u56de\u7ed3\u679c" : reply.body);
                return;
            }
            tapPlan = reply.body;
            finishPointIfReady();
            // The touch may also come just after the reply; one still missing 2 s later never
            // reached the screen, and the point fails.
            int point = pointIndex;
            handler.postDelayed(() -> {
                if (phase == Phase.WAITING && pointIndex == point && !touchCaptured)
                    fail("\u5c4f\u5e55\u6ca1\u6709\u6536\u5230\u673a\u68b0\u70b9\u51fb");
            }, 2000L);
        });
    }

    /**
     * Called from both the tap reply and the touch listener. Whichever arrives second does the
     * scoring.
     */
    private void finishPointIfReady() {
        if (phase != Phase.WAITING || !tapFinished || !touchCaptured || resultSent) return;
        resultSent = true;
        float dx = actualX - targetX[pointIndex];
        float dy = actualY - targetY[pointIndex];
        // The error is the larger absolute axis error. For example, dx 1.5 and dy -2.5 give 2.5,
        // which exceeds the 2 px tolerance.
        float error = Math.max(Math.abs(dx), Math.abs(dy));
        Log.i("ArmXYSelfTest", String.format(Locale.US,
                "point=%d target=(%.1f,%.1f) actual=(%.1f,%.1f) error=(%.1f,%.1f) %s",
                pointIndex + 1, targetX[pointIndex], targetY[pointIndex],
                actualX, actualY, dx, dy, tapPlan));
        actualXs[pointIndex] = actualX;
        actualYs[pointIndex] = actualY;
        errorXs[pointIndex] = dx;
        errorYs[pointIndex] = dy;
        pointErrors[pointIndex] = error;
        maxError = Math.max(maxError, error);
        totalError += error;
        if (error <= TOLERANCE_PX) strictPassCount++;

        pointIndex++;
        if (pointIndex >= testCount) {
            phase = Phase.DONE;
            updateFinishButton();
            boolean pass;
            // Repeat mode judges the spread, not the offset. Actual X values 500.0, 501.5 and
            // 499.8 give a range of 1.7 and pass, even if the average is far from the target.
            if (repeatMode) {
                float rangeX = range(actualXs, testCount), rangeY = range(actualYs, testCount);
                float averageX = average(actualXs, testCount), averageY = average(actualYs, testCount);
                pass = Math.max(rangeX, rangeY) <= TOLERANCE_PX;
                client.lastResult = String.format(Locale.US,
                        "\u540c\u70b9\u4e09\u6b21\uff1a\u5e73\u5747\u504f\u79fb(%+.1f,%+.1f)px\uff0c\u79bb\u6563\u8303\u56f4 X %.1f / Y %.1f px",
                        averageX - repeatTargetX, averageY - repeatTargetY, rangeX, rangeY);
                releaseRepeatLock();
            } else {
                // All ten points must each be within tolerance.
                pass = strictPassCount == testCount;
                client.lastResult = String.format(Locale.US,
                        "\u70b9\u51fb\u81ea\u68c0\u5b8c\u6210\uff1a%d/10 \u5728 \u00b1%.0f px \u5185\uff0c\u6700\u5927\u8bef\u5dee %.1f px\uff0c\u5e73\u5747\u8bef\u5dee %.1f px",
                        strictPassCount, TOLERANCE_PX, maxError, totalError / testCount);
            }
            surface.invalidate();
            setResult(pass ? RESULT_OK : RESULT_CANCELED);
            // Only a passing run in the calibration flow closes itself. Otherwise the summary
            // stays until the finish button is pressed.
            if (pass && calibrationFlow) handler.postDelayed(this::finish, 600L);
            return;
        }
        phase = Phase.RUNNING;
        updateFinishButton();
        surface.invalidate();
        // The 450 ms pause separates consecutive taps before the next point starts.
        handler.postDelayed(this::startPoint, 450L);
    }

    private void fail(String message) {
        // Returns at once in ERROR or DONE, so only the first failure message is shown and a
        // finished run is not overwritten.
        if (phase == Phase.ERROR || phase == Phase.DONE) return;
        phase = Phase.ERROR;
        updateFinishButton();
        detail = message;
        client.lastResult = "\u70b9\u51fb\u81ea\u68c0\u5931\u8d25\uff1a" + message;
        releaseRepeatLock();
        surface.invalidate();
        setResult(RESULT_CANCELED);
    }

    @Override public void onChanged() {
        // fail updates views, so it is posted to the UI thread.
        if (!client.connected && phase != Phase.DONE)
            runOnUiThread(() -> fail("\u84dd\u7259\u5df2\u65ad\u5f00"));
    }

    @Override public void onBackPressed() {
        // Stops the arm only while a point is in progress, then releases the lock and reports
        // cancel unless the run completed.
        if (phase == Phase.WAITING || phase == Phase.RUNNING) client.stop();
        releaseRepeatLock();
        if (phase != Phase.DONE) setResult(RESULT_CANCELED);
        finish();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releaseRepeatLock();
        // Detaches this page from the shared client so it gets no further change events.
        client.observe(null);
        super.onDestroy();
    }

    private void releaseRepeatLock() {
        // When the client is busy or disconnected, nothing is sent and ownsLock stays true, so a
        // later call such as the one in onDestroy can still try.
        if (!ownsLock || !client.connected || client.busy) return;
        ownsLock = false;
        client.command("UNLOCK", 3_000L, releaseReply -> { });
    }

    /**
     * Expects count of at least 1; both callers pass testCount.
     */
    private static float average(float[] values, int count) {
        float sum = 0f;
        for (int i = 0; i < count; i++) sum += values[i];
        return sum / count;
    }

    /**
     * Returns the maximum minus the minimum of the first count values.
     */
    private static float range(float[] values, int count) {
        float min = values[0], max = values[0];
        for (int i = 1; i < count; i++) {
            min = Math.min(min, values[i]);
            max = Math.max(max, values[i]);
        }
        return max - min;
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) hideSystemBars();
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        hideSystemBars();
        // In PREPARE a change only restarts polling. Mid-run it aborts, because the recorded
        // screen space no longer holds.
        if (phase == Phase.PREPARE) surface.post(() -> prepareDirection(0));
        else if (phase == Phase.RUNNING || phase == Phase.WAITING) {
            client.stop();
            fail(landscapeMode ? "\u5c4f\u5e55\u914d\u7f6e\u6539\u53d8\uff0c\u8bf7\u4fdd\u6301\u6a2a\u5c4f\u540e\u91cd\u65b0\u6d4b\u8bd5"
                    : "\u5c4f\u5e55\u914d\u7f6e\u6539\u53d8\uff0c\u8bf7\u4fdd\u6301\u7ad6\u5c4f\u540e\u91cd\u65b0\u6d4b\u8bd5");
        }
    }

    /**
     * Compares against the values stored in beginTest by exact equality. Any change in
     * orientation, size or visible bounds between points counts as a mismatch.
     */
    private boolean screenCoordinatesMatch() {
        ArmBleClient.ScreenSpace space = client.screenSpace(surface);
        int currentOrientation = client.orientationForCurrentDisplay();
        boolean directionOk = landscapeMode
                ? currentOrientation == 1
                || currentOrientation == 2
                : currentOrientation == 0;
        boolean axesOk = landscapeMode
                ? space.width > space.height && surface.getWidth() > surface.getHeight()
                : space.height > space.width && surface.getHeight() > surface.getWidth();
        // The client's session orientation must also agree with the display, not just the display
        // with the requested mode.
        return directionOk && client.sessionOrientation() == currentOrientation
                && space.width == screenWidth && space.height == screenHeight
                && axesOk
                && space.left == visibleLeft && space.top == visibleTop
                && space.right == visibleRight && space.bottom == visibleBottom;
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Converts dp to pixels and rounds to the nearest int for layout sizes.
     */
    private int dp(int value) {
        return (int)(value * getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Draws progress from the activity's fields. Targets are stored in screen coordinates, so they
     * are shifted by the view's on-screen origin before drawing.
     */
    private final class SelfTestSurface extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        SelfTestSurface(){super(ArmXYSelfTestActivity.this);setBackgroundColor(Color.rgb(12,16,22));text.setTextAlign(Paint.Align.CENTER);setFocusable(true);}
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int[] origin = new int[2]; getLocationOnScreen(origin);
            for (int i = 0; i < pointIndex; i++) {
                fill.setColor(0x884CAF50); canvas.drawCircle(targetX[i] - origin[0], targetY[i] - origin[1], dp(10), fill);
            }
            // The active target ring is hidden once the run ends or fails.
            if (pointIndex < testCount && phase != Phase.ERROR && phase != Phase.DONE) {
                float x = targetX[pointIndex] - origin[0], y = targetY[pointIndex] - origin[1];
                fill.setColor(0x6633B5E5); ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(dp(3));
                ring.setColor(0xFFFFC107); canvas.drawCircle(x, y, dp(24), fill); canvas.drawCircle(x, y, dp(24), ring);
            }
            text.setColor(Color.WHITE); text.setTextSize(dp(20));
            String title = phase == Phase.DONE
                    ? (repeatMode ? "\u540c\u70b9\u4e09\u6b21\u6d4b\u8bd5\u5b8c\u6210"
                    : landscapeMode ? "\u6a2a\u5c4f 10 \u70b9\u81ea\u68c0\u5b8c\u6210" : "\u7ad6\u5c4f 10 \u70b9\u81ea\u68c0\u5b8c\u6210")
                    : phase == Phase.ERROR ? "\u70b9\u51fb\u81ea\u68c0\u5931\u8d25"
                    : repeatMode ? "\u540c\u70b9\u4e09\u6b21\u7cbe\u5ea6\u6d4b\u8bd5"
                    : landscapeMode ? "\u6a2a\u5c4f 10 \u70b9\u70b9\u51fb\u81ea\u68c0" : "\u7ad6\u5c4f 10 \u70b9\u70b9\u51fb\u81ea\u68c0";
            canvas.drawText(title, getWidth()/2f, getHeight()*0.47f, text);
            text.setTextSize(dp(16));
            if (phase == Phase.DONE) { drawSummary(canvas); return; }
            if (phase == Phase.ERROR) {
                // Wraps each line of the error detail to the view width. An empty line only
                // advances y.
                String[] lines = detail.split("\\n"); float y = getHeight()*0.52f;
                float maxWidth = getWidth() - dp(24);
                for (String line : lines) {
                    if (line.length() == 0) { y += text.getTextSize() * 1.25f; continue; }
                    int offset = 0;
                    while (offset < line.length()) {
                        int count = text.breakText(line, offset, line.length(), true, maxWidth, null);
                        // Forcing at least one character keeps the loop moving when not even one
                        // fits.
                        if (count < 1) count = 1;
                        canvas.drawText(line, offset, offset + count, getWidth()/2f, y, text);
                        y += text.getTextSize() * 1.25f; offset += count;
                    }
                }
                return;
            }
            String message = detail.length()==0
                    ? "\u6b63\u5728\u6d4b\u8bd5\u7b2c "+(pointIndex+1)+" / "+testCount+" \u70b9\uff0c\u8bf7\u52ff\u89e6\u78b0\u5c4f\u5e55"
                    : detail + "\uff0c\u8bf7\u52ff\u89e6\u78b0\u5c4f\u5e55";
            canvas.drawText(message, getWidth()/2f, getHeight()*0.52f, text);
        }
        private void drawSummary(Canvas canvas) {
            text.setTextAlign(Paint.Align.LEFT); text.setTextSize(dp(15)); text.setColor(Color.WHITE);
            // The text alignment is restored to CENTER because onDraw draws its title with the
            // shared paint.
            if (repeatMode) { drawRepeatSummary(canvas); text.setTextAlign(Paint.Align.CENTER); return; }
            String header = String.format(Locale.US,
                    "\u4e25\u683c\u901a\u8fc7 %d/10\uff08\u00b1%.0f px\uff09  \u00b7  \u6700\u5927 %.1f px  \u00b7  \u5e73\u5747 %.1f px",
                    strictPassCount, TOLERANCE_PX, maxError, totalError/testCount);
            canvas.drawText(header, dp(18), getHeight()*0.52f, text);
            text.setTextSize(dp(13)); float y = getHeight()*0.52f + text.getTextSize()*1.8f;
            for (int i = 0; i < testCount; i++) {
                String line = String.format(Locale.US,
                        "%02d \u76ee\u6807(%4.0f,%4.0f) \u5b9e\u9645(%4.0f,%4.0f) \u8bef\u5dee(%+4.1f,%+4.1f) max=%4.1f",
                        i+1, targetX[i], targetY[i], actualXs[i], actualYs[i], errorXs[i], errorYs[i], pointErrors[i]);
                text.setColor(pointErrors[i] <= TOLERANCE_PX ? 0xFFB9F6CA : 0xFFFFCCBC);
                canvas.drawText(line, dp(18), y, text); y += text.getTextSize() * 1.55f;
            }
            text.setTextAlign(Paint.Align.CENTER);
        }
        private void drawRepeatSummary(Canvas canvas) {
            float averageX = average(actualXs, testCount), averageY = average(actualYs, testCount);
            float rangeX = range(actualXs, testCount), rangeY = range(actualYs, testCount);
            float y = getHeight()*0.52f;
            String header = String.format(Locale.US,
                    "\u76ee\u6807 (%.1f, %.1f)  \u5e73\u5747\u843d\u70b9 (%.1f, %.1f)",
                    repeatTargetX, repeatTargetY, averageX, averageY);
            canvas.drawText(header, dp(18), y, text); y += text.getTextSize()*1.7f;
            canvas.drawText(String.format(Locale.US,
                    "\u5e73\u5747\u504f\u79fb (%+.1f, %+.1f) px  \u00b7  \u79bb\u6563\u8303\u56f4 X %.1f / Y %.1f px",
                    averageX-repeatTargetX, averageY-repeatTargetY, rangeX, rangeY), dp(18), y, text);
            text.setTextSize(dp(14)); y += text.getTextSize()*2f;
            for (int i = 0; i < testCount; i++) {
                String line = String.format(Locale.US,
                        "\u7b2c %d \u6b21  \u5b9e\u9645 (%.1f, %.1f)  \u504f\u79fb (%+.1f, %+.1f) px",
                        i+1, actualXs[i], actualYs[i], errorXs[i], errorYs[i]);
                canvas.drawText(line, dp(18), y, text); y += text.getTextSize()*1.7f;
            }
        }
        /**
         * Unrounded dp conversion used only for drawing sizes.
         */
        private float dp(int value){return value*getResources().getDisplayMetrics().density;}
    }
}
