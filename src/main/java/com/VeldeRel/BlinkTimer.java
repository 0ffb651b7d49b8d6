package com.VeldeRel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval until stopped; the screens use it to blink
 * the time text while playback is paused.
 */
public class BlinkTimer {

	/** Time between two runs, in milliseconds. */
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * Runs the task now and then every interval. Starting a running timer restarts it, so the
	 * task never runs twice per interval.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	/** No run of the task follows. */
	public void stop() {
		handler.removeCallbacks(tick);
	}
}
