/*
 * Base class for one TCP or SSL connection whose subclass supplies the status and data callbacks.
 * connect stores the target, updates a connect counter in shared preferences and starts a
 * SocketLauncher, which calls runConnection. runConnection opens the socket, calls onConnected and
 * passes each read chunk to onDataReceived. It reports the outcome through notifyStatus and then
 * closes the socket. writeData sends bytes on the caller's thread or through a SocketWriter with a
 * timeout. stateLock guards the socket field.
 */
package com.cmcc.aoe.gateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cmcc.aoe.data.AoePrefs;
import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.net.BackoffPolicy;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SslSocketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLSocket;

public abstract class SocketWorker {
	private final String TAG = "SocketWorker";
	/**
	 * getDelay gives the plain-socket connect timeout; increaseDelay is called after each failed
	 * open. It must be set before a plain connection runs, since openSocket reads it.
	 */
	protected BackoffPolicy retryPolicy = null;
	private Socket socket = null;
	private boolean useSsl = false;
	private SocketLauncher launcher;
	private String host;
	private int port;
	private boolean reconnect;
	protected Context context;
	protected ConnectionState state = ConnectionState.EDisconnected;
	/** Guards state, socket and parser; state itself changes, so it can't be the lock. */
	protected final Object stateLock = new Object();

	/**
	 * Stops the pending launcher and closes the socket, returning true on every path.
	 */
	protected final boolean closeSocket() {
		if (launcher != null) {
			synchronized (SocketLauncher.class) {
				launcher.running = false;
			}
			launcher = null;
		}

		synchronized (stateLock) {
			if (socket == null) {
				return true;
			}

			try {
				// Only a connected socket is closed and cleared here; an unconnected one stays in
				// the field.
				if (socket.isConnected()) {
					if (socket instanceof SSLSocket) {
						socket.close();
					} else {
						// For a plain socket both streams are closed first; a SocketException from
						// them is printed and the finally still closes the socket.
						try {
							if (socket.getInputStream() != null) {
								socket.getInputStream().close();
							}

							if (socket.getOutputStream() != null) {
								socket.getOutputStream().close();
							}

						} catch (SocketException se){
							se.printStackTrace();
						} finally {
							socket.close();
						}
					}

					socket = null;
				}
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				socket = null;
			}

			return true;
		}
	}

	protected final void connect(String host, int port, boolean useSsl, boolean reconnect) {
		// This shares the monitor with runConnection, which holds it through the whole read loop,
		// so a connect from another thread waits until the current connection ends.
		synchronized (this) {
			this.port = port;
			this.host = host;
			this.useSsl = useSsl;
			this.reconnect = reconnect;

			// When the throttle trips, only status 0 is reported and no thread starts.
			if (AoiPushSetting.isConnectTooMuch(context)) {
				notifyStatus(0, "connect too much");
			} else {
				int count = AoePrefs.getConnectCount(context);
				SharedPreferences prefs = context.getSharedPreferences(
						"aoe_sp", Context.MODE_MULTI_PROCESS);
				Editor editor = prefs.edit();
				editor.putInt("connect_count", count + 1);
				editor.putLong("connect_time",
						System.currentTimeMillis());
				editor.commit();

				launcher = new SocketLauncher(this);
				launcher.setDaemon(true);
				launcher.start();
			}
		}
	}
	public final boolean isConnected() {
		synchronized (stateLock) {
			return socket != null && socket.isConnected();
		}
	}

	public abstract void notifyStatus(int errorType, String message);

	/**
	 * 向通道写数据
	 */
	public void writeData(byte[] rawData, final int timeout) {
		try {
			synchronized (stateLock) {
				// stateLock is held for the whole write, so closeSocket and isConnected wait for
				// it. A timeout of zero or less writes on this thread with no limit.
				if (timeout <= 0) {
					Log.showTestInfo(TAG, Thread.currentThread().toString());
					Log.showTestInfo(TAG, "start write data to socket..");
					socket.getOutputStream().write(rawData);
				} else {
					// 超时处理 
					SocketWriter writer = new SocketWriter(this);
					writer.socket = socket;
					writer.data = rawData;
					writer.start();
					boolean success = false;
					do {
						try {
							// Acquiring waits until the writer's run has released its permit;
							// clearing the field means a retry after an interrupted join only
							// joins again.
							if (writer.semaphore != null) {
								writer.semaphore.acquire();
							}
							writer.semaphore = null;
							// With a timeout of 3000 and a stalled write, the writer is still
							// alive after 3000 ms and TimeoutException is thrown while the writer
							// keeps running.
							writer.join(timeout);
							success = true;
						} catch (Exception e) {
						}
					} while (!success);
					if (writer.isAlive()) {
						Log.showTestInfo(TAG, Thread.currentThread().toString());
						Log.showTestInfo(TAG, "SocketWriter doWrite timeout");
						throw new TimeoutException();
					} else {
						synchronized (writer) {
							// throw the exception from the execution thread.
							if (writer.exception != null) {
								Log.showTestInfo(TAG, Thread.currentThread().toString());
								Log.showTestInfo(TAG,"SocketWriter doWrite exception");
								throw writer.exception;
							}
						}
						Log.showTestInfo(TAG, Thread.currentThread().toString());
						Log.showTestInfo(TAG, "SocketWriter doWrite complete");
					}
				}
			}
		} catch (Throwable t) {
			// rethrow lets checked exceptions such as TimeoutException leave undeclared; the throw
			// keyword tells the compiler the method ends here.
			throw rethrow(t);
		}
	}

