/*
 * Unchecked request failure carrying the Curl result code, or a null code when built from a
 * message.
 */
package app.net;

public class RequestException extends RuntimeException {
    public final CurlCode resultCode;

    public RequestException(CurlCode resultCode) {
        super("resultCode: " + resultCode);
        this.resultCode = resultCode;
    }

    public RequestException(String message) {
        super(message);
        this.resultCode = null;
    }
}
