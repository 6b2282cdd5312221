/*
 * Exercises AoiMsgQueue on its own, with entries built by a helper that leaves the payload null
 * when no app id is given. The tests cover the twenty-entry bound and FIFO order, lookups that
 * must step over a payload-less entry, and awaitChange returning when another thread enqueues.
 */
package com.cmcc.aoe.data;

import static org.junit.Assert.*;

import com.cmcc.aoe.storage.AoeRequest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The send and receive queues: their bound, and the lookups the checkers and processors rely on. */
@RunWith(RobolectricTestRunner.class)
public class QueuesTest {

    private static AoiMessageEntry entry(String msgId, String appId, String type) {
        AoiMessageEntry entry = new AoiMessageEntry();
        entry.msgId = msgId;
        // A null appId gives an entry without a payload, which the lookups below must tolerate.
        if (appId != null) {
            entry.payload = new AoeRequest();
            entry.payload.appId = appId;
            entry.payload.type = type;
        }
        return entry;
    }

    @Test
    public void holdsTwentyAndRefusesMore() {
        AoiMsgQueue queue = new AoiMsgQueue();
        for (int i = 0; i < 20; i++) {
            assertTrue(queue.enqueue(entry("" + i, "111", "post")));
        }
        assertTrue(queue.isFull());
        // At twenty entries, enqueue returns false instead of blocking or dropping an old entry;
        // after one dequeue the head is the second entry, msgId 1.
        assertFalse(queue.enqueue(entry("20", "111", "post")));
        assertTrue(queue.dequeue());
        assertEquals("1", queue.peek().msgId);
        assertFalse(queue.isFull());
    }

    @Test
    public void findsAndRemovesByMessageIdRequestTypeAndApp() {
        AoiMsgQueue queue = new AoiMsgQueue();
        AoiMessageEntry bare = entry(null, null, null); // first, so every lookup must skip it
        AoiMessageEntry reg = entry("7", "111", "reg");
        AoiMessageEntry post = entry("8", "222", "post");
        queue.enqueue(bare);
        queue.enqueue(reg);
        queue.enqueue(post);
        assertSame(post, queue.findById("8"));
        assertTrue(queue.containsApp("111"));
        assertTrue(queue.removeByType("reg"));
        assertFalse(queue.containsApp("111"));
        assertTrue(queue.removeById("8"));
        assertFalse(queue.removeById("8"));
        // Only the bare entry remains, since removeByType took the reg and removeById the post; a
        // second removeById of 8 finds nothing.
        assertEquals(Arrays.asList(bare), queue.snapshot());
    }

    @Test
    public void anAddWakesAWaitingChecker() throws Exception {
        final AoiMsgQueue queue = new AoiMsgQueue();
        Thread checker = new Thread() {
            public void run() {
                try {
                    queue.awaitChange();
                } catch (InterruptedException e) {
                    // ends the thread as well
                }
            }
        };
        checker.start();
        // Waits until the checker is parked inside awaitChange, so the enqueue can't happen before
        // it waits and be missed.
        while (checker.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        queue.enqueue(entry("1", "111", "post"));
        checker.join(5000);
        assertFalse(checker.isAlive());
    }
}