	final synchronized void runConnection() {
		boolean connect = false;
		beforeConnect();
		synchronized (stateLock) {
			// An SSL socket already in the field is reused; a null from SslSocketUtil is reported
			// as status 4 and ends the attempt without closeSocket.
			if (useSsl) {
				if (socket == null) {
					socket = SslSocketUtil.createSslSocket(context, host, port);
				}
				Log.showTestInfo(TAG, "SSL socket connect ");
				if (socket == null) {
					notifyStatus(4, "SSLUtil return null socket");
					connect = false;
				} else {
					connect = true;
				}

				if (!connect) {
					Log.showTestInfo(TAG, "======fail conn150=====");
					return;
				}
			} else {
				connect = openSocket();

				if (!connect) {
					Log.showTestInfo(TAG, "======fail conn160=====");
					return;
				}
			}
			
			Log.showTestInfo(TAG, "===initConnection");
			if (socket != null && !socket.isConnected()){
				Log.showTestInfo(TAG, "======fail conn161====");
				notifyStatus(2, "initConnection Timed out");
				socket = null;
				return;
			}
		}

		Log.showTestInfo(TAG, "======initconn162====");
		// call back
		onConnected();

		// The read loop runs outside stateLock, so writeData can send while this thread blocks in
		// read.
		try {
			InputStream inputStream = socket.getInputStream();
			byte[] byteBuffer = new byte[1024];
			int result = 0;
			// The same 1024-byte buffer is reused on every read, so onDataReceived must copy its
			// first len bytes before returning. A result of -1 ends the loop with status 32.
			while (inputStream != null && (result = inputStream.read(byteBuffer)) >= 0 ){
				onDataReceived(byteBuffer, result);
			}

			Log.showTestInfo(TAG, "read result is " + result);
			notifyStatus(32, "EOF");

		}  catch (IOException e) {
			// A connection reset sets the retry policy's minDelay to 5000 before status 34 is
			// reported; other exceptions report status 35.
			if (e.getMessage() != null && e.getMessage().contains("ECONNRESET"))
				retryPolicy.minDelay = 5000;

			Log.showTestInfo(TAG, Thread.currentThread().toString());
			notifyStatus(34, "doRead-->IOException:" + e.getMessage());
		} catch(Exception e){
			Log.showTestInfo(TAG, Thread.currentThread().toString());
			notifyStatus(35, "doRead-->Exception:" + e.getMessage());
		}

		// Release socket resource.
		closeSocket();
	}

	/**
	 * Uses the retry policy's delay as connect timeout, so a delay of 0 waits without limit. On
	 * failure it raises the delay, reports status 5 or 1, and closes and drops the socket.
	 */
	private boolean openSocket(){
		boolean success = false;
		if (socket == null) {
			socket = new Socket();
		}

		// An out-of-range port makes this constructor throw outside the try, so it is not reported
		// through notifyStatus.
		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		Log.showTestInfo(TAG, "socket connect time out RetryPolicy:" + retryPolicy.getDelay());
		try {
			socket.connect(socketAddress, retryPolicy.getDelay());
		} catch (IOException e) {
			retryPolicy.increaseDelay();
			notifyStatus(5, "openSocket-->IOException:" + e.getMessage());
			try {
				if (!socket.isClosed()) {
					socket.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// A socket whose connect failed can't connect again, even when connect closed it.
			socket = null;
			success = false;
			return success;

		} catch(IllegalArgumentException e){
			retryPolicy.increaseDelay();
			notifyStatus(1, "openSocket-->IllegalArgumentException:" + e.getMessage());
			try {
				if (!socket.isClosed()) {
					socket.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// A socket whose connect failed can't connect again, even when connect closed it.
			socket = null;
			success = false;
			return success;
		}

		success = true;
		Log.showTestInfo(TAG, "socket connect success");
		return success;
	}

	/**
	 * Rethrows any throwable without declaring checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown unchanged.
		throw (T) thrown;
	}

	/**
	 * connect before
	 */
	protected abstract void beforeConnect();
	/**
	 * connect success
	 */
	protected abstract void onConnected();
	/**
	 * connect data received 
	 */
	protected abstract void onDataReceived(byte[] dataByteArray, int len);

}
