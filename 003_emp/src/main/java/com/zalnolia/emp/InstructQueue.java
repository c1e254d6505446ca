/*
 * A FIFO of InstructTask objects guarded by the queue's own monitor. enqueue adds a task and wakes
 * waiters, dequeue polls without blocking, and finish closes the queue.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.render.InstructTask;

import java.util.LinkedList;
import java.util.Queue;

class InstructQueue {

	public boolean finished = false;

	private Queue tasks = null;

	protected InstructQueue() {
		finished = false;
		tasks = new LinkedList();
	}

	protected void enqueue(InstructTask task) {
		if (task == null) {
			return;
		}
		synchronized (this) {

			// After finish, new tasks are dropped without notice, and so are null tasks.
			if (finished) {
				return;
			}
			tasks.add(task);
			this.notifyAll();
		}
	}

	protected InstructTask dequeue() {
		synchronized (this) {
			if (tasks.isEmpty()) {
				return null;
			}
			return (InstructTask) tasks.poll();
		}
	}

	protected void clearTasks() {
		synchronized (this) {
			tasks.clear();
		}
	}

	protected final void finish() {
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = true;
			// Wakes any thread waiting on this monitor so it can see finished; a second call
			// returns early.
			this.notifyAll();
		}
	}

}
