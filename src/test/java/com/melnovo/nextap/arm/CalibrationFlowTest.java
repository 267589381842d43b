package com.melnovo.nextap.arm;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melnovo.nextap.AppTest;

import org.junit.Before;
import org.junit.Test;

/** 校准设备 with the stand-in arm: Z, three XY points, and the self-test. */
public class CalibrationFlowTest extends AppTest {
    private ArmCalibrationActivity page;

    @Before public void openCalibration() {
        connect();
        click("校准设备");
    }

    /** The head starts over the Z page's contact area; the probe comes down until it touches. */
    private void calibrateZ() {
        assertTrue(phone.top() instanceof ArmZTouchActivity);
        click("触控头校准");
        assertTrue(phone.until(() -> text("(2/2) 继续校准 XY") != null, 5_000));
        click("(2/2) 继续校准 XY");
        phone.run(300);
        page = phone.top();
    }

    /** Steers the head with the page's joystick to (x, y) mm, as a user watching it would. */
    private void jogTo(double x, double y) {
        ArmJoystickView stick = find(page.getWindow().getDecorView(), ArmJoystickView.class);
        float radius = 0.43f * Math.min(stick.getWidth(), stick.getHeight()) * 0.7f;
        phone.touch(stick, MotionEvent.ACTION_DOWN, 0.5f + radius * 0.5f / stick.getWidth(), 0.5f);
        for (int i = 0; i < 400; i++) {
            double[] head = arm.head();
            double dx = x - head[0], dy = y - head[1], distance = Math.hypot(dx, dy);
            if (distance < 0.2) break;
            double raw = 0.12 + 0.88 * Math.min(1, 0.05 + distance / 10);
            phone.touch(stick, MotionEvent.ACTION_MOVE, (float) (0.5 + raw * dx / distance * radius / stick.getWidth()),
                    (float) (0.5 + raw * dy / distance * radius / stick.getHeight()));
            phone.run(40);
        }
        phone.touch(stick, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        phone.run(300);
    }

    private void record(int point, double x, double y) {
        jogTo(x, y);
        click("记录第 " + (point + 1) + " 点");
        phone.run(500);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void wholeFlowEndsCalibrated() {
        calibrateZ();
        record(0, 52, 62);
        record(1, 90, 62);
        record(2, 52, 90);
        assertTrue(phone.top() instanceof ArmXYSelfTestActivity);
        assertTrue(phone.until(() -> phone.top() == page, 30_000));
        assertTrue(text("竖屏校准完成") != null);
        assertTrue(client.calibrated);
        // The landscape check turns the phone; the arm taps in landscape pixels through ORIENT.
        click("横屏校准");
        assertTrue(phone.top() instanceof ArmXYSelfTestActivity);
        assertTrue(phone.until(() -> phone.top() == page, 30_000));
        assertNotNull(text("横屏校准完成"));
        click("离开");
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(page).getResultCode());
        assertNotNull(text("当前手机已校准"));
    }

    @Test public void aRefusedPointIsRecordedAgain() {
        calibrateZ();
        record(0, 52, 62);
        record(1, 90, 62);
        record(2, 71, 62);
        assertTrue(text("第 3 点记录失败").contains("DEGENERATE"));
        record(2, 52, 90);
        assertTrue(phone.top() instanceof ArmXYSelfTestActivity);
    }

    @Test public void cancelledZStepWaitsToRetry() {
        ((Activity) phone.top()).onBackPressed();
        phone.run(300);
        page = phone.top();
        assertNotNull(text("Z 轴校准未完成"));
        click("重试 Z 校准");
        assertTrue(phone.top() instanceof ArmZTouchActivity);
    }
}
