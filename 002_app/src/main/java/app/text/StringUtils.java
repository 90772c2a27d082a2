package app.text;

/**
 * Helpers for capitalizing Strings.
 */
public class StringUtils {

	static {
		System.getProperty("line.separator");
	}

	/**
	 * Capitalizes all the delimiter separated words in a String. Only the first
	 * letter of each word is changed. To convert the rest of each word to
	 * lowercase at the same time, use {@link #capitalizeFully(String)}.
	 * <p>
	 * The delimiters represent a set of characters understood to separate
	 * words. The first string character and the first non-delimiter character
	 * after a delimiter will be capitalized.
	 * </p>
	 * <p>
	 * A <code>null</code> input String returns <code>null</code>. Capitalization
	 * uses the unicode title case, normally equivalent to upper case.
	 * </p>
	 *
	 * <pre>
	 * StringUtils.capitalizeDelimited(null, *)            = null
	 * StringUtils.capitalizeDelimited("", *)              = ""
	 * StringUtils.capitalizeDelimited(*, new char[0])     = *
	 * StringUtils.capitalizeDelimited("i am fine", null)  = "I Am Fine"
	 * StringUtils.capitalizeDelimited("i aM.fine", {'.'}) = "I aM.Fine"
	 * </pre>
	 *
	 * @param str
	 *            the String to capitalize, may be null
	 * @param delimiters
	 *            set of characters to determine capitalization, null means
	 *            whitespace
	 * @return capitalized String, <code>null</code> if null String input
	 */
	public static String capitalizeDelimited(final String str,
			final char... delimiters) {
		// A null array gives -1, so null means whitespace rather than no delimiters. An empty
		// array returns the input unchanged.
		final int delimLen = delimiters == null ? -1 : delimiters.length;
		if (isEmpty(str) || delimLen == 0) {
			return str;
		}
		final char[] buffer = str.toCharArray();
		boolean capitalizeNext = true;
		// The flag starts true, so the first non-delimiter character is capitalized. Runs of
		// delimiters just keep setting the flag, so "a  b" becomes "A  B".
		for (int i = 0; i < buffer.length; i++) {
			final char ch = buffer[i];
			if (isDelimiter(ch, delimiters)) {
				capitalizeNext = true;
			} else if (capitalizeNext) {
				// Title case differs from upper case for some digraph letters.
				buffer[i] = Character.toTitleCase(ch);
				capitalizeNext = false;
			}
		}
		return new String(buffer);
	}

	/**
	 * Is the character a delimiter.
	 *
	 * @param ch
	 *            the character to check
	 * @param delimiters
	 *            the delimiters
	 * @return true if it is a delimiter
	 */
	private static boolean isDelimiter(final char ch, final char[] delimiters) {
		if (delimiters == null) {
			return Character.isWhitespace(ch);
		}
		// A linear scan, so each character costs one comparison per delimiter.
		for (final char delimiter : delimiters) {
			if (ch == delimiter) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts a String to lower case and then capitalizes the first letter
	 * of each whitespace separated word. Whitespace is defined by
	 * {@link Character#isWhitespace(char)}. A <code>null</code> input String
	 * returns <code>null</code>.
	 *
	 * <pre>
	 * StringUtils.capitalizeFully(null)        = null
	 * StringUtils.capitalizeFully("")          = ""
	 * StringUtils.capitalizeFully("i am FINE") = "I Am Fine"
	 * </pre>
	 *
	 * @param str
	 *            the String to capitalize, may be null
	 * @return capitalized String, <code>null</code> if null String input
	 */
	public static String capitalizeFully(final String str) {
		// toLowerCase() uses the default locale, so in a Turkish locale "I" becomes a dotless "ı"
		// before capitalizing.
		return (isEmpty(str) ? str : capitalizeDelimited(str.toLowerCase(), (char[]) null));
	}

	/**
	 * Capitalizes all the whitespace separated words in a String. Only the
	 * first letter of each word is changed. To convert the rest of each word to
	 * lowercase at the same time, use {@link #capitalizeFully(String)}.
	 * Whitespace is defined by {@link Character#isWhitespace(char)}. A
	 * <code>null</code> input String returns <code>null</code>. Capitalization
	 * uses the unicode title case, normally equivalent to upper case.
	 *
	 * <pre>
	 * StringUtils.capitalizeWords(null)        = null
	 * StringUtils.capitalizeWords("")          = ""
	 * StringUtils.capitalizeWords("i am FINE") = "I Am FINE"
	 * </pre>
	 *
	 * @param str
	 *            the String to capitalize, may be null
	 * @return capitalized String, <code>null</code> if null String input
	 */
	public static String capitalizeWords(final String str) {
		return capitalizeDelimited(str, (char[]) null);
	}

	/**
	 * Capitalizes a String changing the first character to upper case.
	 * No other letters are changed. A <code>null</code> input String returns
	 * <code>null</code>.
	 *
	 * <pre>
	 * StringUtils.capitalizeFirst(null)  = null
	 * StringUtils.capitalizeFirst("")    = ""
	 * StringUtils.capitalizeFirst("cat") = "Cat"
	 * StringUtils.capitalizeFirst("cAt") = "CAt"
	 * </pre>
	 *
	 * @param str
	 *            the String to capitalize, may be null
	 * @return the capitalized String, <code>null</code> if null String input
	 */
	public static String capitalizeFirst(final String str) {
		String result = str;
		if (str == null || str.length() == 0) {
			result = str;
		} else {
			// This works on the first UTF-16 unit only, so a letter outside the Basic Multilingual
			// Plane is left unchanged. toUpperCase() uses the default locale, and its result may
			// be longer than one character.
			result = str.substring(0, 1).toUpperCase() + str.substring(1);
		}
		return result;
	}

	/**
	 * <p>
	 * Checks if a String is empty ("") or null.
	 * </p>
	 *
	 * <pre>
	 * StringUtils.isEmpty(null)      = true
	 * StringUtils.isEmpty("")        = true
	 * StringUtils.isEmpty(" ")       = false
	 * StringUtils.isEmpty("bob")     = false
	 * StringUtils.isEmpty("  bob  ") = false
	 * </pre>
	 *
	 * @param str
	 *            the String to check, may be null
	 * @return <code>true</code> if the String is empty or null
	 */
	private static boolean isEmpty(final String str) {
		return str == null || str.length() == 0;
	}
}
