/*
 * Runs the portrait tap self-test after calibration and checks its result code, then the repeat
 * mode reached through 同点三次测试 on the control screen. runPortraitSelfTest starts the self-test
 * screen directly, waits until child 1 of the first child of its content view becomes visible, and
 * returns the result the screen set. The first test changes the arm's calibration through CAL DUMP
 * and CAL LOAD to show that a small shift fails the test, and that a shift off the glass fails it
 * too. findEdit and collect find the dialog's input fields in layout order.
 */
package com.melnovo.nextap.arm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melnovo.nextap.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tap self-test in portrait, and its repeat mode from the control screen. */
public class SelfTestTest extends AppTest {
    @Before public void calibrated() {
        connect();
        calibrate();
    }

    private int runPortraitSelfTest() {
        Activity home = phone.top();
        // The phone picks up this start on its next step and pushes the new screen, so run(100)
        // must pass before top() returns it.
        home.startActivity(new Intent(home, ArmXYSelfTestActivity.class));
        phone.run(100);
        Activity test = phone.top();
        assertTrue(test instanceof ArmXYSelfTestActivity);
        ViewGroup root = (ViewGroup) test.findViewById(android.R.id.content);
        // The finish control is found by position, child 1 of the content view's first child, so a
        // change to that layout breaks this lookup.
        View finish = ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        assertTrue(phone.until(() -> finish.getVisibility() == View.VISIBLE, 30_000));
        // The code is read while the screen is still open, so it is whatever the test set once the
        // finish control appeared.
        return shadowOf(test).getResultCode();
    }

    @Test public void passesWithAGoodCalibrationAndFailsWithASkewedOne() {
        assertEquals(Activity.RESULT_OK, runPortraitSelfTest());
        ((Activity) phone.top()).finish();
        phone.run(100);
        // The firmware's mapping is shifted by 2 mm, as if the phone had been moved after calibrating.
        String[] c = new String[1];
        client.command("CAL DUMP", 5_000L, reply -> c[0] = reply.fields.get("C"));
        phone.run(100);
        // C is a comma-separated list. Index 3 is raised by 2, the 2 mm shift named above, and the
        // list goes back space-separated in CAL LOAD.
        String[] values = c[0].split(",");
        values[3] = String.valueOf(Double.parseDouble(values[3]) + 2);
        client.command("CAL LOAD " + String.join(" ", values), 5_000L, null);
        phone.run(100);
        assertEquals(Activity.RESULT_CANCELED, runPortraitSelfTest());
        ((Activity) phone.top()).finish();
        phone.run(100);
        // Shifted past the glass, the head's taps never reach the screen: the test ends, failed.
        values[3] = String.valueOf(Double.parseDouble(values[3]) + 100);
        client.command("CAL LOAD " + String.join(" ", values), 5_000L, null);
        phone.run(100);
        assertEquals(Activity.RESULT_CANCELED, runPortraitSelfTest());
    }

    @Test public void repeatModeFromTheControlScreen() {
        click("完整设备操作");
        click("同点三次测试");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        phone.run(100);
        // The point first offered by the dialog lies off the screen, so the app shows a toast and
        // stays on the control screen.
        assertEquals("坐标超出当前屏幕范围", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof ArmControlActivity);
        // The Z wheel's session holds the lock until the control screen is left.
        ArmZJoystickView wheel = find(phone.top().getWindow().getDecorView(), ArmZJoystickView.class);
        phone.touch(wheel, MotionEvent.ACTION_DOWN, 0.5f, 0.95f);
        phone.run(300);
        phone.touch(wheel, MotionEvent.ACTION_UP, 0.5f, 0.95f);
        // The wheel is pressed and released here so that its session holds the lock when the
        // repeat test starts from this screen.
        phone.run(5_000);

        click("同点三次测试");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText x = findEdit(dialog.getWindow().getDecorView(), 0), y = findEdit(dialog.getWindow().getDecorView(), 1);
        x.setText("120");
        y.setText("200");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        phone.run(100);
        Activity test = phone.top();
        assertTrue(test instanceof ArmXYSelfTestActivity);
        // Three TAP commands at (120, 200), written with three decimals, must reach the arm within
        // 20 s; only that prefix is matched.
        assertTrue(phone.until(() -> arm.received.stream().filter(b -> b.startsWith("TAP 120.000 200.000")).count() == 3, 20_000));
        phone.run(500);
        // The extra 500 ms lets the screen set its result after the third tap.
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
    }

    private static EditText findEdit(View root, int index) {
        // Fields are numbered in pre-order, so in this dialog index 0 is X and index 1 is Y.
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(root, found);
        return (EditText) found.get(index);
    }

    private static void collect(View root, java.util.List<View> found) {
        if (root instanceof EditText) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), found);
        }
    }
}
