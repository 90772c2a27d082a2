/*
 * Pairs an adapter with the load listener its callbacks report to.
 */
package unnamed;

public final class AdapterListenerHolder {
	MediationAdapter adapter = null;
	LoadListener listener = null;

	public AdapterListenerHolder(MediationAdapter adapter) {
		this.adapter = adapter;
	}
}
