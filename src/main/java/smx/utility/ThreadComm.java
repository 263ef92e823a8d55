package smx.utility;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Bounded blocking FIFO of Object[] between two threads. The arrays are passed on as they are.
 * After close() every blocked or later send, receive and browse throws IOException.
 */
public class ThreadComm {

	private final int capacity;
	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	// Priority of each queued array, in queue order; plain sends have priority 0.
	private final LinkedList<Integer> priorities = new LinkedList<Integer>();
	private boolean closed = false;

	public ThreadComm() {
		// Capacity 1: a second send blocks until the first is received.
		this(1);
	}

	public ThreadComm(int capacity) {
		// With a capacity of 0 or less, isFull is always true and send blocks until close.
		this.capacity = capacity;
	}

	public synchronized void send(Object[] args) throws IOException {
		waitWhileFull();
		queue.addLast(args);
		priorities.addLast(0);
		// notifyAll, since senders and receivers wait on the same monitor.
		notifyAll();
	}

	/**
	 * Puts the array ahead of every queued array with a lower priority.
	 */
	public synchronized void send(Object[] args, int priority) throws IOException {
		waitWhileFull();
		int i = 0;
		// >= keeps arrays of equal priority in arrival order. With priorities [5, 0], priority 3
		// goes in at index 1, giving [5, 3, 0].
		while (i < priorities.size() && priorities.get(i) >= priority) {
			i++;
		}
		queue.add(i, args);
		priorities.add(i, priority);
		notifyAll();
	}

	public synchronized Object[] receive() throws IOException {
		waitWhileEmpty();
		return removeHead();
	}

	/**
	 * @return the head, or null if nothing arrived within timeoutMs
	 */
	public synchronized Object[] receive(int timeoutMs) throws IOException {
		// The deadline is fixed once, so early wake-ups do not extend the wait; a timeout of 0 or
		// less returns null at once if the queue is empty.
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (queue.isEmpty() && !closed) {
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				return null;
			}
			try {
				wait(remaining);
			} catch (InterruptedException e) {
				throw new IOException(e.toString());
			}
		}
		// Once closed, this throws even if arrays remain queued.
		checkClosed();
		return removeHead();
	}

	public synchronized Object[] browse() throws IOException {
		waitWhileEmpty();
		// The head stays queued; only receive removes it.
		return queue.getFirst();
	}

	public synchronized boolean isFull() {
		return queue.size() >= capacity;
	}

	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}

	public synchronized void flush() {
		// Wakes senders that are blocked on a full queue.
		queue.clear();
		priorities.clear();
		notifyAll();
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	private void waitWhileFull() throws IOException {
		while (queue.size() >= capacity && !closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException(e.toString());
			}
		}
		checkClosed();
	}

	private void waitWhileEmpty() throws IOException {
		while (queue.isEmpty() && !closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException(e.toString());
			}
		}
		checkClosed();
	}

	private Object[] removeHead() {
		// Both lists are removed from together so each priority stays with its array.
		priorities.removeFirst();
		Object[] head = queue.removeFirst();
		notifyAll();
		return head;
	}

	private void checkClosed() throws IOException {
		if (closed) {
			throw new IOException("ThreadComm closed");
		}
	}
}
