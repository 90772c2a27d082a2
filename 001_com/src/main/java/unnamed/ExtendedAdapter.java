/*
 * A mediation adapter that can report whether it has been disposed.
 */
package unnamed;

public interface ExtendedAdapter extends MediationAdapter {
	boolean isDisposed();
}
