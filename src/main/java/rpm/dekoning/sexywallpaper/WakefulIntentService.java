/*
 * Runs each intent through the subclass's doWakefulWork on the IntentService worker thread while
 * holding a partial wake lock, released in finally so a thrown exception still frees it.
 */
package rpm.dekoning.sexywallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
	
	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) { //keeps the cpu awake while the work runs
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The tag is the concrete subclass's simple name, so each service's lock is told apart.
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
		lock.acquire();
		try {
			doWakefulWork(intent);
		} finally {
			lock.release();
		}
	}
}
