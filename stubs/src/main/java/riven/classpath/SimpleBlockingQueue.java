/*
 * Stand-in for riven.classpath.SimpleBlockingQueue, outside code that no registry serves: a
 * bounded queue without checked exceptions, handing on to java.util.concurrent.
 */
package riven.classpath;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SimpleBlockingQueue<T> {

	private final BlockingQueue<T> queue;

	public SimpleBlockingQueue(int capacity) {
		queue = new ArrayBlockingQueue<>(capacity);
	}

	/**
	 * Adds the item, waiting while the queue is full; an interrupt drops it and stays set.
	 */
	public void put(T item) {
		try {
			queue.put(item);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return false, without waiting, when the queue is full
	 */
	public boolean offer(T item) {
		return queue.offer(item);
	}

	/**
	 * @return the head of the queue, or null when it is empty
	 */
	public T poll() {
		return queue.poll();
	}

	public void clear() {
		queue.clear();
	}
}
