/*
 * Keeps a FIFO of AoiMessageEntry items capped at 20 in a raw Vector, and uses that Vector's own
 * monitor as the lock. Producers call enqueue, which wakes threads blocked in awaitChange.
 * Consumers peek at the head, then drop it with dequeue, or remove an entry by identity, id or
 * payload type.
 */
package com.cmcc.aoe.data;

import com.cmcc.aoe.util.Log;

import java.util.Iterator;
import java.util.Vector;

/**
 * AOIMessage Queue
 */
public final class AoiMsgQueue {

	private Vector messages = new Vector();

	public final boolean enqueue(AoiMessageEntry message) {
		boolean result = false;
		synchronized (messages) {
			// When 20 entries are already queued the entry is dropped and false is returned.
			// Nothing waits for space.
			if (messages.size() < 20) {
				result = messages.add(message);
				// Only a successful add wakes the threads waiting in awaitChange.
				messages.notifyAll();
			}
		}
		return result;
	}

	/**
	 * The head is removed and discarded. False means the queue was empty or its head was null.
	 */
	public final boolean dequeue() {
		synchronized (messages) {
			if (messages.size() > 0) {
				AoiMessageEntry msg = (AoiMessageEntry) messages.remove(0);
				if (msg != null) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	public final boolean remove(AoiMessageEntry msg) {
		boolean result = false;
		synchronized (messages) {
			result = messages.remove(msg);
		}
		return result;
	}

	/**
	 * Only the first entry whose msgId equals taskId is removed. Entries with a null msgId never
	 * match.
	 */
	public final boolean removeById(String taskId) {
		synchronized (messages) {
			for (int i = 0; i < messages.size(); i++) {
				AoiMessageEntry msg = (AoiMessageEntry) messages.get(i);
				if (msg.msgId != null && msg.msgId.equals(taskId)) {
					return messages.remove(msg);
				}
			}
		}
		return false;
	}
	
	/**
	 * 删除在队列中的消息
	 * @param type request type, e.g. "reg" or "uninstallApp"
	 * @return  是否删除成功
	 */
	public final boolean removeByType(String type) {
		synchronized (messages) {
			for (int index=0;index<messages.size();index++){
				AoiMessageEntry msg = (AoiMessageEntry) messages.get(index);
				if (msg == null || msg.payload==null ){
					continue;
				}
				if (msg.payload.type.equals(type)){
					// Only the first entry with a matching payload type is removed, even if later
					// entries share that type.
					boolean removed = messages.remove(msg);
					Log.w("AoiMsgQueue", " remove msg, now msg size:" + messages.size() );
					return removed;
				}
				
			}
		}
		return false;
	}

	public final AoiMessageEntry peek() {
		synchronized (messages) {
			if (messages.size() > 0) {
				AoiMessageEntry msg = (AoiMessageEntry) messages.firstElement();
				return msg;
			} else {
				return null;
			}
		}
	}

	public final int size() {
		synchronized (messages) {
			return messages.size();
		}
	}

	/**
	 * Returns the queue's own Vector rather than a copy, so later enqueues and removals show
	 * through it.
	 */
	public final Vector snapshot() {
		synchronized (messages) {
			return messages;
		}
	}

	/**
	 * Blocks until a successful enqueue calls notifyAll, or until a spurious wakeup. There is no
	 * timeout, and an interrupt throws InterruptedException.
	 */
	public final void awaitChange() throws InterruptedException {
		synchronized (messages) {
			messages.wait();
		}
	}

	public final boolean isFull() {
		
		// Uses the same limit of 20 as enqueue. This check and a later enqueue are separate lock
		// holds.
		int size = size();
		return size >= 20;
	}
	
	/**
	 * Matches on payload.appId; entries without a payload are skipped.
	 */
	public final boolean containsApp(String appId)
	{
		synchronized (messages) {
		for (Iterator it=messages.iterator();it.hasNext();)
		{
			AoiMessageEntry entry = (AoiMessageEntry) it.next();
			if (entry.payload!=null && entry.payload.appId.equals(appId) )
				return true;
		}
		}
		
		return false;
	}

	/**
	 * Returns the first entry whose msgId equals taskId, or null if there is none.
	 */
	public final AoiMessageEntry findById(String taskId) {
		synchronized (messages) {
		for (Iterator it=messages.iterator();it.hasNext();)
		{
			AoiMessageEntry item = (AoiMessageEntry) it.next();
			if (item.msgId !=null && item.msgId.equals(taskId))
				return item;
		}
		}
		
		return null;
	}

}
