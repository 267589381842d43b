/*
 * Shows the live state of four limit-switch inputs and the motor-to-GPIO wiring, reading both from
 * the shared ArmBleClient's hardware-status reply. onCreate registers this activity as the
 * client's listener and builds the layout from fallback pin numbers. While resumed, the poll
 * runnable calls requestStatus every 700 ms. requestStatus sends a request only when the client is
 * connected, not busy and has no request of ours pending. The first successful reply replaces
 * fields and rebuilds the whole layout so the mapping rows show the reported pins, and every reply
 * ends in updateView, which renders the limit rows from fields.
 */
package com.melnovo.nextap.arm;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

public final class ArmHardwareDiagnosticsActivity extends Activity implements ArmBleClient.Listener {
  private ArmBleClient client;
  private TextView connection, result;
  private Button refresh;
  /**
   * Allows only one hardwareStatus request in flight; the reply callback clears it on success,
   * error and null reply alike.
   */
  private boolean requestPending;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * limitValues, keys and labels are parallel by index, so row i shows fields.get(keys[i]) beside
   * labels[i]; reordering one array alone mislabels a switch.
   */
  private final TextView[] limitValues = new TextView[4];
  private final String[] keys = {"ymax", "ymin", "xmin", "xmax"};
  private final String[] labels = {
      "Y 最大（左侧横梁前侧端） GPIO10",
      "Y 最小（左侧横梁后侧端） GPIO11",
      "X 最小（横梁左端） GPIO13",
      "X 最大（横梁右端） GPIO12"
  };
  /**
   * Starts empty so every limit row reads as unread, and requestStatus uses isEmpty() to detect
   * the first successful reply.
   */
  private Map<String, String> fields = Collections.emptyMap();
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      // Once the activity is finishing the runnable neither requests nor reschedules, which ends
      // the chain.
      if (isFinishing()) return;
      requestStatus();
      // Reschedules whether or not requestStatus actually sent anything, so polling resumes on its
      // own once the client reconnects or stops being busy.
      handler.postDelayed(this, 700);
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("电路硬件检查");
    if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
    client = ArmBleClient.get(this);
    client.observe(this);
    setContentView(buildView());
    // Must follow setContentView(buildView()), because updateView returns early until buildView
    // has assigned connection.
    updateView();
  }

  /**
   * Every call creates fresh views and reassigns connection, limitValues, refresh and result, so
   * earlier references point at views that are no longer shown.
   */
  private ScrollView buildView() {
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(14), dp(16), dp(24));
    root.setBackgroundColor(Color.rgb(245, 247, 244));

    Button back = new Button(this);
    back.setText("‹  返回");
    back.setAllCaps(false);
    back.setOnClickListener(v -> finish());
    root.addView(back, full());

    TextView title = section("电路硬件检查");
    root.addView(title, full());
    TextView intro = text("只检查四个限位输入和电机 GPIO 接线。按下限位后，状态会实时更新。",
        14, Color.DKGRAY);
    root.addView(intro, full());
    connection = text("连接：未连接", 14, Color.DKGRAY);
    connection.setPadding(0, dp(12), 0, dp(10));
    root.addView(connection, full());

    root.addView(section("四个限位输入（实时）"), full());
    TextView hint = text("常开限位一端接 GPIO，另一端接 GND；未接线或释放时显示“已释放”。",
        13, Color.GRAY);
    root.addView(hint, full());
    for (int i = 0; i < limitValues.length; i++) {
      limitValues[i] = text("未读取", 14, Color.GRAY);
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(10), dp(12), dp(10), dp(12));
      row.addView(text(labels[i], 14, Color.DKGRAY), new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      row.addView(limitValues[i]);
      root.addView(row, full());
    }
    root.addView(section("电机与 GPIO 映射"), full());
    // Built from onCreate with the fallback pin numbers, and again from the first reply's map.
    addMapping(root, "X 横梁", "STEP GPIO" + fields.getOrDefault("xStep", "17")
        + " · DIR GPIO" + fields.getOrDefault("xDir", "18"), "X 最小（左端） ↔ X 最大（右端）");
    addMapping(root, "Z 左侧纵梁（固件 Y1）", "STEP GPIO" + fields.getOrDefault("y1Step", "15")
        + " · DIR GPIO" + fields.getOrDefault("y1Dir", "16"), "与右侧纵梁同步；对应 Y_MIN / Y_MAX 限位");
    addMapping(root, "Y 右侧纵梁（固件 Y2）", "STEP GPIO" + fields.getOrDefault("y2Step", "6")
        + " · DIR GPIO" + fields.getOrDefault("y2Dir", "7"), "Y 最小（后侧） ↔ Y 最大（前侧）");
    addMapping(root, "A 笔头（固件 Z/A）", "STEP GPIO" + fields.getOrDefault("zStep", "4")
        + " · DIR GPIO" + fields.getOrDefault("zDir", "5"), "Z 下压 / 上抬，无独立限位输入");
    // The enable pin is fixed text and is not taken from the reply.
    addMapping(root, "四路 A4988 共用使能", "EN GPIO8", "低电平使能；只用于确认公共使能线");
    refresh = new Button(this);
    refresh.setText("立即刷新电路状态");
    refresh.setOnClickListener(v -> requestStatus());
    root.addView(refresh, full());
    result = text("", 13, Color.GRAY);
    root.addView(result, full());
    scroll.addView(root);
    return scroll;
  }

  private void addMapping(LinearLayout root, String title, String gpio, String boundary) {
    LinearLayout item = new LinearLayout(this);
    item.setOrientation(LinearLayout.VERTICAL);
    item.setPadding(dp(10), dp(8), dp(8), dp(8));
    item.addView(text(title, 14, Color.DKGRAY), full());
    item.addView(text(gpio, 13, Color.DKGRAY), full());
    item.addView(text(boundary, 12, Color.GRAY), full());
    root.addView(item, full());
  }

  private void requestStatus() {
    // Even when no request is sent, the view is refreshed so the button and connection text match
    // the client's current state.
    if (!client.connected || client.busy || requestPending) {
      updateView();
      return;
    }
    requestPending = true;
    client.hardwareStatus(reply -> {
      requestPending = false;
      if (reply == null) result.setText("读取失败：无应答");
      else if (!reply.ok) result.setText("读取失败：" + reply.body);
      else {
        // Must be computed before fields is replaced; a successful reply with no key=value tokens
        // leaves fields empty, so the rebuild happens again on the next one.
        boolean first = fields.isEmpty();
        fields = reply.fields;
        // The rebuild creates a new result view, so the status text is set after it and lands on
        // the visible view.
        if (first) setContentView(buildView());
        result.setText("最近读取：实时 GPIO 状态");
      }
      updateView();
    });
  }

  private void updateView() {
    // Guards calls from onChanged or requestStatus that arrive before the layout exists.
    if (connection == null) return;
    boolean connected = client.connected;
    connection.setText("连接：" + (connected ? "已连接" : "未连接"));
    for (int i = 0; i < limitValues.length; i++) {
      String value = fields.get(keys[i]);
      if (value == null) {
        limitValues[i].setText("未读取");
        limitValues[i].setTextColor(Color.GRAY);
      } else {
        // Only the exact string "1" counts as pressed; "0" or any other present value shows as
        // released, and a missing key shows unread.
        boolean pressed = "1".equals(value);
        limitValues[i].setText(pressed ? "已按下" : "已释放");
        limitValues[i].setTextColor(pressed ? Color.rgb(176, 60, 48) : Color.rgb(24, 112, 84));
      }
    }
    // The button is usable only when a manual request would actually be sent by requestStatus.
    refresh.setEnabled(connected && !client.busy && !requestPending);
  }

  /**
   * Listener callbacks are moved onto the UI thread before touching views.
   */
  @Override public void onChanged() { runOnUiThread(this::updateView); }
  /**
   * Removing first keeps repeated resumes from starting a second 700 ms chain.
   */
  @Override protected void onResume() { super.onResume(); handler.removeCallbacks(poll); handler.post(poll); }
  @Override protected void onPause() { handler.removeCallbacks(poll); super.onPause(); }
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) { finish(); return true; }
    return super.onOptionsItemSelected(item);
  }
  private TextView section(String value) {
    TextView t = text(value, 18, Color.DKGRAY);
    t.setTypeface(null, Typeface.BOLD);
    t.setPadding(0, dp(18), 0, dp(4));
    return t;
  }
  private TextView text(String value, int size, int color) {
    TextView t = new TextView(this);
    t.setText(value);
    t.setTextSize(size);
    t.setTextColor(color);
    return t;
  }
  private LinearLayout.LayoutParams full() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }
  /**
   * Converts dp to pixels; at density 2.5, dp(16) gives 40.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
