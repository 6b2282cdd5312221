/*
 * Registers two threads of different types with WatchDog, lets both crash before a single
 * checkThreads call, and expects the static WatchDog listener to hear each type's reaction once,
 * in the order the assertion gives.
 */
package com.cmcc.aoe.watchdog;

import static org.junit.Assert.assertEquals;

import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.StatusListener;
import com.cmcc.aoe.data.StatusManager;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: the watchdog hands every crashed thread to its reaction, also when several end in one round. */
@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {

	@Test
	public void crashedThreadsAreEachHandled() throws Exception {
		// A new StatusManager replaces whatever an earlier test left in the static
		// AoiRuntime.aoiHandler.
		AoiRuntime.aoiHandler = new StatusManager();
		AoiRuntime.aoiHandler.listeners.add((StatusListener) status -> { }); // a state machine listens: no recover
		List<String> heard = new Vector<String>();
		WatchDog.listener = new WatchDogListener() {
			public void onRecover() { heard.add("recover"); }
			public void onSenderStalled() { heard.add("sender"); }
			public void onHeartBeat() { heard.add("heartbeat"); }
		};
		for (ThreadType type : new ThreadType[] { ThreadType.EAoeUpMsgSender, ThreadType.EHeartBeater }) {
			Thread t = new Thread(() -> { throw new IllegalStateException("crash"); });
			WatchDog.register(t, type);
			t.start();
			// Joining makes sure each thread has died before checkThreads runs, so one check sees
			// both crashes.
			t.join();
		}
		WatchDog.checkThreads();
		assertEquals("[sender, heartbeat]", heard.toString());
	}
}
