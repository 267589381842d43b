package com.melnovo.nextap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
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
import standin.StandInArm;

/** The app started on the phone with the stand-in arm beside it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;
    protected StandInArm arm;
    protected ArmBleClient client;

    @Before public void startApp() {
        phone = Phone.start();
        arm = phone.arm;
        client = ArmBleClient.get(phone.app);
    }

    @After public void stopApp() { phone.shutdown(); }

    /** Connects from the home screen, as a user does after the first scan. */
    protected void connect() {
        click("连接");
        assertTrue(phone.until(() -> client.connected && !client.busy, 5_000));
        phone.run(200);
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

    protected String text(String startsWith) {
        View view = find(phone.top().getWindow().getDecorView(), startsWith, true);
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
