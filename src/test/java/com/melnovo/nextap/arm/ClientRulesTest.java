/*
 * Checks how the client handles replies, using ArmProtocol.parse and the arm. A HELLO reply must
 * name this client, a reply whose sequence does not match the pending command is dropped, a second
 * command while one is pending is refused at once, and a reply timeout discards queued commands.
 * Callbacks append to replies, so each test can count and read them in the order they arrived.
 */
package com.melnovo.nextap.arm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnovo.nextap.AppTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules of the BLE command pipeline that every device command rests on. */
public class ClientRulesTest extends AppTest {
    private final List<ArmProtocol.Reply> replies = new ArrayList<>();

    @Test public void helloReplyForAnotherClientIsIgnored() {
        assertFalse(ArmBleClient.isHelloReplyForClient(ArmProtocol.parse("1 9 OK HELLO session=1 client=other"), "mine"));
        assertTrue(ArmBleClient.isHelloReplyForClient(ArmProtocol.parse("1 9 OK HELLO session=1 client=mine"), "mine"));
        // A HELLO with no client field is rejected too, rather than being taken as a match.
        assertFalse(ArmBleClient.isHelloReplyForClient(ArmProtocol.parse("1 9 OK HELLO session=1"), "mine"));
    }

    @Test public void replyWithAStaleSequenceIsIgnored() {
        connect();
        client.command("STATE", 30_000L, replies::add);
        // This injected frame has sequence 1, which the sent command is not expected to have. Its
        // x=999 must never reach the callback, leaving the arm's own x=60.000 reply as the only
        // entry.
        arm.notifyFrame(client.session + " 1 OK STATE x=999.000");
        phone.run(100);
        assertEquals(1, replies.size());
        assertEquals("60.000", replies.get(0).fields.get("x"));
    }

    @Test public void aCommandWhileAnotherIsOutstandingIsRefused() {
        connect();
        client.homeForControl(replies::add);
        client.command("STATE", 30_000L, replies::add);
        // The refusal arrives at once, before any looper time passes, so it is entry 0; the HOME
        // reply only comes after run(600), as entry 1.
        assertEquals("设备正在执行上一条命令", replies.get(0).body);
        phone.run(600);
        assertTrue(replies.get(1).ok);
    }

    @Test public void aReplyTimeoutDropsTheQueueAndAnUnconfirmedHomeSendsStop() {
        connect();
        arm.silent = true;
        client.homeForControl(replies::add);
        client.queueAutoHomeMinutes(5, replies::add);
        // With the arm silent, 181 s of looper time covers the HOME timeout; the callback fires
        // once, with the timeout text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals(1, replies.size());
        assertEquals("应答超时：HOME。未自动重试。", replies.get(0).body);
        assertFalse(arm.received.contains("SET autohomemin 5"));
        // The queued SET was never sent, and the last command is STOP because HOME was never
        // confirmed.
        assertEquals("STOP", arm.received.get(arm.received.size() - 1));
    }
}
