/*
 * Fetches release metadata for model i8 from a JSON endpoint, then downloads the firmware it
 * points to and accepts it only if its length and SHA-256 match that metadata. check builds a
 * Release, which validates its fields whenever an update is offered. download takes that Release
 * and refuses one without hasUpdate, so it is meant to follow check. Both share readFully, which
 * caps how many bytes a response may hold, and download uses hex to render the digest for
 * comparison.
 */
package com.melnovo.nextap.arm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Checks for firmware releases and downloads them with size and SHA-256 verification. */
public final class ArmFirmwareApi {
    /**
     * Read once when the class loads; a system property of that name replaces the default check
     * address.
     */
    private static final String CHECK_URL = System.getProperty("nextap.firmware.url",
            "https://firmware.example/api/nextap/firmware");
    /**
     * Serves both as the largest size a Release may advertise and as the cap on bytes read from
     * the download.
     */
    private static final int MAX_FIRMWARE_BYTES = 6_500_000;

    private ArmFirmwareApi() {}

    public static final class Release {
        public final String model;
        public final boolean hasUpdate;
        public final String version;
        public final int versionCode;
        public final String url;
        public final String description;
        public final long size;
        public final String sha256;

        /**
         * Missing keys fall back to defaults, and validation runs only when has_update is true, so
         * a no-update reply with empty fields still yields a Release.
         */
        Release(JSONObject value) {
            model = value.optString("model", "i8");
            hasUpdate = value.optBoolean("has_update", false);
            version = value.optString("version", "");
            versionCode = value.optInt("version_code", 0);
            url = value.optString("url", "");
            description = value.optString("description", "");
            size = value.optLong("size", 0);
            // Lowercased so it can equal hex()'s lowercase output even when the server sends
            // uppercase digits.
            sha256 = value.optString("sha256", "").toLowerCase(Locale.ROOT);
            // For example, a size of 900 fails the 1024 minimum, 6,500,001 exceeds the maximum,
            // and a 63-character digest fails the pattern; any one of these throws.
            if (hasUpdate && (!"i8".equals(model) || versionCode < 1
                    || size < 1024 || size > MAX_FIRMWARE_BYTES
                    || !sha256.matches("[0-9a-f]{64}")
                    || !url.startsWith("https://"))) {
                throw new IllegalArgumentException("服务器固件信息不完整或不安全");
            }
        }
    }

    public static Release check(int currentVersionCode) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                CHECK_URL + "?model=i8&version_code="
                        + Math.max(0, currentVersionCode)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("GET");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException(
                        "版本检查失败 HTTP " + connection.getResponseCode());
            }
            // The metadata reply is capped at 64 KiB.
            byte[] body = readFully(connection.getInputStream(), 65_536);
            JSONObject json = new JSONObject(
                    new String(body, StandardCharsets.UTF_8));
            // A missing code field reads as -1, so it fails just like any non-zero value.
            if (json.optInt("code", -1) != 0) {
                throw new IllegalStateException("版本检查接口返回错误");
            }
            return new Release(json);
        } finally {
            connection.disconnect();
        }
    }

    static byte[] download(Release release) throws Exception {
        if (release == null || !release.hasUpdate) {
            throw new IllegalArgumentException("没有可下载的固件");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                release.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        try {
            if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
                throw new SecurityException("固件下载必须使用 HTTPS");
            }
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException(
                        "固件下载失败 HTTP " + connection.getResponseCode());
            }
            // Reading throws as soon as more than MAX_FIRMWARE_BYTES arrive, so an oversized body
            // never reaches the size comparison.
            byte[] firmware = readFully(connection.getInputStream(),
                    MAX_FIRMWARE_BYTES);
            // Size is compared first, so the digest is only computed over a body of the advertised
            // length.
            if (firmware.length != release.size) {
                throw new IllegalStateException("固件大小校验失败");
            }
            String actual = hex(MessageDigest.getInstance("SHA-256")
                    .digest(firmware));
            if (!actual.equals(release.sha256)) {
                throw new SecurityException("固件 SHA-256 校验失败");
            }
            return firmware;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Closes the given stream when done. A body of exactly maxBytes is allowed; with maxBytes
     * 65,536 and 65,000 bytes already buffered, a further 8192-byte read throws before anything is
     * written.
     */
    private static byte[] readFully(InputStream in, int maxBytes)
            throws Exception {
        try (InputStream input = in;
             ByteArrayOutputStream output =
                     new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > maxBytes) {
                    throw new IllegalStateException("响应超过允许大小");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // Masking with 0xff turns a byte such as -1 into 255, printed as "ff" with no sign
            // extension; each byte gives two characters, so a 32-byte digest gives 64.
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }
}
