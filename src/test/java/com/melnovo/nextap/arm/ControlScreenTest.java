/*
 * Exercises the control screen's XY joystick, Z wheel, two speed bars and the home and stop
 * buttons, checking the exact command strings the arm receives and their order. view() finds the
 * n-th view of a given type by a depth-first walk of the decor view. since() slices arm.received
 * from a mark taken before a gesture, so each assertion sees only what that gesture caused. Order
 * matters throughout: LOCK comes before HOME and HOME before the first JOGV, the stopping JOGV
 * comes before UNLOCK, and each SET sits between LOCK 10000 and UNLOCK.
 */
package com.melnovo.nextap.arm;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.melnovo.nextap.AppTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** 完整设备操作 with the stand-in arm: the XY joystick, the Z wheel, the bars, home and stop. */
public class ControlScreenTest extends AppTest {
    private ArmControlActivity control;

    @Before public void openControl() {
        connect();
        click("完整设备操作");
        control = phone.top();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(View root, Class<T> type, int index) {
        List<View> found = new java.util.ArrayList<>();
        collect(root, type, found);
        return (T) found.get(index);
    }

    private static void collect(View root, Class<?> type, List<View> found) {
        if (type.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), type, found);
        }
    }

    /**
     * The result is a subList view of arm.received, so callers take a fresh one after each run
     * instead of keeping an old view while the list grows.
     */
    private List<String> since(int mark) { return arm.received.subList(mark, arm.received.size()); }

    @Test public void zWheelPulsesDownAndUpThenKeepsAndReleasesTheLock() {
        ArmZJoystickView wheel = view(control.getWindow().getDecorView(), ArmZJoystickView.class, 0);
        int mark = arm.received.size();
        // Pressing at 95% of the wheel's height, near its bottom, must give the slow pulse ZJOG
        // 192 1600. Dragging to 5%, near the top, gives the fast pulse in the other direction,
        // ZJOG -1920 16000.
        phone.touch(wheel, MotionEvent.ACTION_DOWN, 0.5f, 0.95f);
        phone.run(300);
        assertTrue(since(mark).contains("LOCK 30000"));
        assertTrue(since(mark).toString(), since(mark).contains("ZJOG 192 1600"));
        phone.touch(wheel, MotionEvent.ACTION_MOVE, 0.5f, 0.05f);
        phone.run(300);
        assertTrue(since(mark).contains("ZJOG -1920 16000"));
        phone.touch(wheel, MotionEvent.ACTION_UP, 0.5f, 0.05f);
        phone.run(2_500);
        // Only commands after the last JOGHOLD STOP are checked. While the screen stays open the
        // lock is kept with LOCK KEEP and not released; leaving through 返回 releases it.
        List<String> afterRelease = since(arm.received.lastIndexOf("JOGHOLD STOP"));
        assertTrue(afterRelease.contains("LOCK KEEP"));
        assertFalse(afterRelease.contains("UNLOCK"));
        click("‹  返回");
        phone.run(300);
        assertTrue(since(mark).contains("UNLOCK"));
    }

    @Test public void zWheelIsRefusedWhileXyJogs() {
        ArmJoystickView stick = view(control.getWindow().getDecorView(), ArmJoystickView.class, 0);
        ArmZJoystickView wheel = view(control.getWindow().getDecorView(), ArmZJoystickView.class, 0);
        phone.touch(stick, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
        phone.run(100);
        int mark = arm.received.size();
        // These are raw coordinates near the wheel's bottom, dispatched straight to the wheel
        // while the joystick is still held in a jog.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, wheel.getHeight() - 2, 0));
        phone.run(300);
        for (String body : since(mark)) assertFalse(body, body.startsWith("ZJOG"));
    }

    @Test public void xyJoystickHomesFirstThenJogsAtTheFeedAndStopsOnRelease() {
        ArmJoystickView stick = view(control.getWindow().getDecorView(), ArmJoystickView.class, 0);
        int mark = arm.received.size();
        // Pressing at 0.9 of the width on the middle line pushes right, so the expected jog is
        // JOGV 40.000 0.000, with Y at zero.
        phone.touch(stick, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
        phone.run(1_000);
        List<String> sent = since(mark);
        assertTrue(sent.indexOf("HOME") < sent.indexOf("JOGV 40.000 0.000"));
        // HOME must come after LOCK 30000, so homing runs under the lock.
        assertTrue(sent.indexOf("HOME") > sent.indexOf("LOCK 30000"));
        phone.touch(stick, MotionEvent.ACTION_UP, 0.9f, 0.5f);
        phone.run(300);
        sent = since(mark);
        // From the last stopping JOGV to the last UNLOCK nothing else is sent: on release, motion
        // stops first and then the lock is freed.
        assertEquals(List.of("JOGV 0.000 0.000", "UNLOCK"), sent.subList(sent.lastIndexOf("JOGV 0.000 0.000"),
                sent.lastIndexOf("UNLOCK") + 1));
    }

    @Test public void speedBarsWriteUnderALock() {
        SeekBar xy = view(control.getWindow().getDecorView(), SeekBar.class, 0);
        SeekBar z = view(control.getWindow().getDecorView(), SeekBar.class, 1);
        for (SeekBar bar : new SeekBar[]{xy, z}) {
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Each bar is tapped at 75% of its width; the progress this produces is read back
                // afterwards rather than assumed.
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * 0.75f, bar.getHeight() / 2f, 0));
            }
            phone.run(300);
        }
        // feed is 40 plus the XY bar's progress, and the Z base rate is 100 plus 100 per step of
        // progress; for example, progress 3 on the Z bar gives SET zbasehz 400.
        int feed = 40 + xy.getProgress(), zBase = 100 + z.getProgress() * 100;
        for (String set : new String[]{"SET feed " + feed, "SET zbasehz " + zBase}) {
            int at = arm.received.indexOf(set);
            // Each SET must sit directly between LOCK 10000 and UNLOCK; if the SET is missing,
            // indexOf gives -1 and subList throws.
            assertEquals(set, List.of("LOCK 10000", set, "UNLOCK"), arm.received.subList(at - 1, at + 2));
        }
        // The new Z rate must also appear as a string in client.state under zBaseHz.
        assertEquals(String.valueOf(zBase), client.state.get("zBaseHz"));
    }

    @Test public void homeAfterConfirmingAndStop() {
        click("回零");
        // 回零 only opens a confirmation; HOME goes out only after its positive button is pressed.
        assertFalse(arm.received.contains("HOME"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        phone.run(600);
        assertTrue(arm.received.contains("HOME"));
        click("停止");
        assertTrue(arm.received.subList(arm.received.lastIndexOf("HOME"), arm.received.size()).contains("STOP"));
        assertEquals("急停命令已发送", text("急停命令已发送"));
    }
}
