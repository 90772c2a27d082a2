package unnamed;

/**
 * Thrown if the root of a layout is not a subclass of ViewGroup.
 */
public final class InvalidLayoutRootException extends LayoutException {
	public InvalidLayoutRootException(int layout) {
		// The id is printed in hex, so 255 appears as ff.
		super(String.format("Root element of layout with id %x is not a subclass of ViewGroup.", layout));
	}
}
