/*
 * Base class for Robolectric tests that run the app on a Phone with an arm attached: before each
 * test it starts ReleaseServer and Phone and picks up the phone's arm and the app's ArmBleClient,
 * and after each test it shuts the phone down. The helpers drive the screens the way a user would:
 * click finds a view by exact text in the top activity, clicks it and lets the phone run briefly,
 * and text finds a view by prefix. connect, calibrateZ, jogTo, record and calibrate build on each
 * other into a full calibration from the home screen; calibrateZ must run first because it stores
 * page, which jogTo and calibrate read.
 */
package com.melnovo.nextap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melnovo.nextap.arm.ArmBleClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;
import standin.ReleaseServer;
import standin.StandInArm;

/** The app started on the phone with the stand-in arm beside it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;
    protected StandInArm arm;
    protected ArmBleClient client;
    protected ReleaseServer release;
    /**
     * Set by calibrateZ to the XY page; jogTo reads its joystick and calibrate waits until it is
     * on top again.
     */
    protected android.app.Activity page;

    @Before public void startApp() throws Exception {
        release = ReleaseServer.start();
        phone = Phone.start();
        arm = phone.arm;
        // The tests read connected, busy, state and other fields from this client to check what
        // the app sees.
        client = ArmBleClient.get(phone.app);
    }

    @After public void stopApp() { phone.shutdown(); }

    /** Connects from the home screen, as a user does after the first scan. */
    protected void connect() {
        click("连接");
        // Waits up to 5 s of phone time for the connection to finish with no command pending, then
        // runs the phone 200 ms more before returning.
        assertTrue(phone.until(() -> client.connected && !client.busy, 5_000));
        phone.run(200);
    }

    /** The head starts over the Z page's contact area; the probe comes down until it touches. */
    protected void calibrateZ() {
        // The calibration flow is expected to open ArmZTouchActivity first.
        assertTrue(phone.top() instanceof com.melnovo.nextap.arm.ArmZTouchActivity);
        click("触控头校准");
        assertTrue(phone.until(() -> text("(2/2) 继续校准 XY") != null, 5_000));
        click("(2/2) 继续校准 XY");
        phone.run(300);
        page = phone.top();
    }

    /** Steers the head with the page's joystick to (x, y) mm, as a user watching it would. */
    protected void jogTo(double x, double y) {
        com.melnovo.nextap.arm.ArmJoystickView stick = find(page.getWindow().getDecorView(), com.melnovo.nextap.arm.ArmJoystickView.class);
        // Deflection radius in pixels; for a 400 px square stick it is 0.43 × 400 × 0.7 = 120.4.
        float radius = 0.43f * Math.min(stick.getWidth(), stick.getHeight()) * 0.7f;
        // Touch positions are passed as fractions of the view size; the press starts half the
        // radius right of centre.
        phone.touch(stick, MotionEvent.ACTION_DOWN, 0.5f + radius * 0.5f / stick.getWidth(), 0.5f);
        // At most 400 steps of 40 ms, so a jog gives up after 16 s of phone time.
        for (int i = 0; i < 400; i++) {
            double[] head = arm.head();
            double dx = x - head[0], dy = y - head[1], distance = Math.hypot(dx, dy);
            // Close enough once the head is within 0.2 mm of the target.
            if (distance < 0.2) break;
            // Deflection shrinks near the target: 10 mm or more gives full deflection 1.0, 1 mm
            // gives 0.12 + 0.88 × 0.15 = 0.252, and the floor is 0.164.
            double raw = 0.12 + 0.88 * Math.min(1, 0.05 + distance / 10);
            // The unit vector toward the target, scaled by deflection and radius, is turned into
            // fractions of the stick's width and height around its centre.
            phone.touch(stick, MotionEvent.ACTION_MOVE, (float) (0.5 + raw * dx / distance * radius / stick.getWidth()),
                    (float) (0.5 + raw * dy / distance * radius / stick.getHeight()));
            phone.run(40);
        }
        // Releasing at the centre, then running 300 ms, lets the jog stop before the point is
        // recorded.
        phone.touch(stick, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        phone.run(300);
    }

    protected void record(int point, double x, double y) {
        jogTo(x, y);
        // Button labels count from 1 while point indexes count from 0.
        click("记录第 " + (point + 1) + " 点");
        phone.run(500);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth-first in child order, so the first match in layout order wins.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The whole portrait calibration from the home screen, back on the home screen after. */
    protected void calibrate() {
        click("校准设备");
        calibrateZ();
        // Three points in mm: two share y = 62 and two share x = 52.
        record(0, 52, 62);
        record(1, 90, 62);
        record(2, 52, 90);
        // Waits up to 30 s for the XY page to be the top activity again after the third point.
        assertTrue(phone.until(() -> phone.top() == page, 30_000));
        click("离开");
        phone.run(300);
    }

    protected void click(String label) {
        View view = find(phone.top().getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        phone.run(50);
    }

    /** The first view whose text is the given text, or starts with it when prefix is set. */
    protected static View find(View root, String text) { return find(root, text, false); }

    protected static View find(View root, String text, boolean prefix) {
        // With prefix the view's text must start with the given text; otherwise it must match
        // exactly.
        if (root instanceof TextView && (prefix ? ((TextView) root).getText().toString().startsWith(text)
                : ((TextView) root).getText().toString().equals(text))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the open dialog's field and presses its positive button. */
    protected void answerDialog(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null value leaves the field as it is and only confirms.
        if (value != null) ((EditText) findEdit(dialog.getWindow().getDecorView())).setText(value);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        phone.run(300);
    }

    private static View findEdit(View root) {
        if (root instanceof EditText) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findEdit(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the full text of the first view whose text starts with the given prefix, or null
     * when none matches.
     */
    protected String text(String startsWith) {
        View view = find(phone.top().getWindow().getDecorView(), startsWith, true);
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
