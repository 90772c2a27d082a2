package unnamed;

/**
 * An exception with a message.
 */
public final class MessageException extends LayoutException {
	public MessageException(String message) {
		// The message is passed unchanged to LayoutException.
		super(message);
	}
}
