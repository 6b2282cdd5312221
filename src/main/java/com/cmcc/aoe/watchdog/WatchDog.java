/*
 * Keeps a static list of MonitoredThread entries and a daemon WatchDogThread that calls
 * checkThreads after every ten one-second sleeps. register adds an entry. setListener stores the
 * WatchDogListener and starts a new checker, telling the old one to stop through its running flag.
 * Each check first calls onRecover when aoiHandler reports no listeners, then walks the list.
 * Threads that ended cleanly or whose tick expired are dropped. A crashed thread is dropped after
 * handleThread either marks the socket disconnected or notifies the listener. threads guards the
 * list, and lock guards listener and timerThread.
 */
package com.cmcc.aoe.watchdog;

import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.SocketErrorType;
import com.cmcc.aoe.data.SocketState;
import com.cmcc.aoe.util.Log;

import java.util.Vector;

/**
 * Aoe Watch Dog definition
 */
public final class WatchDog {
    static Vector threads = new Vector();

    static WatchDogListener listener;

    static Object lock = new Object();

    private static WatchDogThread timerThread = null;

    /**
     * register a thread to watch dog
     * 
     * @param t thread instance
     * @param type thread type
     */
    public static MonitoredThread register(Thread t, ThreadType type) {
    	
        // Every list access synchronizes on threads; the new entry installs its uncaught-exception
        // handler as it is built.
        synchronized (threads) {
        	MonitoredThread mt = new MonitoredThread(t, type);
        	
            threads.add(mt);
            return mt;
        }
        
    }

    /**
     * The connection, info and passkey threads all mark the socket DISCONNECTED with
     * AOE_SOCK_IO_EXCEPTION. The sender and heart-beater notify the listener under lock, and other
     * types get no reaction beyond removal by the caller.
     */
    private static void handleThread(MonitoredThread mt) {
    	
        if (mt.type == ThreadType.EAoiGwConnection) {
        	AoiRuntime.aoiHandler.setSocketStateAndError(SocketState.AOE_SOCK_DISCONNECTED,SocketErrorType.AOE_SOCK_IO_EXCEPTION);
        } else if (mt.type == ThreadType.EAoiGwInfoGetter) {
        	AoiRuntime.aoiHandler.setSocketStateAndError(SocketState.AOE_SOCK_DISCONNECTED,SocketErrorType.AOE_SOCK_IO_EXCEPTION);
        } else if (mt.type == ThreadType.EAoiGwPasskeyGetter) {
        	AoiRuntime.aoiHandler.setSocketStateAndError(SocketState.AOE_SOCK_DISCONNECTED,SocketErrorType.AOE_SOCK_IO_EXCEPTION);
        } else if (mt.type == ThreadType.EAoeUpMsgSender) {
            synchronized (lock) {
                if (listener != null) {
                    listener.onSenderStalled();
                }
            }
        } else if (mt.type == ThreadType.EHeartBeater) {
            synchronized (lock) {
                if (listener != null) {
                    listener.onHeartBeat();
                }
            }
        } else if (mt.type == ThreadType.EStatusMachineChecker) {
        } else if (mt.type == ThreadType.ETimeOutChecker) {
        } else {
        }
        
    }

    /**
     * set listener of exception and restart the check thread
     * 
     * @param listenerValue listener to notify
     */
    public static void setListener(WatchDogListener listenerValue) {
    	
        synchronized (lock) {
        	
            listener = listenerValue;
            
            // The old checker is not interrupted; it returns after its current sleep or check, so
            // for a short time two checkers can run.
            if (timerThread != null) {
            	
            	WatchDogThread t = timerThread;
            	
                synchronized (t) {
                    t.running = false;
                }
                
            }
            
            timerThread = new WatchDogThread();
            timerThread.setDaemon(true);
            timerThread.start();
            
        }
        
    }

    /**
     * check the registered threads, called periodically by the check thread
     */
    static void checkThreads() {

        // onRecover is called on every pass while the count is zero or less, not only once.
        if (AoiRuntime.aoiHandler.getListenerCount()<=0) {
            synchronized (lock) {
                if (listener != null) {
                    listener.onRecover();
                }
            }                    
        } 
        
        int cnt;
        synchronized (threads) {
            // cnt is read once and then lowered on each removal; entries registered during the
            // pass lie beyond cnt and wait for the next pass.
            cnt = threads.size();
        }
        
        for (int i = 0; i < cnt; i++) {
        	
            MonitoredThread mt;
            
            synchronized (threads) {
                mt = (MonitoredThread) threads.get(i);
            }
            
            // thread has been terminated; a crashed one is handled below first
            
            if (mt.thread.getState() == Thread.State.TERMINATED && mt.error == null) {
            	
                // Example: with [A, B, C] and A terminated at i = 0, A is removed, i becomes -1
                // and cnt 2, and the next pass reads B at index 0.
                synchronized (threads) {
                    // Decrementing i makes the next pass read the entry that shifted into the
                    // removed slot; cnt follows the list's new size.
                    threads.remove(i--);
                    cnt--;
                }
                
                continue;
            }

            // thread tick timeout
            if (mt.isExpired()) {
                try {
                    Log.i("AoeWatchDog", "Thread tick expire: " + mt.type);
                } catch (Exception ex) {
                    // This runs only if logging throws; the entry is removed either way by the
                    // finally block.
                    synchronized (lock) {
                        if (listener != null) {
                            listener.onRecover();
                        }
                    }
                } finally {
                    synchronized (threads) {
                        threads.remove(i--);
                        cnt--;
                    }
                }
                
                continue;
            }

            // Removal in finally means a crash reaches handleThread once, even when handleThread
            // throws.
            if (mt.error != null) {
                try {
                    handleThread(mt);
                } catch (Exception ex) {
                    synchronized (lock) {
                        if (listener != null) {
                            listener.onRecover();
                        }
                    }
                    
                } finally {
                    // Remove to prevent double hit
                    synchronized (threads) {
                        threads.remove(i--);
                        cnt--;
                    }
                }
                
                continue;
            }
            
        }
        
    }
}
