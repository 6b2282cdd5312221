package example;

import android.content.Context;

import com.cmcc.aoe.Host;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.sdk.AoiSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An example host app under Robolectric: its own callback prints what the SDK hands it, the app's
 * meta-data names that callback and its app id, and it starts the SDK the way its rebind does.
 * It posts -Dpost=... once registered and stays up -Dseconds=... (default 60) for pushes.
 * Kept out of the normal test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
	static volatile String token;

	public static class Callback extends AoiCallback {
		public void setContext(Context context) {}
		public void onInit(int iRet, String t) { print("onInit " + iRet + " " + t); if (iRet == 0) token = t; }
		public void onPostData(int iRet, byte[] data) { print("onPostData " + iRet + " " + text(data)); }
		public void onNotifyData(int iRet, byte[] data) { print("onNotifyData " + iRet + " " + text(data)); }
		public void onUnregister(int iRet) { print("onUnregister " + iRet); }
		public void onState(int iRet) { print("onState " + iRet); }
		public void onFindToken(int iRet, String t) { print("onFindToken " + iRet + " " + t); }
	}

	static String text(byte[] data) {
		return data == null ? "null" : new String(data);
	}

	static void print(String line) {
		System.out.println("[app] " + line);
	}

	@Test
	public void run() throws Exception {
		Host host = new Host(Callback.class);
		host.start();
		host.await("registration", 30000, () -> token != null);
		String post = System.getProperty("post");
		if (post != null) {
			AoiSDK.getInstance().postData(post.getBytes());
		}
		AoiSDK.getInstance().sendEvent(64);
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		host.await("the end", end - System.currentTimeMillis() + 5000, () -> System.currentTimeMillis() > end);
	}
}
