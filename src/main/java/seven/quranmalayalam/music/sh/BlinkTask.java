package seven.quranmalayalam.music.sh;

import android.os.Handler;

/**
 * Runs a runnable every interval ms while running is set. The owner starts it by posting task
 * with a delay of interval and setting running, and stops it by removing task and clearing
 * running.
 */
public class BlinkTask {
	public boolean running;
	public Handler handler;
	public Runnable task;
	public long interval;

	public BlinkTask(final Runnable runnable) {
		handler = new Handler();
		interval = 500;
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
