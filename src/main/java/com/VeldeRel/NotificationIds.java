package com.VeldeRel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ from every id given before in this process: notification ids and the
 * request codes of PendingIntents, which must differ so that two intents do not resolve to one.
 */
public class NotificationIds {

	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int next() {
		return lastId.incrementAndGet();
	}
}
