/*
 * Holds a response's headers and raw body and lazily turns the body into text, gunzipping it first
 * when Content-Encoding is gzip; the decoded bytes and the text are cached in transient fields so
 * later calls reuse them.
 */
package app.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpResponse {
    public final Map<String, String> headers;
    public final byte[] body;
    public transient String text;
    public transient byte[] decodedBody;

    public HttpResponse(int statusCode, String statusLine, Map<String, String> headers, byte[] body) {
        this.headers = headers;
        this.body = body;
    }

    public String getText() throws IOException {
        if (this.text == null) {
            byte[] bytes = this.body;
            if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
                if (this.decodedBody == null) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(body);
                    GZIPInputStream zis = new GZIPInputStream(bis);
                    try {
                    // The buffer starts at three times the compressed length and grows as needed
                    // while 4 KB chunks are copied until read returns -1.
                    ByteArrayOutputStream bao = new ByteArrayOutputStream(3 * body.length);

                    byte[] data = new byte[1024 * 4];
                    int count;
                    while ((count = zis.read(data, 0, data.length)) != -1) {
                        bao.write(data, 0, count);
                    }
                    this.decodedBody = bao.toByteArray();
                    bao.close();
                    } finally {
                        zis.close();
                    }
                }
                bytes = this.decodedBody;
            }

            // The bytes are decoded with the platform default charset, not one taken from the
            // headers.
            this.text = new String(bytes);
        }
        return this.text;
    }
}
