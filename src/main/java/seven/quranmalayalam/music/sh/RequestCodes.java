package seven.quranmalayalam.music.sh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two requests of this process share one.
 */
public class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(0);

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
