/*
 * Builds the main screen entirely in code and keeps it in step with a shared BLE client for the
 * arm device and with a local HTTP service on port 9099. The activity registers itself as the
 * client's listener, and each change notification posts render(). render reads the client's
 * connection, scan, busy and cached-state fields and rewrites the labels and enabled flags. It
 * also starts a one-off firmware check and an auto-home interval read for each connection. User
 * actions pass through permission checks, validating dialogs or lock/command/unlock sequences on
 * the client, and their replies come back to render(). While the screen is resumed, a 3-second
 * loop on the main handler keeps asking the client to auto-connect.
 */
package com.melnovo.nextap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovo.nextap.arm.ArmAutomationBridge;
import com.melnovo.nextap.arm.ArmBleClient;
import com.melnovo.nextap.arm.ArmCalibrationActivity;
import com.melnovo.nextap.arm.ArmContinuousAccuracyActivity;
import com.melnovo.nextap.arm.ArmControlActivity;
import com.melnovo.nextap.arm.ArmFirmwareApi;
import com.melnovo.nextap.arm.ArmFirmwareUpgradeActivity;
import com.melnovo.nextap.arm.ArmHardwareDiagnosticsActivity;
import com.melnovo.nextap.arm.ArmProtocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Single screen that acts as the ArmBleClient listener; its only callback is onChanged, which
 * defers to render().
 */
