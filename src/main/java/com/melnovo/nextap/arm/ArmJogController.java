/*
 * Turns joystick vectors into velocity jog commands sent through ArmBleClient. move records the
 * latest vector and starts a session on the first non-zero input. sendLatest first takes a 30 s
 * lock, auto-homes via homeForControl when client.state lacks homed=1, then sends JOGV and resends
 * every 120 ms after each OK reply. The generation counter makes callbacks from an ended session
 * do nothing; stop bumps it, clears scheduled ticks and either cancels homing or halts motion,
 * keeping the lock when the session began with heldLock.
 */
package com.melnovo.nextap.arm;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

final class ArmJogController {
  private final ArmBleClient client;
  private final ArmBleClient.CommandListener result;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::sendLatest;
  /**
   * x and y hold the most recent vector; each send reads them, so intermediate vectors are simply
   * overwritten.
   */
  private float x, y, xyFeed = 40f;
  /**
   * Each callback captures the value at send time and ignores its reply if a stop or new session
   * has changed it since.
   */
  private int generation;
  private boolean locked, preserveLock, homing, active;

  ArmJogController(ArmBleClient client, ArmBleClient.CommandListener result) {
    this.client = client;
    this.result = result;
  }

  boolean isActive() { return active; }

  /**
   * Clamps to 40..300, so setFeed(500) gives 300 and setFeed(10) gives 40.
   */
  void setFeed(float value) { xyFeed = Math.max(40f, Math.min(300f, value)); }

  void move(float nextX, float nextY) { move(nextX, nextY, false); }
  void move(float nextX, float nextY, boolean heldLock) {
    x = nextX; y = nextY;
    // During a session a new vector is sent at once unless the client is busy; otherwise the
    // pending tick picks it up.
    if (active) { if (!client.busy) sendLatest(); return; }
    // A centred vector never starts a session.
    if (x == 0f && y == 0f) return;
    active = true;
    locked = preserveLock = heldLock;
    generation++;
    sendLatest();
  }

  private void sendLatest() {
    if (!active) return;
    if (!client.connected) { fail(ArmProtocol.failure(client.session, "蓝牙已断开")); return; }
    // Retries every 40 ms until the client is free.
    if (client.busy) { handler.removeCallbacks(tick); handler.postDelayed(tick, 40); return; }
    int current = generation;
    if (!locked) client.lock(30_000L, reply -> {
      if (!active || current != generation) return;
      if (reply == null || !reply.ok) { fail(reply); return; }
      locked = true;
      if (!isHomed()) {
        homing = true;
        if (result != null) result.onResult(ArmProtocol.failure(client.session, "正在自动回零，请保持轮盘按住"));
        client.homeForControl(homed -> {
          if (!active || current != generation) return;
          homing = false;
          if (homed == null || !homed.ok) fail(homed); else sendLatest();
        });
      } else sendLatest();
    }); else client.command(String.format(Locale.US, "JOGV %.3f %.3f", x * xyFeed, y * xyFeed),
        1500L, reply -> {
      if (active && current == generation) {
        if (reply != null && reply.ok) {
          handler.removeCallbacks(tick);
          // Each OK schedules the next resend 120 ms later, so commands repeat while the session
          // lasts.
          handler.postDelayed(tick, 120L);
        } else if (reply != null && reply.body.startsWith("RECOVERED")) {
          locked = active = false;
          handler.removeCallbacksAndMessages(null);
          if (result != null) result.onResult(reply);
        } else fail(reply);
      }
    });
  }

  private void fail(ArmProtocol.Reply reply) {
    stop(null);
    if (result != null) result.onResult(reply);
  }

  private boolean isHomed() { return "1".equals(client.state.get("homed")); }

  void stop(ArmBleClient.CommandListener after) {
    // Snapshots state before the reset below, since the choice of halt depends on it.
    boolean move = active, home = homing, keep = preserveLock;
    homing = locked = active = preserveLock = false;
    generation++;
    handler.removeCallbacksAndMessages(null);
    if (home) {
      client.stop();
      if (after != null) after.onResult(ArmProtocol.failure(client.session, "已取消自动回零"));
    } else if (keep && (move || after != null)) client.haltVectorJogKeepingLock(after);
    else if (move || after != null) client.haltVectorJog(after);
  }
}
