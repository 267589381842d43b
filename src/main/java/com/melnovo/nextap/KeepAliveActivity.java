/*
 * Shows a screen of settings checks that affect the app's background service, rebuilt on every
 * resume from KeepAliveDiagnostics.inspect. The resulting snapshot is held in a field, so the
 * counters, the item groups, the guidance dialogs and the copied report all read the same check.
 * Items are split into two cards by whether their state is MANUAL. Tapping an item opens a dialog
 * that can route to a settings screen through a chain of intent fallbacks. All views are built in
 * code by small helpers that take sizes in dp.
 */
package com.melnovo.nextap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovo.nextap.KeepAliveDiagnostics.Action;
import com.melnovo.nextap.KeepAliveDiagnostics.Item;
import com.melnovo.nextap.KeepAliveDiagnostics.Snapshot;
import com.melnovo.nextap.KeepAliveDiagnostics.State;

import java.text.DateFormat;
import java.util.Date;

public final class KeepAliveActivity extends Activity {
    /**
     * Palette shared by every helper; GREEN, AMBER and MUTED also mark OK, ATTENTION and the
     * remaining states in the counters and item rows.
     */
    private static final int INK = Color.rgb(25, 43, 38);
    private static final int MUTED = Color.rgb(112, 127, 120);
    private static final int GREEN = Color.rgb(24, 112, 84);
    private static final int AMBER = Color.rgb(157, 91, 18);
    private static final int SURFACE = Color.rgb(245, 247, 244);

