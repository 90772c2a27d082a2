/*
 * Turns bytes into text: readToString decodes a whole stream with a chosen or default charset, and
 * decode converts a byte array with a named charset.
 */
package app.text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.io.output.StringBuilderWriter;

public class IoUtils {

	private static final int BUF_SIZE = 4096;

	static {
		char dirSeparator = File.separatorChar;
		StringBuilderWriter sw = new StringBuilderWriter(4);
		PrintWriter pw = new PrintWriter(sw);
		pw.println();
		sw.toString();
		pw.close();
	}

	/**
	 * Reads 4096 chars at a time until the end of the stream. A null charsetName means the
	 * platform default, and the stream is not closed here.
	 */
	public static String readToString(InputStream is, String charsetName)
			throws IOException {
		Charset charset;
		if (charsetName == null)
			charset = Charset.defaultCharset();
		else
			charset = Charset.forName(charsetName);

		StringBuilderWriter sw = new StringBuilderWriter();
		Reader reader = new InputStreamReader(is,
				charset == null ? Charset.defaultCharset() : charset);
		char[] cbuf = new char[BUF_SIZE];
		int n;
		while (true) {
			n = reader.read(cbuf);
			if (-1 == n)
				break;
			sw.write(cbuf, 0, n);
		}
		return sw.toString();
	}

	public static String decode(byte[] buf, String charset) throws IOException {
		// An unknown charset name makes Charset.forName throw.
		Charset cs = Charset.forName(charset);
		return new String(buf, cs);
	}
}
