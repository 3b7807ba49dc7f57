/*
 * Keeps one process-wide AtomicInteger; incrementAndGet makes the first id 1 and gives distinct
 * values to threads that call at the same time.
 */
package com.E.L.I.lab.dev3939.andapps052;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one on every call, so that no two PendingIntents share one. */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
