/*
 * Builds a scrollable help screen entirely in code, with no layout resources. The screen has a
 * back button and a title, then a card with the service address, then one card per ROUTES entry
 * that shows a ready-to-copy curl command. The loopback address is always shown, and the LAN
 * address is added only when one is found. The small helpers return styled views and layout
 * params, and dp turns density-independent sizes into pixels so spacing looks the same on any
 * screen density.
 */
package com.melnovo.nextap;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Lists one example call for each route of the local HTTP service, with the current address. */
public final class ApiExamplesActivity extends Activity {
    /**
     * INK is for primary text and MUTED for secondary notes; SURFACE is the page background that
     * the white cards sit on.
     */
    private static final int INK = Color.rgb(25, 43, 38);
    private static final int MUTED = Color.rgb(112, 127, 120);
    private static final int SURFACE = Color.rgb(245, 247, 244);
    /** Route with example query, what it does, and its parameters. */
    private static final String[][] ROUTES = {
            {"/connect?name=NexTap-1A2B", "连接设备；name 为空时连接上次的设备", "name：设备名称（可选）"},
            {"/status", "读取连接与设备状态", "无"},
            {"/disconnect", "断开连接并关闭自动重连", "无"},
            {"/devices", "列出扫描到的设备", "无"},
            {"/scan", "开始扫描附近设备", "无"},
            {"/home", "回零", "token：事务锁（可选）"},
            {"/stop", "急停，并释放本机事务锁", "无"},
            {"/calibration/clear", "清除当前手机的标定", "无"},
            {"/calibration/resolution?width=1080&height=2400", "设置屏幕尺寸（会清除标定）", "width、height：100..20000 像素"},
            {"/calibration/tap", "标定点击：触控头在当前位置点一下", "无"},
            {"/calibration/point?index=0&x=540&y=1200", "记录标定点", "index：0..2；x、y：该点的屏幕像素"},
            {"/calibration/z?mode=start", "Z 轴标定", "mode：start、touch、cancel 或 status"},
            {"/lock/acquire?timeout=5000&lease=10000", "获取事务锁，返回 token", "timeout：100..120000 ms；lease：100..30000 ms"},
            {"/lock/release?token=100000001", "释放事务锁", "token：获取锁返回的 token"},
            {"/move?x=540&y=1200&duration_ms=300", "移动到屏幕坐标（不按下）", "x、y：屏幕像素；duration_ms：0..30000（可选）"},
            {"/down?duration_ms=0", "按下触控头", "duration_ms：0..3000（可选）"},
            {"/up", "抬起触控头", "无"},
            {"/click?x=540&y=1200&dur=20", "点击", "x、y：屏幕像素；dur：1..3000 ms（可选，默认 20）"},
            {"/multiclick?x=540&y=1200&dur=20&count=2&interval=100", "连续点击",
                    "count：2..10；interval：40..300 ms；总时长不超过 10 秒"},
            {"/slide?x0=540&y0=1800&x1=540&y1=600&dur=400&control_points=700,1200",
                    "滑动；带 easing 与 factor 时使用加速器", "dur：50..5000 ms；control_points：最多 8 组 x,y；"
                    + "easing：0..3；factor：0.1..5.0"},
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A ScrollView takes a single child, so every card goes into the one vertical root column.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(SURFACE);
        LinearLayout root = column();
        // Padding is given in dp and converted, so the page margins scale with screen density.
        root.setPadding(dp(20), dp(16), dp(20), dp(28));
        scroll.addView(root);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this);
        back.setText("‹ 返回");
        back.setAllCaps(false);
        // Back simply finishes this activity, returning to whatever screen started it.
        back.setOnClickListener(view -> finish());
        top.addView(back);
        TextView title = text("API 调用示例", 23, INK);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(dp(14), 0, 0, 0);
        top.addView(title);
        root.addView(top, margins(0, 0, 0, 20));

        // lanIPv4 returns an empty string when no site-local IPv4 address is up, and that case
        // drops the second address line.
        String ip = NetworkAddress.lanIPv4();
        // The examples always use the loopback address with the service's own PORT, so the
        // commands work when run on the phone itself.
        String base = "http://127.0.0.1:" + NexTapService.PORT;
        LinearLayout intro = card();
        intro.addView(text("服务地址", 16, INK));
        intro.addView(selectable(base + (ip.isEmpty() ? ""
                : "\nhttp://" + ip + ":" + NexTapService.PORT)), margins(0, 8, 0, 12));
        intro.addView(text("所有接口均为 GET（表单 POST 亦可），返回 JSON。事务锁：先调用 /lock/acquire 获得 token，"
                + "之后每次调用都带上 token=…，完成后调用 /lock/release 释放；持锁期间不带 token 的调用会被拒绝。",
                13, MUTED));
        root.addView(intro, margins(0, 0, 0, 16));

        // Each entry holds the path with an example query at [0], the description at [1] and the
        // parameter notes at [2]; cards appear in array order.
        for (String[] route : ROUTES) {
            LinearLayout item = card();
            item.addView(text(route[1], 15, INK));
            // The single quotes keep a shell from treating the & between query parameters as a
            // control operator, e.g. curl '<base>/move?x=540&y=1200&duration_ms=300'.
            item.addView(selectable("curl '" + base + route[0] + "'"), margins(0, 8, 0, 8));
            item.addView(text("参数：" + route[2], 12, MUTED));
            root.addView(item, margins(0, 0, 0, 12));
        }
        // The content view is set only once the whole tree is built.
        setContentView(scroll);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * A card is a padded vertical column on a white rounded rectangle with a 22 dp corner radius.
     */
    private LinearLayout card() {
        LinearLayout layout = column();
        layout.setPadding(dp(18), dp(16), dp(18), dp(16));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dp(22));
        layout.setBackground(drawable);
        return layout;
    }

    /**
     * setTextSize with a single argument reads the size as sp, so text follows the user's font
     * scale.
     */
    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Monospace, selectable text lets the user long-press and copy an address or command.
     */
    private TextView selectable(String value) {
        TextView view = text(value, 13, INK);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextIsSelectable(true);
        return view;
    }

    /**
     * Children fill the column's width and wrap their height; all four margins are converted from
     * dp.
     */
    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    /**
     * For example, 20 dp at density 2.75 gives 55 px after rounding.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
