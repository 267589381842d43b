/*
 * Checks Android system settings that can stop the app from running in the background, and formats
 * the results as text for display or sharing. inspect queries the power, activity and connectivity
 * services and turns each answer into an Item with a State, a title, a status line and a detail
 * line; a failed query becomes an UNKNOWN item instead of throwing. Snapshot keeps a fixed copy of
 * those items with a timestamp and derives counts and summary strings from them. report combines a
 * Snapshot with device and package details, while vendorGuide picks setup hints from manufacturer
 * and brand strings on its own.
 */
package com.melnovo.nextap;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Only static methods and nested types; the private constructor below blocks instantiation.
 */
public final class KeepAliveDiagnostics {

    private KeepAliveDiagnostics() {
    }

    /**
     * Each of the four system checks adds exactly one item on every path, success or failure, and
     * three manual items follow, so the result always holds seven items in a fixed order with each
     * Action used once.
     */
    public static @NonNull Snapshot inspect(@NonNull Context context) {
        List<Item> items = new ArrayList<>();
        try {
            PowerManager powerManager = context.getSystemService(PowerManager.class);
            // A missing service is turned into an exception so it falls into the same catch as a
            // failing call and is reported as UNKNOWN.
            if (powerManager == null) throw new IllegalStateException();
            boolean exempt = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            items.add(new Item(
                    Action.BATTERY,
                    "电池优化白名单",
                    exempt ? State.OK : State.ATTENTION,
                    exempt ? "已豁免系统电池优化" : "尚未豁免系统电池优化",
                    exempt
                            ? "系统休眠限制已部分放宽，仍需检查厂商后台策略。"
                            : "需要持续提供本地服务时，建议将 NexTap 设为“不优化”。点击前往设置。"
            ));
        } catch (RuntimeException e) {
            items.add(unknown(Action.BATTERY, "电池优化白名单", "请在系统电池优化列表中确认本应用是否为“不优化”。"));
        }

        // isBackgroundRestricted exists only from API 28, so older devices get an UNKNOWN item and
        // the call is never made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ActivityManager manager = context.getSystemService(ActivityManager.class);
                if (manager == null) throw new IllegalStateException();
                boolean restricted = manager.isBackgroundRestricted();
                items.add(new Item(
                        Action.BACKGROUND,
                        "系统后台运行限制",
                        restricted ? State.ATTENTION : State.OK,
                        restricted ? "系统已限制后台运行" : "未检测到系统后台限制",
                        "点击应用详情中的电池或后台管理，检查是否允许后台运行；此项不包含厂商独立策略。"
                ));
            } catch (RuntimeException e) {
                items.add(unknown(Action.BACKGROUND, "系统后台运行限制", "无法读取，请到应用详情检查后台运行权限。"));
            }
        } else {
            items.add(new Item(
                    Action.BACKGROUND,
                    "系统后台运行限制",
                    State.UNKNOWN,
                    "当前 Android 版本不支持自动检测",
                    "Android 9 以下需在应用详情或手机管家中手动确认。"
            ));
        }

        // The power service is fetched again here so a failure in the battery check does not
        // decide the outcome of this separate check.
        try {
            PowerManager powerManager = context.getSystemService(PowerManager.class);
            if (powerManager == null) throw new IllegalStateException();
            boolean saving = powerManager.isPowerSaveMode();
            items.add(new Item(
                    Action.POWER_SAVE,
                    "系统省电模式",
                    saving ? State.ATTENTION : State.OK,
                    saving ? "省电模式已开启" : "省电模式未开启",
                    "省电模式可能影响后台任务。需要连续运行时可关闭，并检查是否设置了低电量自动开启。"
            ));
        } catch (RuntimeException e) {
            items.add(unknown(Action.POWER_SAVE, "系统省电模式", "请在系统电池设置中确认省电模式。"));
        }

        try {
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            if (connectivityManager == null) throw new IllegalStateException();
            // ENABLED means Data Saver is on and this app is not exempt, so it is ATTENTION;
            // WHITELISTED or DISABLED are OK; any other value becomes UNKNOWN.
            int status = connectivityManager.getRestrictBackgroundStatus();
            if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                items.add(new Item(
                        Action.DATA_SAVER,
                        "后台联网（流量节省）",
                        State.ATTENTION,
                        "后台流量受限",
                        "流量节省已开启且本应用未获豁免，可能影响计费网络上的后台通信；通常不限制非计费 Wi-Fi。"
                ));
            } else if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED
                    || status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
                items.add(new Item(
                        Action.DATA_SAVER,
                        "后台联网（流量节省）",
                        State.OK,
                        status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED ? "本应用已获流量节省豁免" : "系统流量节省未开启",
                        "此项仅检测系统流量节省，不代表厂商联网控制或其他网络策略均已放行。"
                ));
            } else {
                items.add(unknown(Action.DATA_SAVER, "后台联网（流量节省）", "系统返回未知状态，请到流量管理中检查。"));
            }
        } catch (RuntimeException e) {
            items.add(unknown(Action.DATA_SAVER, "后台联网（流量节省）", "请在系统流量管理中确认是否允许本应用后台联网。"));
        }

        // 以下项目没有公开的统一第三方查询 API，只提供入口和说明，不能伪装成“已检测”。
        items.add(new Item(
                Action.RECENTS,
                "最近任务锁定",
                State.MANUAL,
                "需手动确认",
                "普通应用无法可靠读取任务卡片的锁定状态。请打开最近任务，检查本应用是否有锁标记；锁定不等于保证常驻。"
        ));
        // Manual items have no API behind them, so they are always MANUAL whatever the device
        // state.
        items.add(new Item(
                Action.AUTOSTART,
                "自启动 / 关联启动",
                State.MANUAL,
                "需手动确认",
                "厂商未提供统一查询接口。请按运行需要检查自启动和关联启动；允许自启动不代表 NexTap 会在开机后自动启动服务。"
        ));
        items.add(new Item(
                Action.VENDOR,
                "厂商后台优化管理",
                State.MANUAL,
                "需手动确认",
                "检查应用省电策略、休眠应用、锁屏清理或后台耗电管理。系统电池白名单不代表这些选项已放行。"
        ));
        // The Snapshot stamps its time when it is built, after all queries have run.
        return new Snapshot(items);
    }

    private static @NonNull Item unknown(@NonNull Action action, @NonNull String title,
                                          @NonNull String detail) {
        // Gives every failed or unreadable check the same status text, so only the title and
        // detail differ.
        return new Item(action, title, State.UNKNOWN, "无法自动确认", detail);
    }

    /**
     * 返回当前厂商入口的中文指引。
     */
    public static @NonNull String vendorGuide(@NonNull String manufacturer, @NonNull String brand) {
        // Lowercasing with Locale.ROOT keeps keyword matching independent of the device language,
        // and joining both strings lets a keyword in either one match.
        String vendor = (manufacturer + ' ' + brand).toLowerCase(Locale.ROOT);
        String guide;
        // Branches are tested in order and the first substring hit wins; with no hit the generic
        // guide is used.
        if (vendor.contains("xiaomi") || vendor.contains("redmi") || vendor.contains("poco")) {
            guide = "小米 / Redmi：在设置或手机管家中搜索“自启动”“后台自启动”“应用省电”。允许本应用自启动，并将应用省电策略设为“无限制”（如有）。";
        } else if (vendor.contains("huawei") || vendor.contains("honor")) {
            guide = "华为 / 荣耀：在设置中搜索“应用启动管理”。如有手动管理，检查“允许自启动”“允许关联启动”“允许后台活动”；同时检查电池优化。";
        } else if (vendor.contains("oppo") || vendor.contains("realme") || vendor.contains("oneplus")) {
            guide = "OPPO / realme / 一加：在设置中搜索“应用耗电管理”“后台耗电管理”或“自启动”。检查本应用的后台活动和自启动权限，运行时避免被自动冻结。";
        } else if (vendor.contains("vivo") || vendor.contains("iqoo")) {
            guide = "vivo / iQOO：在设置或 i 管家中搜索“后台耗电管理”“自启动”。检查是否允许本应用后台运行，以及是否被加入后台清理范围。";
        } else if (vendor.contains("samsung")) {
            guide = "三星：在电池设置中查找“后台使用限制”，确认本应用不在睡眠或深度睡眠应用中；如有“从不休眠应用”，可按需加入。再检查应用电池策略。";
        } else {
            guide = "请在系统设置、应用详情或手机管家中搜索“电池优化”“后台运行”“自启动”“休眠应用”，按需允许本应用持续在后台运行。";
        }
        // The same closing note is added to every guide, including the generic one.
        return guide + "\n\n入口名称以当前系统为准；没有对应选项的项目可跳过。本页不会把手动项目标记为自动检测通过。";
    }

    /**
     * 生成包含设备信息和各检测项结果的文本报告。
     */
    public static @NonNull String report(@NonNull Context context, @NonNull Snapshot snapshot) {
        StringBuilder report = new StringBuilder();
        report.append("NexTap 保活自检 v1\n");
        // Formats the snapshot's own timestamp, not the time the report is written, in the default
        // locale's style.
        report.append("检测时间：").append(DateFormat.getDateTimeInstance()
                .format(new Date(snapshot.checkedAt))).append('\n');
        report.append("设备：").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n');
        report.append("Android：").append(Build.VERSION.RELEASE)
                .append(" / API ").append(Build.VERSION.SDK_INT).append('\n');
        report.append("ROM：").append(Build.DISPLAY).append('\n');
        report.append("应用：").append(context.getPackageName()).append('\n');
        // Any failure while reading the version is swallowed so the rest of the report is still
        // built.
        try {
            report.append("版本：").append(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName).append('\n');
        } catch (Exception ignored) {
        }
        // The summary counts come first, then each item as its title and status on one line and
        // its detail on the next.
        report.append('\n').append(snapshot.summary()).append('\n');
        for (Item item : snapshot.items) {
            report.append('\n').append(item.title).append("：").append(item.status)
                    .append('\n').append(item.detail).append('\n');
        }
        report.append("\n手动项目尚未由系统验证。诊断反映当前设置，不能保证应用不会被系统终止。\n");
        return report.toString();
    }

    /**
     * Tells which check, and so which settings screen, an item belongs to.
     */
    public enum Action {
        BATTERY,
        BACKGROUND,
        POWER_SAVE,
        DATA_SAVER,
        RECENTS,
        AUTOSTART,
        VENDOR
    }

    /**
     * OK means the setting does not hinder background running, ATTENTION means it does, UNKNOWN
     * means it could not be read, and MANUAL means no API exists to read it.
     */
    public enum State {
        OK,
        ATTENTION,
        UNKNOWN,
        MANUAL
    }

    /**
     * Immutable result of one check; every field is set once in the constructor.
     */
    public static final class Item {
        public final @NonNull Action action;
        public final @NonNull String title;
        public final @NonNull State state;
        public final @NonNull String status;
        public final @NonNull String detail;

        public Item(@NonNull Action action, @NonNull String title, @NonNull State state,
                    @NonNull String status, @NonNull String detail) {
            this.action = action;
            this.title = title;
            this.state = state;
            this.status = status;
            this.detail = detail;
        }

        /**
         * Status line and detail joined by a newline.
         */
        public @NonNull String summary() {
            return status + '\n' + detail;
        }
    }

    public static final class Snapshot {
        /**
         * Set by the field initializer when the object is built, so it records when the snapshot
         * was made, not when it is read.
         */
        public final long checkedAt = System.currentTimeMillis();
        public final @NonNull List<Item> items;

        public Snapshot(@NonNull List<Item> items) {
            // Copying before wrapping means later changes to the caller's list do not show up
            // here, and callers cannot change this list.
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
        }

        /**
         * Linear scan each call; the summary methods call it several times, which is cheap for
         * seven items.
         */
        public int count(@NonNull State state) {
            int count = 0;
            for (Item item : items) {
                if (item.state == state) count++;
            }
            return count;
        }

        /**
         * Priority is ATTENTION, then UNKNOWN, then MANUAL; a snapshot from inspect always holds
         * three MANUAL items, so with every system check OK it returns "3项待手动确认" and the last line
         * is not reached.
         */
        public @NonNull String homeSummary() {
            if (count(State.ATTENTION) > 0) {
                return count(State.ATTENTION) + "项需调整";
            }
            if (count(State.UNKNOWN) > 0) {
                return count(State.UNKNOWN) + "项待核实";
            }
            if (count(State.MANUAL) > 0) {
                return count(State.MANUAL) + "项待手动确认";
            }
            return "系统项正常";
        }

        /**
         * Example: if only the battery check is ATTENTION, this reports 3 OK, 1 needing change, 0
         * to verify, and 3 manual items.
         */
        public @NonNull String summary() {
            return "系统检测：" + count(State.OK) + "项正常，"
                    + count(State.ATTENTION) + "项需调整，"
                    + count(State.UNKNOWN) + "项待核实。\n"
                    + "另有" + count(State.MANUAL) + "项需手动确认。点击项目可查看操作指引。";
        }
    }
}
