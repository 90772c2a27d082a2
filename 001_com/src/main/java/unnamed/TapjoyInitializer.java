/*
 * Tracks a single Tapjoy connection and queues placements made before it finishes.
 * TapjoyInterstitialAdapter.load starts the connect and queues its placement while connected is
 * false. On success connectListener requests content for each queued placement and clears the
 * queue. On failure both flags reset, so the next load connects again, and queued placements
 * remain.
 */
package unnamed;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacement;

import java.util.HashSet;
import java.util.Set;

public final class TapjoyInitializer {
	final Set<TJPlacement> placements = new HashSet<TJPlacement>();
	boolean connecting = false;
	boolean connected = false;

	final TJConnectListener connectListener = new TJConnectListener() {
		@Override
		public final void onConnectFailure() {
			connecting = false;
			connected = false;
		}

		@Override
		public final void onConnectSuccess() {
			try {
				connecting = false;
				connected = true;
				synchronized (placements) {
					for (TJPlacement placement : placements) {
						placement.requestContent();
					}
					placements.clear();
				}
			} catch (Throwable e) {
				Logger.error("TapjoyInitializationHelper#TJConnectListener.onConnectSuccess", e);
				ErrorReporter.report("TapjoyInitializationHelper#TJConnectListener.onConnectSuccess", e);
			}
		}
	};
}
