/*
 * Builds a full manual-control screen in code for a BLE-driven gantry with XY and Z axes. Touches
 * on the two wheels go to ArmJogController and ArmZJogController, which send commands through the
 * shared ArmBleClient. Client change notifications and every command reply funnel into render(),
 * which recomputes labels, enabled states and speed bars from the client's state map. Two
 * main-thread loops run on one Handler: a 450 ms live-state poll while the screen is resumed, and
 * a 2 s lock keep-alive while a Z session holds the device. The flags zSessionLocked and holdingZ
 * coordinate the two axes, so XY and Z never jog at once.
 */
package com.melnovo.nextap.arm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public final class ArmControlActivity extends Activity implements ArmBleClient.Listener {
    /**
     * Colour palette shared by the text and card helpers below.
     */
    private static final int INK = Color.rgb(25, 43, 38);
    private static final int MUTED = Color.rgb(112, 127, 120);
    private static final int GREEN = Color.rgb(24, 112, 84);
    private static final int SURFACE = Color.rgb(245, 247, 244);
    /**
     * Bound to the main looper, so polling and keep-alive run on the same thread as the touch
     * listeners, and the plain boolean fields need no synchronisation.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so removeCallbacks can cancel exactly these posted runnables.
     */
    private final Runnable liveRefresh = this::pollLiveState;
    private final Runnable zKeepAlive = this::sendZKeepAlive;
    private ArmBleClient client;
    private ArmJoystickView joystick;
    private ArmZJoystickView zWheel;
    private ArmJogController jogController;
    private ArmZJogController zJogController;
    private TextView connection;
    private TextView pulseStatus;
    private TextView xySpeedLabel;
    private TextView zSpeedLabel;
    private SeekBar xySpeedBar;
    private SeekBar zSpeedBar;
    private Button home;
    private Button repeat;
    private Button continuous;
    private TextView result;
    /**
     * True while the user drags either seek bar, so render() does not snap the bar back to the
     * device value mid-drag.
     */
    private boolean updatingSpeed;
    /**
     * Set once a Z move leaves the Z controller active, and passed into later moves. It keeps the
     * keep-alive loop running and is cleared by a failed reply, a failed keep-alive or releaseZ.
     */
    private boolean zSessionLocked;
    /**
     * True while a finger is on the Z wheel; it blocks XY jogging, the home button and live
     * polling.
     */
    private boolean holdingZ;
    /**
     * The wheel that took the current gesture's ACTION_DOWN, so it can be released when the
     * gesture ends.
     */
    private View activeWheelTouch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("完整设备操作");
        client = ArmBleClient.get(this);
        jogController = new ArmJogController(client, this::showResult);
        // A failed reply while the Z controller is no longer active means no session remains.
        // Clearing the flag makes the next keep-alive tick return without sending.
        zJogController = new ArmZJogController(client, reply -> {
            if (reply != null && !reply.ok && !zJogController.isActive()) zSessionLocked = false;
            showResult(reply);
        });
        client.observe(this);
        setContentView(buildContent());
        // Must follow setContentView, because render() returns early until the views exist.
        render();
    }

    private View buildContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(SURFACE);
        LinearLayout content = column();
        content.setPadding(dp(18), dp(18), dp(18), dp(28));
        scroll.addView(content);

        LinearLayout header = row();
        Button back = button("‹  返回");
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(92), dp(48)));
        TextView title = text("完整设备操作", 22, INK);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        titleParams.leftMargin = dp(10);
        header.addView(title, titleParams);
        content.addView(header, margins(0, 0, 0, 14));

        LinearLayout status = card();
        connection = text("蓝牙未连接", 14, MUTED);
        status.addView(connection);
        pulseStatus = text("当前距零点：X - 脉冲  ·  Y - 脉冲", 14, INK);
        pulseStatus.setTypeface(Typeface.MONOSPACE);
        status.addView(pulseStatus, margins(0, 8, 0, 0));
        content.addView(status, margins(0, 0, 0, 14));

        LinearLayout motion = card();
        TextView motionTitle = text("XY / Z 手动调整", 17, INK);
        motionTitle.setTypeface(null, Typeface.BOLD);
        motion.addView(motionTitle);
        motion.addView(text("按住轮盘连续移动，松手即停止。XY 未回零时会先自动回零。",
                12, MUTED), margins(0, 4, 0, 8));
        LinearLayout wheels = row();
        // Lets each wheel receive its own pointer, so a second finger on one wheel is not
        // delivered to the other.
        wheels.setMotionEventSplittingEnabled(true);
        joystick = new ArmJoystickView(this);
        // A refused move still re-renders, so the joystick's enabled state catches up with the
        // reason it was refused.
        joystick.setListener((x, y) -> {
            if (!canJog()) {
                render();
                return;
            }
            jogController.move(x, y, zSessionLocked);
            render();
        });
        joystick.setReleaseListener(() -> {
            jogController.stop(null);
            render();
        });
        wheels.addView(joystick, new LinearLayout.LayoutParams(0, dp(220), 3));
        zWheel = new ArmZJoystickView(this);
        // Z is refused while XY is jogging. Only when the controller reports itself active is the
        // session marked locked and the keep-alive started.
        zWheel.setListener(direction -> {
            if (!client.connected || jogController.isActive()) {
                render();
                return;
            }
            holdingZ = true;
            zJogController.move(direction, zSessionLocked);
            if (zJogController.isActive()) {
                zSessionLocked = true;
                scheduleZKeepAlive();
            }
            render();
        });
        zWheel.setReleaseListener(() -> {
            holdingZ = false;
            // Unlike releaseZ, which passes true, lifting the finger leaves zSessionLocked set, so
            // the keep-alive continues between presses.
            zJogController.stop(false, this::showResult);
            render();
        });
        wheels.addView(zWheel, new LinearLayout.LayoutParams(0, dp(220), 1));
        motion.addView(wheels);
        LinearLayout controls = row();
        Button stop = dangerButton("停止");
        stop.setOnClickListener(v -> stopMotion());
        controls.addView(stop, weight());
        home = button("回零");
        home.setOnClickListener(v -> confirmHome());
        controls.addView(home, weightWithLeft());
        motion.addView(controls, margins(0, 10, 0, 0));
        content.addView(motion, margins(0, 0, 0, 14));

        LinearLayout speed = card();
        TextView speedTitle = text("速度参数", 17, INK);
        speedTitle.setTypeface(null, Typeface.BOLD);
        speed.addView(speedTitle);
        xySpeedLabel = text("XY 基础速度：连接后读取", 13, MUTED);
        speed.addView(xySpeedLabel, margins(0, 8, 0, 0));
        xySpeedBar = new SeekBar(this);
        // Progress 0..260 maps to a feed of 40..300 mm/s; for example, progress 60 gives 100 mm/s.
        xySpeedBar.setMax(260);
        xySpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                int feed = 40 + p;
                xySpeedLabel.setText("XY 基础速度：" + feed + " mm/s");
                // Only user drags push the feed to the jog controller live; the device itself is
                // written once, when the drag ends.
                if (u) jogController.setFeed(feed);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { updatingSpeed = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                updatingSpeed = false;
                setConfig("feed", 40 + s.getProgress());
            }
        });
        speed.addView(xySpeedBar);
        zSpeedLabel = text("Z 下压基准速度：连接后读取", 13, MUTED);
        speed.addView(zSpeedLabel, margins(0, 8, 0, 0));
        zSpeedBar = new SeekBar(this);
        // Progress 0..39 maps in 100 steps to 100..4000 pulses/s; for example, progress 15 gives
        // 1600.
        zSpeedBar.setMax(39);
        zSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                zSpeedLabel.setText("Z 下压基准速度：" + (100 + p * 100) + " 脉冲/秒（上抬固定 16000）");
            }
            @Override public void onStartTrackingTouch(SeekBar s) { updatingSpeed = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                updatingSpeed = false;
                setConfig("zbasehz", 100 + s.getProgress() * 100);
            }
        });
        speed.addView(zSpeedBar);
        content.addView(speed, margins(0, 0, 0, 14));

        LinearLayout tests = card();
        TextView testsTitle = text("精度测试", 17, INK);
        testsTitle.setTypeface(null, Typeface.BOLD);
        tests.addView(testsTitle);
        repeat = button("同点三次测试");
        repeat.setOnClickListener(v -> showRepeatAccuracyDialog());
        tests.addView(repeat, margins(0, 8, 0, 0));
        continuous = button("连续精度测试");
        // The test screen is started only after any Z session has been stopped and unlocked.
        continuous.setOnClickListener(v -> releaseZ(() -> startActivity(
                new Intent(this, ArmContinuousAccuracyActivity.class))));
        tests.addView(continuous, margins(0, 8, 0, 0));
        content.addView(tests, margins(0, 0, 0, 14));
        result = text("", 13, MUTED);
        result.setTextIsSelectable(true);
        content.addView(result);
        return scroll;
    }

    /**
     * XY may jog when connected with no finger on Z. The client must also be idle, busy only with
     * a background refresh, or busy with this XY jog's own commands, so a running jog is not cut
     * off by itself.
     */
    private boolean canJog() {
        return client.connected && !holdingZ
                && (!client.busy || client.isBackgroundRefreshBusy() || jogController.isActive());
    }

    /**
     * Runs LOCK, then SET, then UNLOCK, sending UNLOCK whatever SET returned. On success it
     * mirrors the value into client.state under the key render() reads ("zbasehz" becomes
     * "zBaseHz"), so the bar does not jump back. If the lock fails, no SET or UNLOCK is sent.
     */
    private void setConfig(String key, int value) {
        if (!client.connected || client.busy) {
            render();
            return;
        }
        client.lock(10_000, lock -> {
            if (lock == null || !lock.ok) {
                showResult(lock);
                return;
            }
            client.command("SET " + key + " " + value, 5_000, reply ->
                    client.command("UNLOCK", 5_000, unlock -> {
                        if (reply != null && reply.ok) {
                            String stateKey = "zbasehz".equals(key) ? "zBaseHz" : key;
                            client.state.put(stateKey, Integer.toString(value));
                        }
                        showResult(reply);
                    }));
        });
    }

    private void confirmHome() {
        new AlertDialog.Builder(this)
                .setTitle("执行回零？")
                .setMessage("龙门会移动到限位位置。请确认运动区域安全。")
                .setNegativeButton("取消", null)
                .setPositiveButton("回零", (d, w) -> client.home(this::showResult))
                .show();
    }

    private void showRepeatAccuracyDialog() {
        if (!client.calibrated) {
            toast("请先完成当前手机的 XY 校准");
            return;
        }
        // The last accepted target is prefilled from these preferences, with fixed defaults on
        // first use.
        SharedPreferences prefs = getSharedPreferences("arm_repeat_accuracy", MODE_PRIVATE);
        LinearLayout inputs = row();
        inputs.setPadding(dp(18), 0, dp(18), 0);
        EditText xInput = new EditText(this);
        EditText yInput = new EditText(this);
        xInput.setHint("X 坐标");
        yInput.setHint("Y 坐标");
        xInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        yInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        xInput.setText(prefs.getString("x", "434"));
        yInput.setText(prefs.getString("y", "2023"));
        inputs.addView(xInput, weight());
        inputs.addView(yInput, weightWithLeft());
        new AlertDialog.Builder(this)
                .setTitle("同点三次精度测试")
                .setMessage("输入手机屏幕绝对像素坐标。每次会先移开，再回到目标点点击。")
                .setView(inputs)
                .setNegativeButton("取消", null)
                .setPositiveButton("开始测试", (d, w) -> {
                    try {
                        float x = Float.parseFloat(xInput.getText().toString().trim());
                        float y = Float.parseFloat(yInput.getText().toString().trim());
                        // Upper bounds are exclusive: on a 1080-pixel-wide screen, x = 1080 is
                        // rejected.
                        if (x < 0 || x >= client.screenWidth()
                                || y < 0 || y >= client.screenHeight()) {
                            toast("坐标超出当前屏幕范围");
                            return;
                        }
                        // The coordinates are saved only after they parse and pass the bounds
                        // check.
                        prefs.edit()
                                .putString("x", Float.toString(x))
                                .putString("y", Float.toString(y))
                                .apply();
                        Intent intent = new Intent(this, ArmXYSelfTestActivity.class);
                        intent.putExtra(ArmXYSelfTestActivity.EXTRA_REPEAT_MODE, true);
                        intent.putExtra(ArmXYSelfTestActivity.EXTRA_TARGET_X, x);
                        intent.putExtra(ArmXYSelfTestActivity.EXTRA_TARGET_Y, y);
                        releaseZ(() -> startActivity(intent));
                    } catch (NumberFormatException e) {
                        toast("请输入有效的 X、Y 数字");
                    }
                })
                .show();
    }

    /**
     * Reschedules itself every 450 ms until the activity finishes. The state refresh is skipped
     * while any wheel is held or a jog runs, so it does not compete with motion commands.
     */
    private void pollLiveState() {
        if (isFinishing() || isDestroyed()) return;
        if (client.connected && !joystick.isHeld()
                && !jogController.isActive() && !holdingZ) {
            client.refreshState();
        }
        handler.postDelayed(liveRefresh, 450);
    }

    /**
     * Cancelling first leaves at most one keep-alive pending from this path.
     */
    private void scheduleZKeepAlive() {
        handler.removeCallbacks(zKeepAlive);
        if (zSessionLocked) handler.postDelayed(zKeepAlive, 2_000);
    }

    private void sendZKeepAlive() {
        if (!zSessionLocked || !client.connected) return;
        // While another command is in flight, it retries in 200 ms instead of queueing.
        if (client.busy) {
            handler.postDelayed(zKeepAlive, 200);
            return;
        }
        client.keepLockAlive(reply -> {
            // The session may have been released while this keep-alive was in flight; then the
            // reply is ignored.
            if (!zSessionLocked) return;
            if (reply != null && reply.ok) {
                scheduleZKeepAlive();
            } else {
                zSessionLocked = false;
                showResult(reply);
            }
        });
    }

    private void releaseZ() { releaseZ(null); }

    /**
     * then runs once the Z session's JOGHOLD STOP and UNLOCK have answered, so it finds the client
     * free; with no session it runs at once.
     */
    private void releaseZ(Runnable then) {
        // Flags are cleared and the keep-alive cancelled before stopping, so no keep-alive fires
        // mid-release. hasLock() catches a controller still holding the lock after the flag was
        // cleared. When disconnected, no stop is sent and then runs at once.
        holdingZ = false;
        boolean held = zSessionLocked || zJogController.hasLock();
        zSessionLocked = false;
        handler.removeCallbacks(zKeepAlive);
        if (held && client.connected) zJogController.stop(true, reply -> {
            showResult(reply);
            if (then != null) then.run();
        });
        else if (then != null) then.run();
    }

    private void stopMotion() {
        // Releases the joystick view before stopping XY so no further move arrives. It then frees
        // Z and finally sends the client-wide stop; the status text is set without waiting for
        // replies.
        joystick.release();
        jogController.stop(null);
        releaseZ();
        client.stop();
        result.setText("急停命令已发送");
    }

    /**
     * A null reply leaves the result text unchanged, but the controls are still re-rendered.
     */
    private void showResult(ArmProtocol.Reply reply) {
        if (reply != null && result != null) {
            result.setText((reply.ok ? "成功：" : "失败：") + reply.body);
        }
        render();
    }

    @Override
    public void onChanged() {
        // Notifications may come from a non-UI thread, so rendering is posted to the UI thread.
        runOnUiThread(this::render);
    }

    private void render() {
        if (connection == null) return;
        boolean connected = client.connected;
        connection.setText(connected
                ? "已连接：" + client.name
                : "蓝牙未连接，请先返回首页连接设备");
        pulseStatus.setText(connected
                ? "当前距零点：X " + client.state.getOrDefault("px", "-")
                + " 脉冲  ·  Y " + client.state.getOrDefault("py", "-") + " 脉冲"
                : "当前距零点：X - 脉冲  ·  Y - 脉冲");
        // Operations are allowed while the only busy work is a background refresh.
        boolean canOperate = connected
                && (!client.busy || client.isBackgroundRefreshBusy());
        home.setEnabled(canOperate && !holdingZ && !jogController.isActive());
        repeat.setEnabled(canOperate && client.calibrated);
        continuous.setEnabled(canOperate && client.calibrated);
        boolean canJoystick = canJog();
        // A wheel under a finger keeps its enabled state until release, so the gesture is not cut
        // off.
        if (!joystick.isHeld()) joystick.setEnabled(canJoystick);
        if (!zWheel.isHeld()) {
            // Z stays enabled while the client is busy only when that busy state comes from the
            // user's own Z hold.
            zWheel.setEnabled(connected && !jogController.isActive() && !(client.busy && !holdingZ));
        }
        xySpeedBar.setEnabled(canOperate);
        zSpeedBar.setEnabled(canOperate);
        // Device values are clamped before driving the bars. For example, a stored zBaseHz of 5000
        // becomes 4000, which is progress 39.
        if (!updatingSpeed && connected) {
            int feed = value("feed", 40, 40, 300);
            int zBase = value("zBaseHz", 1_600, 100, 4_000);
            xySpeedBar.setProgress(feed - 40);
            zSpeedBar.setProgress((zBase - 100) / 100);
            xySpeedLabel.setText("XY 基础速度：" + feed + " mm/s");
            zSpeedLabel.setText("Z 下压基准速度：" + zBase + " 脉冲/秒（上抬固定 16000）");
            jogController.setFeed(feed);
        }
    }

    /**
     * A missing key takes the fallback and is then clamped. A non-numeric value returns the
     * fallback directly, which the callers keep within range.
     */
    private int value(String key, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(
                    client.state.getOrDefault(key, Integer.toString(fallback)))));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Dispatching first lets a wheel mark itself held on ACTION_DOWN before ownership is
        // checked.
        boolean handled = super.dispatchTouchEvent(event);
        // Remember which wheel took the touch so it can be released when the gesture ends.
        if (action == MotionEvent.ACTION_DOWN) {
            if (zWheel != null && zWheel.isHeld()) activeWheelTouch = zWheel;
            else if (joystick != null && joystick.isHeld()) activeWheelTouch = joystick;
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // At gesture end it releases the owning wheel if it still reports held, and it stops
            // any XY jog regardless, in case a wheel missed its own up event.
            View owner = activeWheelTouch;
            activeWheelTouch = null;
            if (owner instanceof ArmZJoystickView && ((ArmZJoystickView) owner).isHeld()) {
                ((ArmZJoystickView) owner).release();
            }
            if (owner instanceof ArmJoystickView && ((ArmJoystickView) owner).isHeld()) {
                ((ArmJoystickView) owner).release();
            }
            if (jogController != null && jogController.isActive()) jogController.stop(null);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        client.observe(this);
        // Refreshes immediately only if the client is idle. Removing before posting keeps a single
        // polling loop.
        if (client.connected && !client.busy) client.refresh();
        handler.removeCallbacks(liveRefresh);
        handler.post(liveRefresh);
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops polling and all motion, and releases any Z session.
        handler.removeCallbacks(liveRefresh);
        if (joystick != null) joystick.release();
        if (jogController != null) jogController.stop(null);
        releaseZ();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels both runnables and any pending retries, then unregisters from the client.
        handler.removeCallbacksAndMessages(null);
        client.observe(null);
        super.onDestroy();
    }

    private LinearLayout card() {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackgroundColor(Color.WHITE);
        return card;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        return button;
    }

    private Button dangerButton(String label) {
        Button button = button(label);
        button.setTextColor(Color.rgb(176, 60, 48));
        return button;
    }

    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, dp(50), 1);
    }

    private LinearLayout.LayoutParams weightWithLeft() {
        LinearLayout.LayoutParams params = weight();
        params.leftMargin = dp(8);
        return params;
    }

    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    private int dp(int value) {
        // Rounds density-scaled pixels; for example, 18 dp at density 2.75 gives 49.5, which
        // rounds to 50 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
