package com.melnovo.nextap.arm;

import android.os.Handler;
import android.os.Looper;

/**
 * Z counterpart of ArmJogController: turns the Z wheel's value into repeated bounded ZJOG pulses,
 * first taking the control lock unless the caller's Z session already holds it.
 */
final class ArmZJogController {
  /** Lifting always runs at this rate, whatever the wheel's deflection. */
  private static final int UP_HZ = 16_000;
  /** Each pulse is sized to last about one repeat period, so the pulses join up. */
  private static final long PERIOD_MS = 120L;
  private final ArmBleClient client;
  private final ArmBleClient.CommandListener result;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::sendLatest;
  private float value;
  /**
   * Incremented on every start and stop; callbacks that captured an older value are ignored.
   */
  private int generation;
  private boolean locked, active;

  ArmZJogController(ArmBleClient client, ArmBleClient.CommandListener result) {
    this.client = client;
    this.result = result;
  }

  boolean isActive() { return active; }

  boolean hasLock() { return locked; }

  /** Negative values lift, positive ones press down; 0 inside the wheel's dead zone. */
  void move(float next, boolean heldLock) {
    value = next;
    // While active, only the target changes; the running tick picks it up.
    if (active) return;
    if (value == 0f) return;
    active = true;
    locked = heldLock;
    generation++;
    sendLatest();
  }

  private void sendLatest() {
    if (!active) return;
    if (!client.connected) { fail(ArmProtocol.failure(client.session, "蓝牙已断开")); return; }
    // Retries every 40 ms until the client is free.
    if (client.busy) { handler.removeCallbacks(tick); handler.postDelayed(tick, 40); return; }
    int current = generation;
    if (!locked) {
      client.lock(30_000L, reply -> {
        if (!active || current != generation) return;
        if (reply == null || !reply.ok) { fail(reply); return; }
        locked = true;
        sendLatest();
      });
      return;
    }
    int hz = value < 0 ? UP_HZ : Math.round(zBaseHz() * value);
    int steps = Math.round(hz * PERIOD_MS / 1000f);
    // A centred wheel that is still held sends nothing and keeps ticking.
    if (steps == 0) { handler.removeCallbacks(tick); handler.postDelayed(tick, PERIOD_MS); return; }
    client.zJog(value < 0 ? -steps : steps, hz, reply -> {
      if (!active || current != generation) return;
      if (reply != null && reply.ok) {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
      } else fail(reply);
    });
  }

  private int zBaseHz() {
    try { return Integer.parseInt(client.state.getOrDefault("zBaseHz", "1600")); }
    catch (NumberFormatException ignored) { return 1600; }
  }

  private void fail(ArmProtocol.Reply reply) {
    stop(true, null);
    if (result != null) result.onResult(reply);
  }

  /** release gives the lock up; otherwise Z stops and the lock stays for the caller's session. */
  void stop(boolean release, ArmBleClient.CommandListener after) {
    boolean move = active, hadLock = locked;
    active = false;
    generation++;
    handler.removeCallbacksAndMessages(null);
    if (release) {
      locked = false;
      if (move || hadLock || after != null) client.haltManualJog(after);
    } else if (move || after != null) client.haltManualJogKeepingLock(after);
  }
}
