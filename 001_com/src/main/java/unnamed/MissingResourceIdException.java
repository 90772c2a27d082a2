package unnamed;

/**
 * Thrown for a provided resource id.
 */
public final class MissingResourceIdException extends LayoutException {
	public MissingResourceIdException() {
		// The message is fixed and names no particular id.
		super("Provided resource id ");
	}
}
