/*
 * Releases a counted request through the base adapter, then decrements its count by one.
 */
package unnamed;

public final class ReleaseCounterAdapter extends CountingAdapter {
	public ReleaseCounterAdapter(CountingAdapterConfig config) {
		super(config);
	}

	@Override
	public final void release(CountedRequest request) {
		super.release(request);
		request.count -= 1;
	}
}