public final class MainActivity extends Activity implements ArmBleClient.Listener {
    /**
     * Request codes let onRequestPermissionsResult tell the two permission prompts apart; only the
     * BLE code is acted on there.
     */
    private static final int BLE_PERMISSION_REQUEST = 41;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 42;
    /**
     * Palette shared by the view helpers below: INK for primary text, MUTED for secondary text,
     * GREEN for accents, and SURFACE for page and inner-panel backgrounds.
     */
    private static final int INK = Color.rgb(25, 43, 38);
    private static final int MUTED = Color.rgb(112, 127, 120);
    private static final int GREEN = Color.rgb(24, 112, 84);
    private static final int SURFACE = Color.rgb(245, 247, 244);
    /**
     * Bound to the main looper, so every Runnable posted here (renders, reconnect retries) runs on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks(reconnectRetry) can cancel exactly the
     * pending retry; a new method reference on each post would not match it.
     */
    private final Runnable reconnectRetry = this::retryReconnect;
    private ArmBleClient client;
    private TextView serviceStatus;
    private TextView address;
    private TextView localAddress;
    private Button serverButton;
    private TextView deviceBadge;
    private TextView deviceStatus;
    private TextView deviceHint;
    private Spinner deviceSpinner;
    /**
     * Holds display labels that run parallel to deviceAddresses: label i belongs to address i,
     * except for the single placeholder row shown when no device is known.
     */
    private ArrayAdapter<String> deviceAdapter;
    private Button connectButton;
    private Button disconnectButton;
    private Button homeButton;
    private Button homeIntervalButton;
    private Button stopButton;
    private Button calibrationButton;
    private TextView calibrationStatus;
    private TextView stationStatus;
    private TextView xySpeedLabel;
    private SeekBar xySpeedBar;
    private Button firmwareButton;
    private Button stationButton;
    private Button renameButton;
    private Button resetNameButton;
    private TextView keepAliveSummary;
    private TextView firmwareStatus;
    /**
     * Maps spinner positions to device addresses. It is empty while the placeholder row is shown,
     * so position 0 then has no address.
     */
    private final List<String> deviceAddresses = new ArrayList<>();
    /**
     * Fingerprint of the last device list built (scan state, addresses with names, current name
     * and connection flags); refreshDeviceOptions rebuilds the adapter only when it differs, so
     * frequent renders do not reset the spinner.
     */
    private String deviceOptionsSignature = "";
    /**
     * Address of the connection whose firmware check has been started; cleared on disconnect so
     * the next connection is checked again.
     */
    private String firmwareCheckedAddress = "";
    /**
     * Set just before a BLE permission prompt so the result handler knows to start a scan once
     * permissions are granted.
     */
    private boolean scanAfterPermissionResult;
    /**
     * True while the user's finger is on the speed slider, which stops render from moving the
     * thumb back to the device value mid-drag.
     */
    private boolean updatingXySpeed;
    /**
     * homeIntervalLoaded means a STATE read has been started or has succeeded for this connection,
     * so render does not repeat it; homeIntervalReady means a value is known and the interval
     * button may be enabled.
     */
    private boolean homeIntervalLoaded;
    private boolean homeIntervalReady;
    /**
     * Upper bound accepted by the interval dialog; it equals 2^32 − 1, the largest unsigned 32-bit
     * value.
     */
    private static final long MAX_HOME_INTERVAL_MINUTES = 4294967295L;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The light-navigation-bar flag exists from API 27; older versions get a dark navigation
        // bar colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(INK);
        }
        // The client is shared and fetched through get, and the listener is registered before any
        // views exist; onChanged only posts render, so an early callback does not touch views
        // synchronously.
        client = ArmBleClient.get(this);
        client.observe(this);
        // Must come before render(), which dereferences the view fields that buildContent assigns.
        setContentView(buildContent());
        // Starts the local service without asking for notification permission; only an explicit
        // start from the button asks for it.
        startServer(false);
        render();
        // Runs last, so the first prompt appears over a fully built screen.
        requestBlePermissionsOnEntry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // observe is called again here, not only in onCreate, so the listener is set again every
        // time the screen returns to the foreground.
        client.observe(this);
        // Removing any queued retry before calling retryReconnect directly keeps a single
        // self-reposting chain alive instead of two.
        handler.removeCallbacks(reconnectRetry);
        retryReconnect();
        // The keep-alive summary is read here rather than in render, so the inspection runs once
        // per return to the screen and not on every state change.
        keepAliveSummary.setText(String.format("%s  ›",
                KeepAliveDiagnostics.inspect(this).homeSummary()));
        render();
    }

    @Override
    protected void onPause() {
        // Stops the reconnect loop while the screen is not in the foreground; onResume starts it
        // again.
        handler.removeCallbacks(reconnectRetry);
        super.onPause();
    }

    /**
     * Asks the client to auto-connect and reschedules itself every 3000 ms until onPause cancels
     * it or the activity is finishing or destroyed.
     */
    private void retryReconnect() {
        if (isFinishing() || isDestroyed()) return;
        client.startAutoConnectIfPossible();
        handler.postDelayed(reconnectRetry, 3000L);
    }

    @Override
    public void onChanged() {
        // Posting through the main-looper handler makes render run on the UI thread whichever
        // thread calls onChanged.
        handler.post(this::render);
    }

    /**
     * Builds the view tree top-down inside a ScrollView: brand header, device card, local-service
     * card, device-control card, then footer. It stores in fields the views that render later
     * updates, and it returns the ScrollView as the content view.
     */
    private View buildContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(SURFACE);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout root = column();
        root.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(root);

        LinearLayout brand = row();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher);
        logo.setContentDescription("NexTap 标志");
        logo.setBackground(rounded(Color.WHITE, 15));
        logo.setClipToOutline(true);
        // The logo gets a fixed 52 dp square; setClipToOutline clips the image to the rounded
        // white background.
        brand.addView(logo, new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout heading = column();
        TextView name = text("NexTap", 28, INK);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.addView(name);
        heading.addView(text("连接设备，让操作更简单", 13, MUTED),
                margins(0, 2, 0, 0));
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headingParams.leftMargin = dp(14);
        brand.addView(heading, headingParams);
        root.addView(brand, margins(0, 0, 0, 24));

        LinearLayout deviceCard = card();
        LinearLayout deviceHeader = row();
        deviceHeader.addView(section("我的设备"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        deviceBadge = badge();
        deviceHeader.addView(deviceBadge);
        deviceCard.addView(deviceHeader);
        deviceStatus = text("", 23, INK);
        deviceStatus.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        deviceCard.addView(deviceStatus, margins(0, 18, 0, 6));
        deviceHint = text("", 13, MUTED);
        deviceHint.setLineSpacing(dp(3), 1.0f);
        deviceCard.addView(deviceHint, margins(0, 0, 0, 18));
        // Both the collapsed spinner view and each dropdown row are built by deviceOption.
        // convertView is ignored, so each call creates a fresh TextView with the two-line styling.
        deviceAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                return deviceOption(getItem(position), false);
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return deviceOption(getItem(position), true);
            }
        };
        // Dropdown mode shows choices in a list anchored under the spinner rather than in a
        // dialog.
        deviceSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        deviceSpinner.setAdapter(deviceAdapter);
        deviceSpinner.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout selection = row();
        selection.setBackground(rounded(SURFACE, 12));
        selection.addView(deviceSpinner, new LinearLayout.LayoutParams(0, dp(60), 1));
        TextView chevron = text("▾", 18, MUTED);
        chevron.setPadding(0, 0, dp(16), 0);
        selection.addView(chevron);
        // The chevron is a separate TextView; it forwards clicks only while the spinner is
        // enabled, so it obeys the same rule render applies to the spinner.
        chevron.setOnClickListener(view -> {
            if (deviceSpinner.isEnabled()) deviceSpinner.performClick();
        });
        deviceCard.addView(selection, margins(0, 0, 0, 14));

        calibrationButton = styledButton("校准设备", GREEN, Color.WHITE);
        calibrationButton.setOnClickListener(view -> {
            // Opening calibration is refused while an API client holds an explicit transaction
            // lock through ArmAutomationBridge.
            if (ArmAutomationBridge.hasExplicitLock()) {
                Toast.makeText(this, "API 客户端持有事务锁，请先释放后再校准",
                        Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(new Intent(this, ArmCalibrationActivity.class));
        });
        deviceCard.addView(calibrationButton, margins(0, 0, 0, 14));

        LinearLayout maintenanceActions = row();
        Button hardwareCheck = button("电路硬件检查");
        hardwareCheck.setOnClickListener(view -> startActivity(
                new Intent(this, ArmHardwareDiagnosticsActivity.class)));
        maintenanceActions.addView(hardwareCheck, weight());
        firmwareButton = button("固件升级");
        firmwareButton.setOnClickListener(view -> startActivity(
                new Intent(this, ArmFirmwareUpgradeActivity.class)));
        maintenanceActions.addView(firmwareButton, weightWithLeft());
        deviceCard.addView(maintenanceActions, margins(0, 0, 0, 14));
        // Placeholder until checkFirmwareStatus replaces it; the negative top margin pulls it up
        // under the maintenance buttons.
        firmwareStatus = text("连接设备后自动检查 i8 固件版本", 12, MUTED);
        deviceCard.addView(firmwareStatus, margins(0, -8, 0, 14));
        Button accuracy = button("连续精度测试");
        accuracy.setOnClickListener(view -> startActivity(
                new Intent(this, ArmContinuousAccuracyActivity.class)));
        deviceCard.addView(accuracy, margins(0, 0, 0, 14));

        LinearLayout deviceActions = row();
        Button scan = button("扫描设备");
        scan.setOnClickListener(view -> requestBleAndScan());
        deviceActions.addView(scan, weight());
        connectButton = styledButton("连接", GREEN, Color.WHITE);
        connectButton.setOnClickListener(view -> connectSelectedDevice());
        deviceActions.addView(connectButton, weightWithLeft());
        disconnectButton = button("断开");
        // Disconnect goes through disconnectByUser rather than a plain disconnect.
        disconnectButton.setOnClickListener(view -> client.disconnectByUser());
        deviceActions.addView(disconnectButton, weightWithLeft());
        deviceCard.addView(deviceActions);
        root.addView(deviceCard, margins(0, 0, 0, 16));

        LinearLayout apiCard = card();
        LinearLayout apiHeader = row();
        apiHeader.addView(section("本地服务"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // serviceStatus is a badge whose text and colours are set by setBadge in render.
        serviceStatus = badge();
        apiHeader.addView(serviceStatus);
        apiCard.addView(apiHeader);
        apiCard.addView(text("第三方工具通过以下地址调用设备", 13, MUTED),
                margins(0, 8, 0, 18));
        LinearLayout endpoint = column();
        endpoint.setPadding(dp(14), dp(12), dp(14), dp(12));
        endpoint.setBackground(rounded(SURFACE, 12));
        endpoint.addView(text("当前手机", 11, MUTED));
        // Both address rows are selectable monospace text; render fills in the URLs.
        localAddress = selectable("");
        endpoint.addView(localAddress, margins(0, 4, 0, 12));
        View divider = new View(this);
        divider.setBackgroundColor(Color.rgb(227, 233, 226));
        endpoint.addView(divider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        endpoint.addView(text("同一 Wi-Fi 下的其他设备", 11, MUTED),
                margins(0, 12, 0, 4));
        address = selectable("");
        endpoint.addView(address);
        apiCard.addView(endpoint, margins(0, 0, 0, 14));
        LinearLayout serverActions = row();
        Button copy = styledButton("复制地址", GREEN, Color.WHITE);
        copy.setOnClickListener(view -> copyConnection());
        serverActions.addView(copy, weight());
        serverButton = button("");
        serverButton.setOnClickListener(view -> toggleServer());
        serverActions.addView(serverButton, weightWithLeft());
        apiCard.addView(serverActions);
        Button examples = button("API 调用示例  ›");
        examples.setOnClickListener(view -> startActivity(
                new Intent(this, ApiExamplesActivity.class)));
        apiCard.addView(examples, margins(0, 14, 0, 0));
        LinearLayout diagnostics = row();
        diagnostics.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Ripple over a rounded surface background; the white rounded drawable acts only as the
        // mask that limits the ripple to the rounded shape.
        diagnostics.setBackground(new RippleDrawable(ColorStateList.valueOf(
                Color.argb(28, 24, 112, 84)), rounded(SURFACE, 12), rounded(Color.WHITE, 12)));
        diagnostics.addView(text("保活自检", 14, INK),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        keepAliveSummary = text("检查后台运行设置  ›", 12, MUTED);
        diagnostics.addView(keepAliveSummary);
        diagnostics.setOnClickListener(view -> startActivity(
                new Intent(this, KeepAliveActivity.class)));
        apiCard.addView(diagnostics, margins(0, 14, 0, 0));
        root.addView(apiCard, margins(0, 0, 0, 16));

        LinearLayout safetyCard = card();
        safetyCard.addView(section("设备控制"));
        calibrationStatus = text("", 13, MUTED);
        safetyCard.addView(calibrationStatus, margins(0, 8, 0, 14));
        Button manualControl = styledButton("完整设备操作", GREEN, Color.WHITE);
        manualControl.setOnClickListener(view -> startActivity(
                new Intent(this, ArmControlActivity.class)));
        safetyCard.addView(manualControl, margins(0, 0, 0, 14));
        xySpeedLabel = text("XY 基础速度：40 mm/s", 13, MUTED);
        safetyCard.addView(xySpeedLabel, margins(0, 0, 0, 2));
        // Progress runs 0..260 and is offset by 40, giving 40..300 mm/s; for example, progress 60
        // means 100 mm/s. render clamps the device's feed to the same range.
        xySpeedBar = new SeekBar(this);
        xySpeedBar.setMax(260);
        xySpeedBar.setContentDescription("XY 基础速度，单位毫米每秒");
        xySpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (xySpeedLabel != null)
                    xySpeedLabel.setText("XY 基础速度：" + (value + 40) + " mm/s");
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                updatingXySpeed = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The flag is cleared before saving so the render that follows the save can sync
                // the bar again; the saved value is the progress plus the 40 mm/s offset.
                updatingXySpeed = false;
                saveXySpeed(bar.getProgress() + 40);
            }
        });
        safetyCard.addView(xySpeedBar, margins(0, 0, 0, 12));
        stationStatus = text("", 13, MUTED);
        safetyCard.addView(stationStatus, margins(0, 0, 0, 8));
        stationButton = button("设置工位号");
        stationButton.setOnClickListener(view -> showStationDialog());
        safetyCard.addView(stationButton, margins(0, 0, 0, 14));
        LinearLayout homeIntervalRow = row();
        TextView homeIntervalLabel = text("归零校准时间", 14, INK);
        homeIntervalRow.addView(homeIntervalLabel,
                new LinearLayout.LayoutParams(0, dp(52), 1));
        // Default text until loadHomeInterval or finishHomeIntervalChange writes the device value;
        // render keeps the button disabled until a value is known.
        homeIntervalButton = button("10 分钟");
        homeIntervalButton.setContentDescription("设置归零校准时间，单位分钟");
        homeIntervalButton.setOnClickListener(view -> showHomeIntervalDialog());
        homeIntervalRow.addView(homeIntervalButton, new LinearLayout.LayoutParams(
                dp(150), dp(52)));
        safetyCard.addView(homeIntervalRow, margins(0, 0, 0, 14));
        LinearLayout nameActions = row();
        renameButton = button("修改蓝牙名称");
        renameButton.setOnClickListener(view -> renameDevice());
        nameActions.addView(renameButton, weight());
        resetNameButton = button("恢复默认名称");
        // Confirmation dialog; on confirm, the reset result is shown through showNameResult, which
        // also re-renders.
        resetNameButton.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("恢复默认蓝牙名称？")
                .setMessage("恢复固件默认名称 NexTap-XXXX，其中 XXXX 为设备标识后四位。校准数据会保留。")
                .setNegativeButton("取消", null)
                .setPositiveButton("恢复", (dialog, which) -> client.resetBleName(this::showNameResult))
                .show());
        nameActions.addView(resetNameButton, weightWithLeft());
        safetyCard.addView(nameActions, margins(0, 0, 0, 14));
        LinearLayout safety = row();
        homeButton = button("回零");
        // The home reply is not inspected; it only triggers a render so the enabled states follow
        // the busy flag.
        homeButton.setOnClickListener(view -> client.homeForControl(reply -> render()));
        safety.addView(homeButton, weight());
        // Emergency stop is enabled whenever connected, even while busy, unlike the other control
        // buttons.
        stopButton = styledButton("紧急停止", Color.rgb(252, 235, 231),
                Color.rgb(176, 60, 48));
        stopButton.setOnClickListener(view -> client.stop());
        safety.addView(stopButton, weightWithLeft());
        safetyCard.addView(safety);
        root.addView(safetyCard);
        TextView footer = text("NexTap · 本地设备控制", 11, MUTED);
        footer.setGravity(Gravity.CENTER);
        root.addView(footer, margins(0, 22, 0, 0));
        return scroll;
    }

    private void toggleServer() {
        // A stop request renders 250 ms later rather than at once, so that render reads
        // NexTapService.isRunning() after the stop has had time to take effect.
        if (NexTapService.isRunning()) {
            stopService(new Intent(this, NexTapService.class));
            handler.postDelayed(this::render, 250);
        } else {
            startServer(true);
        }
    }

    /**
     * Does nothing if the service already runs. From API 26 the start goes through
     * startForegroundService. Notification permission is requested only when the caller asks, on
     * API 33+, and only if it is not yet granted.
     */
    private void startServer(boolean requestNotificationPermission) {
        if (NexTapService.isRunning()) return;
        Intent service = new Intent(this, NexTapService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
        if (requestNotificationPermission
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST);
        }
        // Delayed for the same reason as in toggleServer: the running flag is read after the start
        // request.
        handler.postDelayed(this::render, 250);
    }

    /**
     * On API 31+ scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and before that
     * ACCESS_FINE_LOCATION; only the missing ones are requested. When some are missing, the scan
     * is deferred to onRequestPermissionsResult through scanAfterPermissionResult.
     */
    private void requestBleAndScan() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!missing.isEmpty()) {
            scanAfterPermissionResult = true;
            requestPermissions(missing.toArray(new String[0]), BLE_PERMISSION_REQUEST);
            return;
        }
        client.scan();
    }

    /**
     * Prompts at most once: the activity-private preference flag is written before the request, so
     * later launches skip the prompt even if the user dismissed it. It also returns early when
     * permissions are already granted.
     */
    private void requestBlePermissionsOnEntry() {
        if (getPreferences(MODE_PRIVATE).getBoolean("ble_entry_prompted", false)
                || hasBlePermissions()) return;
        getPreferences(MODE_PRIVATE).edit().putBoolean("ble_entry_prompted", true).apply();
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Defensive early return; hasBlePermissions already returned false, so at least one
        // permission should be missing here.
        if (missing.isEmpty()) return;
        scanAfterPermissionResult = true;
        requestPermissions(missing.toArray(new String[0]), BLE_PERMISSION_REQUEST);
    }

    /**
     * Uses the same API-level split as the request methods: both nearby-device permissions on API
     * 31+, and fine location otherwise.
     */
    private boolean hasBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == BLE_PERMISSION_REQUEST) {
            // Grants are checked again through hasBlePermissions instead of reading results, so a
            // partial grant (scan without connect, for example) counts as a refusal.
            if (!hasBlePermissions()) {
                Toast.makeText(this,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? "请允许附近设备权限，NexTap 才能扫描和连接机械臂"
                                : "请允许位置权限，NexTap 才能扫描蓝牙设备",
                        Toast.LENGTH_LONG).show();
            } else if (scanAfterPermissionResult) {
                client.scan();
            } else {
                Toast.makeText(this, "蓝牙权限已开启", Toast.LENGTH_SHORT).show();
            }
            // Reset after every BLE result so a later, unrelated grant does not start a scan.
            scanAfterPermissionResult = false;
        }
    }

    private void connectSelectedDevice() {
        // With no scanned devices the spinner shows only the placeholder, so the user is asked to
        // scan first.
        if (client.devices.isEmpty()) {
            Toast.makeText(this, "请先扫描并从下拉框选择设备", Toast.LENGTH_SHORT).show();
            return;
        }
        int selected = deviceSpinner.getSelectedItemPosition();
        // Guards against a position with no address, such as the placeholder row or an invalid
        // selection.
        if (selected < 0 || selected >= deviceAddresses.size()) {
            Toast.makeText(this, "请选择设备", Toast.LENGTH_SHORT).show();
            return;
        }
        // The address is looked up in client.devices; a null result skips the connect call without
        // a message.
        BluetoothDevice device = client.devices.get(deviceAddresses.get(selected));
        if (device != null) client.connectDevice(device);
    }

    /**
     * Merges scanned devices (kept in the client's iteration order by the LinkedHashMap copy) with
     * the current device while connected or connecting. A signature string decides whether the
     * adapter needs rebuilding, and the previous selection is restored by address rather than by
     * position.
     */
    private void refreshDeviceOptions() {
        StringBuilder signature = new StringBuilder(client.scanning ? "scanning|" : "idle|");
        Map<String, BluetoothDevice> options = new LinkedHashMap<>(client.devices);
        if ((client.connected || client.connecting)
                && client.currentDevice() != null) {
            options.put(client.address, client.currentDevice());
        }
        for (String address : options.keySet()) {
            // For example, one idle device named Arm1 that is not connected gives
            // "idle|<address>|Arm1;" followed by the client name and "falsefalse"; any change in
            // scanning, names or connection state alters the string.
            signature.append(address).append('|').append(client.deviceNames.get(address)).append(';');
        }
        signature.append(client.name).append(client.connected).append(client.connecting);
        // An unchanged signature leaves the adapter and selection alone, so calling this on every
        // render does not reset what the user picked.
        if (signature.toString().equals(deviceOptionsSignature)) return;
        // The selected address is read before the lists are cleared, because clearing would lose
        // the mapping from position to address.
        String selectedAddress = "";
        int selected = deviceSpinner.getSelectedItemPosition();
        if (selected >= 0 && selected < deviceAddresses.size()) {
            selectedAddress = deviceAddresses.get(selected);
        }
        deviceOptionsSignature = signature.toString();
        deviceAddresses.clear();
        deviceAdapter.clear();
        for (String address : options.keySet()) {
            BluetoothDevice device = options.get(address);
            String label = client.deviceNames.get(address);
            // The label comes first from client.name for the current device, then from
            // client.deviceNames, then from the system device name, and finally falls back to a
            // fixed name.
            if (address.equals(client.address) && !client.name.isEmpty()) label = client.name;
            // getName can throw SecurityException when the Bluetooth connect permission is
            // missing, so that failure just leaves the label unresolved.
            try {
                if ((label == null || label.isEmpty()) && device != null
                        && device.getName() != null) label = device.getName();
            } catch (SecurityException ignore) {
            }
            deviceAddresses.add(address);
            // Each label is "name\naddress"; deviceOption relies on the newline to style the
            // address line.
            deviceAdapter.add((label == null || label.isEmpty() ? "NexTap" : label)
                    + "\n" + address);
        }
        if (deviceAddresses.isEmpty()) {
            // The placeholder goes into the adapter only, not deviceAddresses, so its position has
            // no address.
            deviceAdapter.add(client.scanning ? "正在扫描…" : "扫描后选择设备");
        } else {
            int restored = deviceAddresses.indexOf(selectedAddress);
            // Falls back to the first device when the previously chosen address has gone.
            deviceSpinner.setSelection(restored >= 0 ? restored : 0);
        }
        deviceAdapter.notifyDataSetChanged();
        // render sets the spinner's enabled state again right after this call, using
        // client.devices instead.
        deviceSpinner.setEnabled(!deviceAddresses.isEmpty()
                && !client.connected && !client.connecting);
    }

    private void copyConnection() {
        // The local URL is always copied; the LAN line is added only when a Wi-Fi IPv4 address is
        // found. Both use port 9099, as in render.
        String ip = NetworkAddress.lanIPv4();
        String value = "Local: http://127.0.0.1:9099"
                + (ip.isEmpty() ? "" : "\nLAN: http://" + ip + ":9099");
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("NexTap connection", value));
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
    }

    private void renameDevice() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // The visible-password variation turns off suggestions and autocorrect, which suits a name
        // limited to ASCII letters, digits, '-' and '_'.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.setText(client.name);
        input.setSelectAllOnFocus(true);
        LinearLayout form = column();
        form.setPadding(dp(24), dp(8), dp(24), 0);
        form.addView(input);
        form.addView(text("1–20 位字母、数字、短横线或下划线", 12, MUTED));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("修改蓝牙名称")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        // The positive button's listener is replaced after the dialog is shown, because the
        // default listener always dismisses. This way invalid input or a failed reply keeps the
        // dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String value = input.getText().toString().trim();
                    // Trimmed input must be 1 to 20 characters from letters, digits, '_' or '-';
                    // "Arm_01" passes, "my arm" fails on the space, and a 21-character name fails
                    // on length.
                    if (!value.matches("[A-Za-z0-9_-]{1,20}")) {
                        input.setError("请输入 1–20 位字母、数字、短横线或下划线");
                        return;
                    }
                    client.setBleName(value, reply -> {
                        // The dialog closes only on an ok reply; a failure leaves it open for
                        // another attempt, with the reason shown in a toast.
                        if (reply != null && reply.ok) {
                            dialog.dismiss();
                        }
                        showNameResult(reply);
                    });
                }));
        dialog.show();
    }

    private void showNameResult(ArmProtocol.Reply reply) {
        // The reply can arrive after the user has left the screen, so no toast or render happens
        // once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        // On success the message reads client.name at reply time; on failure it shows the reply
        // body, or a fixed text when there is no reply.
        Toast.makeText(this,
                reply != null && reply.ok ? "蓝牙名称已更新：" + client.name
                        : (reply == null ? "设备未返回结果" : reply.body),
                Toast.LENGTH_LONG).show();
        render();
    }

    private void showStationDialog() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A negative stationId is treated as unset and pre-fills 1.
        input.setText(client.stationId < 0 ? "1" : String.valueOf(client.stationId));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("设置工位号（0–20）")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        dialog.setOnShowListener(ignored ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    try {
                        // Only integer parsing is checked here; an out-of-range number is passed
                        // to setStation as is, and a rejection body from the reply is shown in the
                        // toast. Text that is not a number, or one too large for an int, falls
                        // into the catch.
                        int station = Integer.parseInt(input.getText().toString().trim());
                        client.setStation(station, reply -> {
                            if (reply != null && reply.ok) dialog.dismiss();
                            Toast.makeText(this, reply != null && reply.ok
                                            ? "工位号已保存" : (reply == null ? "设备无响应" : reply.body),
                                    Toast.LENGTH_LONG).show();
                            render();
                        });
                    } catch (NumberFormatException ignore) {
                        input.setError("请输入整数 0–20");
                    }
                }));
        dialog.show();
    }

    /**
     * Brings the whole screen in line with the service flag and the client fields. It is called
     * after every change, and its only side effects beyond the views are the one-off firmware
     * check and interval read per connection.
     */
    private void render() {
        boolean serving = NexTapService.isRunning();
        setBadge(serviceStatus, serving ? "●  运行中" : "●  已停止", serving);
        serverButton.setText(serving ? "停止服务" : "启动服务");
        String ip = NetworkAddress.lanIPv4();
        localAddress.setText("http://127.0.0.1:9099");
        address.setText(ip.isEmpty() ? "连接 Wi-Fi 后显示地址"
                : "http://" + ip + ":9099");

        setBadge(deviceBadge, client.scanning ? "●  扫描中"
                : "●  " + client.connectionLabel(), client.connected);
        // The firmware check runs at most once per connected address and only while the client is
        // not busy; a busy client makes a later render try again.
        if (!client.connected) {
            firmwareCheckedAddress = "";
        } else if (!client.address.equals(firmwareCheckedAddress) && !client.busy) {
            checkFirmwareStatus();
        }
        deviceStatus.setText((client.connected || client.connecting) && !client.name.isEmpty()
                ? client.name : (client.scanning ? "寻找附近设备" : "连接你的 NexTap"));
        deviceHint.setText(client.connected
                ? "下次进入 APP 将自动连接此设备"
                : client.connecting ? "正在恢复设备连接，请稍候"
                : client.scanning ? "发现的设备会显示在下方列表中"
                : (client.status.isEmpty() || "未连接".equals(client.status)
                ? "扫描并选择设备，即可开始使用" : client.status));
        refreshDeviceOptions();
        // Overrides the enabled state set inside refreshDeviceOptions, basing it on client.devices
        // rather than on the merged option list.
        deviceSpinner.setEnabled(!client.devices.isEmpty()
                && !client.connected && !client.connecting);
        connectButton.setEnabled(!client.devices.isEmpty()
                && !client.connected && !client.connecting);
        disconnectButton.setEnabled(client.connected || client.connecting);
        // The interval button stays disabled until a STATE read or a save has produced a known
        // value.
        homeIntervalButton.setEnabled(client.connected && homeIntervalReady);
        // Clearing both flags on disconnect makes the next connection read the interval again.
        if (!client.connected) {
            homeIntervalLoaded = false;
            homeIntervalReady = false;
        } else if (!homeIntervalLoaded && !client.busy) {
            loadHomeInterval();
        }
        homeButton.setEnabled(client.connected && !client.busy);
        stopButton.setEnabled(client.connected);
        calibrationButton.setEnabled(client.connected && !client.busy);
        renameButton.setEnabled(client.connected && !client.busy);
        resetNameButton.setEnabled(client.connected && !client.busy);
        calibrationStatus.setText(client.connected
                ? (client.calibrated
                ? "当前手机已校准；位置变动后需重新校准"
                : "当前手机未校准，请先完成回零、Z 和 XY 校准")
                : "连接设备后，可校准设备和修改蓝牙名称");
        stationStatus.setText(client.connected
                ? "手机 ID：" + client.clientId()
                + "\n当前持久工位：" + Math.max(0, client.stationId)
                : "连接后显示手机 ID 与持久工位");
        stationButton.setEnabled(client.connected && !client.busy);
        xySpeedBar.setEnabled(client.connected && !client.busy);
        // The slider follows the device's cached feed only while the user is not dragging it. For
        // example, "350" clamps to 300 (progress 260), a missing key gives 40, and non-numeric
        // text falls back to 40.
        if (client.connected && !updatingXySpeed) {
            int feed;
            try {
                feed = Integer.parseInt(client.state.getOrDefault("feed", "40"));
            } catch (NumberFormatException ignore) {
                feed = 40;
            }
            feed = Math.max(40, Math.min(300, feed));
            int progress = feed - 40;
            // setProgress is skipped when the value already matches, which avoids a redundant
            // onProgressChanged callback.
            if (xySpeedBar.getProgress() != progress) xySpeedBar.setProgress(progress);
            xySpeedLabel.setText("XY 基础速度：" + feed + " mm/s");
        } else if (!client.connected) {
            xySpeedLabel.setText("XY 基础速度：连接设备后读取");
        }
    }

    private void saveXySpeed(int feed) {
        // When the value cannot be sent, render snaps the slider back to the device's current
        // feed.
        if (!client.connected || client.busy) {
            render();
            return;
        }
        // The sequence is a 10 s lock, then SET feed, then UNLOCK. The unlock is sent whatever the
        // SET reply was, and its own reply is ignored.
        client.lock(10_000L, lock -> {
            if (lock == null || !lock.ok) {
                Toast.makeText(this, lock == null ? "设备未返回结果" : lock.body,
                        Toast.LENGTH_LONG).show();
                render();
                return;
            }
            client.command("SET feed " + feed, 5_000L, reply ->
                    client.command("UNLOCK", 5_000L, unlock -> {
                        if (reply != null && reply.ok) {
                            // Only a successful SET updates the cached state and the shared
                            // preference, so a failed save leaves render showing the old value.
                            client.state.put("feed", Integer.toString(feed));
                            getSharedPreferences("astouch_arm", MODE_PRIVATE)
                                    .edit().putInt("xy_feed", feed).apply();
                        }
                        // The toast and render are moved onto the UI thread, because this reply
                        // callback is reached through the client's command chain.
                        runOnUiThread(() -> {
                            Toast.makeText(this, reply != null && reply.ok
                                            ? "XY 基础速度已保存"
                                            : (reply == null ? "设备未返回结果" : reply.body),
                                    Toast.LENGTH_SHORT).show();
                            render();
                        });
                    }));
        });
    }

    private void checkFirmwareStatus() {
        // firmwareStatus is null until buildContent has run, so the check waits until views exist,
        // a connection is up and the client is idle.
        if (firmwareStatus == null || !client.connected || client.busy) return;
        // The address is recorded before the command is sent, so renders in the meantime do not
        // start a second check.
        firmwareCheckedAddress = client.address;
        firmwareStatus.setText("正在读取设备固件版本…");
        client.command("FW", 5_000L, reply -> {
            // A failed FW command, or no reply at all, is reported as firmware that does not
            // support version checks.
            if (reply == null || !reply.ok) {
                firmwareStatus.setText("当前固件不支持版本检查，请先通过 USB 更新");
                return;
            }
            int currentCode;
            try {
                // Any failure reading version_code, including a missing field that gives null,
                // counts as invalid version info.
                currentCode = Integer.parseInt(reply.fields.get("version_code"));
            } catch (Exception ignore) {
                firmwareStatus.setText("设备版本信息无效");
                return;
            }
            String current = reply.fields.get("version");
            // The release lookup runs on its own named thread, and its results are posted back
            // with runOnUiThread.
            new Thread(() -> {
                try {
                    ArmFirmwareApi.Release release = ArmFirmwareApi.check(currentCode);
                    runOnUiThread(() -> {
                        // The result is dropped if the screen is finishing or the connection has
                        // since changed, so a late answer for an earlier device cannot overwrite
                        // the current status.
                        if (isFinishing() || !client.connected
                                || !client.address.equals(firmwareCheckedAddress)) return;
                        if (release.hasUpdate) {
                            firmwareStatus.setText(
                                    "发现新版本 v" + release.version + " · 当前 v" + current);
                            firmwareButton.setText("升级固件");
                        } else {
                            firmwareStatus.setText("当前已是最新版本 v" + current);
                            firmwareButton.setText("查看固件版本");
                        }
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (!isFinishing() && firmwareStatus != null) {
                            firmwareStatus.setText("固件版本检查失败："
                                    + (error.getMessage() == null ? "网络错误" : error.getMessage()));
                        }
                    });
                }
            }, "nextap-fw-check").start();
        });
    }

    private void loadHomeInterval() {
        // Marked as loaded before the request so renders during the round trip do not send another
        // STATE; it is marked ready only once a value arrives.
        homeIntervalLoaded = true;
        homeIntervalReady = false;
        client.command("STATE", 5_000L, reply -> {
            if (reply == null || !reply.ok) {
                // On failure the loaded flag is cleared so the next render retries the read.
                homeIntervalLoaded = false;
                return;
            }
            long minutes;
            try {
                // A missing autohomemin field or unparseable text counts as 0, which is shown as
                // off.
                minutes = Long.parseLong(reply.fields.getOrDefault("autohomemin", "0"));
            } catch (NumberFormatException ignore) {
                minutes = 0;
            }
            homeIntervalReady = true;
            homeIntervalButton.setText(minutes == 0 ? "已关闭" : minutes + " 分钟");
        });
    }

    private void saveHomeInterval(long minutes) {
        if (!client.connected) return;
        // Clearing ready disables the interval button (through render) while the change is in
        // flight.
        homeIntervalReady = false;
        client.queueAutoHomeMinutes(minutes, reply -> {
            // The direct fallback is used only for a NOLOCK reply. Success, no reply, an empty
            // body or any other error go straight to finishHomeIntervalChange.
            if (reply == null || reply.ok || reply.body == null
                    || !reply.body.startsWith("NOLOCK")) {
                finishHomeIntervalChange(minutes, reply);
                return;
            }
            // 设备回复 NOLOCK 时，仅为这一条配置命令临时加锁后重试。
            client.command("LOCK 10000", 5_000L, lock -> {
                if (lock == null || !lock.ok) {
                    finishHomeIntervalChange(minutes, lock);
                    return;
                }
                // The SET result decides success; the UNLOCK is sent either way and its reply is
                // ignored.
                client.command("SET autohomemin " + minutes, 10_000L, changed ->
                        client.command("UNLOCK", 5_000L, unlock ->
                                finishHomeIntervalChange(minutes, changed)));
            });
        });
    }

    private void finishHomeIntervalChange(long minutes, ArmProtocol.Reply reply) {
        // On success the value is cached in client.state, so the dialog next opens with it, and
        // the button text is updated without another read.
        if (reply != null && reply.ok) {
            client.state.put("autohomemin", Long.toString(minutes));
            homeIntervalLoaded = true;
            homeIntervalReady = true;
            homeIntervalButton.setText(minutes == 0 ? "已关闭" : minutes + " 分钟");
            Toast.makeText(this, "归零周期已保存", Toast.LENGTH_SHORT).show();
        } else {
            // On failure both flags are cleared, so the following render reloads the real value
            // from the device with STATE.
            homeIntervalLoaded = false;
            homeIntervalReady = false;
            Toast.makeText(this, reply == null ? "设备未返回结果" : reply.body,
                    Toast.LENGTH_LONG).show();
        }
        render();
    }

    private void showHomeIntervalDialog() {
        long current;
        try {
            // The dialog starts from the cached device state; a missing or bad value pre-fills 0.
            current = Long.parseLong(client.state.getOrDefault("autohomemin", "0"));
        } catch (NumberFormatException ignore) {
            current = 0;
        }
        // Captured in an effectively final local so the button lambda can compare against it.
        long savedMinutes = current;
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setText(Long.toString(savedMinutes));
        input.selectAll();
        input.setHint("例如 10，填写 0 可关闭");
        FrameLayout container = new FrameLayout(this);
        container.setPadding(dp(24), 0, dp(24), 0);
        container.addView(input, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("归零校准时间")
                .setView(container)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", null)
                .create();
        // The confirm listener replaces the default one after show, so invalid input keeps the
        // dialog open.
        dialog.setOnShowListener(ignored ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    long minutes;
                    try {
                        // Text longer than a long can hold, such as twenty 9s, throws
                        // NumberFormatException and is reported as an invalid integer.
                        minutes = Long.parseLong(input.getText().toString().trim());
                    } catch (NumberFormatException ignore) {
                        input.setError("请输入整数分钟");
                        return;
                    }
                    // Values from 0 to 4294967295 pass; 4294967296 parses as a long but is
                    // rejected as too large.
                    if (minutes < 0 || minutes > MAX_HOME_INTERVAL_MINUTES) {
                        input.setError("数值过大");
                        return;
                    }
                    dialog.dismiss();
                    // An unchanged value just closes the dialog without sending anything to the
                    // device.
                    if (minutes != savedMinutes) saveHomeInterval(minutes);
                }));
        dialog.show();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Rows centre their children vertically, so mixed text and button heights line up.
     */
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * White card with 22 dp corner radius and padding; the sections of the screen are built inside
     * these.
     */
    private LinearLayout card() {
        LinearLayout layout = column();
        layout.setPadding(dp(18), dp(20), dp(18), dp(20));
        layout.setBackground(rounded(Color.WHITE, 22));
        return layout;
    }

    /**
     * The radius is given in dp and converted; each call returns a new drawable, so instances are
     * never shared between views.
     */
    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView section(String value) {
        TextView view = text(value, 16, INK);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private TextView badge() {
        TextView view = text("", 11, GREEN);
        view.setPadding(dp(10), dp(6), dp(10), dp(6));
        return view;
    }

    /**
     * Active badges are green on a pale green background, and inactive ones muted on the surface
     * colour; a new background drawable is created on each call.
     */
    private void setBadge(TextView badge, String text, boolean active) {
        badge.setText(text);
        badge.setTextColor(active ? GREEN : MUTED);
        badge.setBackground(rounded(active ? Color.rgb(233, 246, 237) : SURFACE, 20));
    }

    /**
     * Monospace, selectable text lets the user long-press and copy an endpoint URL.
     */
    private TextView selectable(String value) {
        TextView view = text(value, 13, INK);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextIsSelectable(true);
        return view;
    }

    /**
     * Builds one spinner row with room for two lines. When the value has a newline, the text after
     * it (the address) is drawn at 80% size in the muted colour.
     */
    private TextView deviceOption(String value, boolean inDropdown) {
        TextView view = text(value, 14, INK);
        view.setPadding(dp(14), dp(9), dp(14), dp(9));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(56));
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (inDropdown) {
            view.setBackgroundColor(Color.WHITE);
        }
        if (value != null && value.contains("\n")) {
            SpannableString spannable = new SpannableString(value);
            // For "Arm\nAA:BB", indexOf('\n') is 3, so the span starts at 4 and covers "AA:BB".
            int second = value.indexOf('\n') + 1;
            spannable.setSpan(new RelativeSizeSpan(0.8f),
                    second, value.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(MUTED),
                    second, value.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannable);
        }
        return view;
    }

    /**
     * setTextSize with a single float argument uses sp units, so sizeSp scales with the user's
     * font setting.
     */
    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    private Button button(String value) {
        // Default buttons use the surface background with ink text; styledButton applies them.
        return styledButton(value, SURFACE, INK);
    }

    /**
     * Builds a flat button: all-caps and minimum widths are removed so weighted rows can share
     * space, and the state-list animator is removed to drop elevation changes.
     */
    private Button styledButton(String value, int enabledColor, int textColor) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setStateListAnimator(null);
        // A StateListDrawable picks the first matching state. The not-enabled set therefore has to
        // come before the empty set, which matches every state.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}};
        button.setTextColor(new ColorStateList(states,
                new int[]{Color.rgb(165, 175, 168), textColor}));
        StateListDrawable content = new StateListDrawable();
        content.addState(states[0], rounded(Color.rgb(241, 244, 239), 12));
        content.addState(states[1], rounded(enabledColor, 12));
        // The white rounded drawable is the ripple mask, keeping the press ripple inside the
        // rounded corners.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 24, 112, 84)),
                content, rounded(Color.WHITE, 12)));
        return button;
    }

    /**
     * Zero width with weight 1 splits a row's width equally among the buttons, each 48 dp tall.
     */
    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, dp(48), 1);
    }

    /**
     * Same as weight, plus an 8 dp gap from the previous button in the row.
     */
    private LinearLayout.LayoutParams weightWithLeft() {
        LinearLayout.LayoutParams params = weight();
        params.leftMargin = dp(8);
        return params;
    }

    /**
     * Full-width, wrap-height params; all four margins are in dp.
     */
    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.625, dp(18) is 47.25 and becomes 47
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
