/*
 * Chains tasks into a singly linked list and runs it depth-first on the caller's thread. Each
 * execute result is passed unchecked as the next link's input, the call recurses down the chain,
 * and onFinished fires on the way back up. The last task therefore finishes first and the head
 * finishes last.
 */
package com.zalnolia.emp.render;

/**
 * One link of a task chain: run executes the task on the calling thread, hands its result to the
 * next task as that task's input, then calls onFinished once the rest of the chain has run.
 *
 * @param <T> the type of the input
 */
public abstract class InstructTask<T> {

	private T input;

	private InstructTask next;

	/**
	 * @param input the input used when the task heads a chain
	 */
	public InstructTask(T input) {
		this.input = input;
	}

	/**
	 * Does the task's work; the result becomes the next task's input.
	 */
	public abstract Object execute(T input);

	/**
	 * Called after the rest of the chain has run.
	 */
	public void onFinished() {
	}

	public void setNext(InstructTask next) {
		this.next = next;
	}

	/**
	 * Runs the chain with the task's own input.
	 */
	public void run() {
		run(input);
	}

	/**
	 * Runs the chain with the given input instead of the task's own.
	 */
	@SuppressWarnings("unchecked")
	public void run(T in) {
		Object result = execute(in);
		// A null next ends the chain, and this task's result is then dropped.
		if (next != null) {
			next.run(result);
		}
		// Runs after the whole rest of the chain. For A→B→C the order is execute A, B, C, then
		// onFinished C, B, A.
		onFinished();
	}
}
