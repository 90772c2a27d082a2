/*
 * Stand-in for the billing record codec (unnamed.djx, absent; an encoding of the code's own that is
 * not decoded or rebuilt). It encodes and decodes nothing: stored billing values read back as null, so
 * there is no stored record, the price falls back and nothing unlocks.
 */
package unnamed;

public final class djx {

    private djx() {
    }

    /** Decodes a stored value: always null (no record). */
    public static byte[] a(byte[] stored) {
        return null;
    }

    /** Encodes a value for storage: always null, so the column is written as SQL NULL. */
    public static String b(byte[] value) {
        return null;
    }
}