    /**
     * Vertical root placed inside the ScrollView; refresh empties and refills it and casts its
     * parent back to that ScrollView.
     */
    private LinearLayout content;
    /**
     * Replaced on each refresh; addGroup and copyReport read it, so refresh must run before them.
     */
    private Snapshot snapshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From O_MR1 on, the light navigation bar flag is set over the pale surface; older
        // versions get a dark INK bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(INK);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(SURFACE);
        // Lets the content fill the screen height even when it is shorter than the viewport.
        scroll.setFillViewport(true);
        content = column();
        content.setPadding(dp(20), dp(16), dp(20), dp(28));
        scroll.addView(content);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rerunning the check here picks up changes made in system settings screens opened from
        // this page.
        refresh();
    }

    private void refresh() {
        snapshot = KeepAliveDiagnostics.inspect(this);
        // Read before the views are removed, so the posted scrollTo at the end can restore the
        // position.
        int scrollY = ((ScrollView) content.getParent()).getScrollY();
        content.removeAllViews();

        LinearLayout top = row();
        Button back = button("‹ 返回", false);
        back.setOnClickListener(view -> finish());
        top.addView(back);
        TextView title = text("保活自检", 23, INK);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        top.addView(title, insetWeight(14));
        content.addView(top, margins(0, 0, 0, 20));

        LinearLayout hero = card();
        hero.addView(text("后台运行设置", 17, INK));
        hero.addView(text("检查可能影响 NexTap 本地服务的系统设置", 13, MUTED),
                margins(0, 8, 0, 16));
        LinearLayout stats = row();
        stats.addView(count(snapshot.count(State.OK), "正常", GREEN), weight());
        stats.addView(count(snapshot.count(State.ATTENTION), "需调整", AMBER), weight());
        // UNKNOWN and MANUAL share the third counter; for example, 2 unknown and 3 manual items
        // show 5.
        stats.addView(count(snapshot.count(State.UNKNOWN) + snapshot.count(State.MANUAL), "待确认", MUTED),
                weight());
        hero.addView(stats);
        // checkedAt is passed to Date as epoch milliseconds and shown as a local time of day.
        hero.addView(text("检测时间：" + DateFormat.getTimeInstance().format(
                new Date(snapshot.checkedAt)), 11, MUTED), margins(0, 16, 0, 14));
        LinearLayout actions = row();
        Button rescan = button("重新检测", true);
        rescan.setOnClickListener(view -> refresh());
        actions.addView(rescan, weight());
        Button copy = button("复制结果", false);
        copy.setOnClickListener(view -> copyReport());
        actions.addView(copy, insetWeight(8));
        hero.addView(actions);
        content.addView(hero, margins(0, 0, 0, 20));

        // The two calls split items on the MANUAL state, so each item appears in exactly one
        // group.
        addGroup("系统自动检测", false);
        addGroup("手动检查", true);
        TextView note = text("手动项目无法通过系统接口确认。自检反映当前设置，不能保证应用始终在后台运行。",
                12, MUTED);
        content.addView(note, margins(2, 0, 2, 0));
        // Keep the scroll position after the views have been rebuilt
        content.post(() -> ((ScrollView) content.getParent()).scrollTo(0, scrollY));
    }

    private LinearLayout count(int value, String label, int color) {
        LinearLayout layout = column();
        TextView number = text(String.valueOf(value), 28, color);
        number.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        layout.addView(number);
        layout.addView(text(label, 12, MUTED));
        return layout;
    }

    /**
     * Adds a header and a card listing, in snapshot order, only the items whose MANUAL state
     * matches manual; when none match, the header and an empty card are still added.
     */
    private void addGroup(String name, boolean manual) {
        content.addView(text(name, 14, MUTED), margins(2, 0, 0, 10));
        LinearLayout group = card();
        group.setPadding(dp(16), 0, dp(16), 0);
        boolean first = true;
        for (Item item : snapshot.items) {
            if ((item.state == State.MANUAL) != manual) continue;
            // A divider goes before each item but the first, so n items get n - 1 dividers.
            if (!first) {
                View divider = new View(this);
                divider.setBackgroundColor(Color.rgb(231, 236, 230));
                group.addView(divider, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
            }
            first = false;
            LinearLayout itemView = row();
            itemView.setPadding(0, dp(16), 0, dp(16));
            // The null content layer makes the ripple show only on touch, and the rounded white
            // mask clips it to 8dp corners.
            itemView.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(Color.argb(28, 24, 112, 84)),
                    null, rounded(Color.WHITE, 8)));

            LinearLayout labels = column();
            labels.addView(text(item.title, 15, INK));
            // OK is green with a check mark, ATTENTION is amber with "!", and UNKNOWN and MANUAL
            // are muted with a dot.
            int statusColor = item.state == State.OK ? GREEN
                    : item.state == State.ATTENTION ? AMBER : MUTED;
            String prefix = item.state == State.OK ? "✓  " : item.state == State.ATTENTION
                    ? "!  " : "·  ";
            labels.addView(text(prefix + item.status, 12, statusColor), margins(0, 6, 8, 0));
            itemView.addView(labels, weight());
            itemView.addView(text("›", 22, MUTED));
            itemView.setOnClickListener(view -> showGuidance(item));
            group.addView(itemView);
        }
        content.addView(group, margins(0, 0, 0, 20));
    }

    /**
     * Starts from the item's summary; for MANUAL items it appends either instructions for locking
     * the app in recents or the guide KeepAliveDiagnostics.vendorGuide returns for this device's
     * manufacturer and brand.
     */
    private void showGuidance(Item item) {
        String message = item.summary();
        if (item.state == State.MANUAL) {
            if (item.action == Action.RECENTS) {
                message += "\n\n打开最近任务，找到 NexTap 卡片。根据机型长按卡片、点击卡片菜单或下拉，寻找“锁定”或锁图标。部分系统没有此功能。";
            } else {
                message += "\n\n" + KeepAliveDiagnostics.vendorGuide(Build.MANUFACTURER,
                        Build.BRAND);
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setMessage(message)
                .setNegativeButton("关闭", null);
        // RECENTS items get only the close button; every other action also gets a button that
        // leads to openSettings.
        if (item.action != Action.RECENTS) {
            dialog.setPositiveButton("前往设置", (d, which) -> openSettings(item));
        }
        dialog.show();
    }

    /**
     * Tries the action's own screens first, then this app's details page, then the main settings,
     * and finally shows a toast; for example, POWER_SAVE tries battery saver, power usage summary,
     * app details and then settings.
     */
    private void openSettings(Item item) {
        Uri packageUri = Uri.parse("package:" + getPackageName());
        switch (item.action) {
            case BATTERY:
                if (launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))
                    return;
                break;
            case POWER_SAVE:
                if (launch(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))) return;
                if (launch(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY))) return;
                break;
            case DATA_SAVER:
                if (launch(new Intent(
                        Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                        packageUri))) return;
                break;
            // Any other action starts directly at the app details page.
            default:
                break;
        }
        if (launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))) {
            return;
        }
        if (launch(new Intent(Settings.ACTION_SETTINGS))) return;
        Toast.makeText(this, "无法打开设置，请手动在系统设置中查找",
                Toast.LENGTH_LONG).show();
    }

    /**
     * startActivity throws a RuntimeException such as ActivityNotFoundException when no activity
     * can take the intent; returning false lets openSettings move on to its next fallback.
     */
    private boolean launch(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void copyReport() {
        // Rechecks first, so both the copied report and the screen reflect current settings.
        refresh();
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        // With no clipboard service nothing is copied and no toast is shown.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("NexTap 保活自检",
                KeepAliveDiagnostics.report(this, snapshot)));
        Toast.makeText(this, "已复制自检结果", Toast.LENGTH_SHORT).show();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private LinearLayout card() {
        LinearLayout layout = column();
        layout.setPadding(dp(18), dp(20), dp(18), dp(20));
        layout.setBackground(rounded(Color.WHITE, 22));
        return layout;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private TextView text(String value, int textSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(textSp);
        view.setTextColor(color);
        // Adds 2dp of extra space between lines on top of the normal spacing.
        view.setLineSpacing(dp(2), 1f);
        return view;
    }

    private Button button(String value, boolean primary) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(primary ? Color.WHITE : GREEN);
        // setMinWidth is TextView's and setMinimumWidth is View's; both are cleared so short
        // labels are not padded out to a default button width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), 0, dp(12), 0);
        // Drops the press elevation animation, so the button stays flat.
        button.setStateListAnimator(null);
        // Ripple drawn over a 12dp rounded GREEN or SURFACE fill, with a mask of the same shape.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(32, 100, 160, 130)),
                rounded(primary ? GREEN : SURFACE, 12), rounded(Color.WHITE, 12)));
        return button;
    }

    /**
     * A zero width with weight 1 gives each weighted child an equal share of the row's leftover
     * width.
     */
    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    }

    /**
     * The same equal share, plus a left margin in dp that separates it from the previous child.
     */
    private LinearLayout.LayoutParams insetWeight(int left) {
        LinearLayout.LayoutParams params = weight();
        params.leftMargin = dp(left);
        return params;
    }

    /**
     * Full-width, wrap-height parameters with all four margins given in dp.
     */
    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    /**
     * Rounds to the nearest pixel; for example, at density 2.75, dp(18) is 49.5 and becomes 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
