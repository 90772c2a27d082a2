/*
 * Sends HTTP GET requests with HttpURLConnection and returns the response body as a string. It
 * keeps a cookie store for each instance, keyed by scheme and host. Each performGet sends the
 * cookies stored for the target host; when none are stored, it records the response's Set-Cookie
 * values instead. A 301, 302 or 303 reply is followed once on a second connection, and any other
 * non-200 reply is read from the error stream. Failures are swallowed and become a
 * NetworkException whenever no body was read.
 */
package com.sydavel.utils;

import android.text.TextUtils;

import app.text.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;

public class HttpHelper {
	private static final String TAG = HttpHelper.class.getName();
	/**
	 * Shared by all calls on one instance, so cookies learned in one performGet are sent by later
	 * calls to the same scheme and host.
	 */
	private CookieManager msCookieManager = new CookieManager();

	/**
	 * Both limits are 15 seconds, and the two connections below use them in swapped roles.
	 */
	private final static int CONNECTION_TIMEOUT = 15000;
	private final static int READ_TIMEOUT = 15000;
	private final static String COOKIES_HEADER = "Set-Cookie";



	public HttpHelper() {
	}

	/**
	 * Adds cookies from the response's Set-Cookie headers to the store under the responding host,
	 * so they are later sent to that host only. Parse failures and a missing header leave the
	 * store unchanged.
	 */
	private void setupCookies(HttpURLConnection urlConnection) {
		try {
			Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
			URL hostUrl = urlConnection.getURL();
			if (headerFields == null) {
				return;
			}
			List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);
			if (cookiesHeader == null) {
				return;
			}
			for (String cookie : cookiesHeader) {
				// HttpCookie.parse throws IllegalArgumentException on a malformed value; the catch
				// below then ends the loop, so later header values are skipped.
				List<HttpCookie> cookies = HttpCookie.parse(cookie);
				if (!cookies.isEmpty()) {
					// take the first cookie
					msCookieManager.getCookieStore().add(new URI(hostUrl.getProtocol(), hostUrl.getHost(), null, null), cookies.get(0));
				}
			}
		} catch (IndexOutOfBoundsException|IllegalStateException |IllegalArgumentException |SecurityException |URISyntaxException e) {
		}

	}

	/**
	 * The charset named in the response's Content-Type, or null (the platform default) when it names none
	 * or one that the platform lacks.
	 */
	private static String charsetOf(HttpURLConnection connection) {
		// For example, a Content-Type of "text/html; charset=UTF-8" yields "UTF-8", and
		// "text/html" yields null.
		MediaType type = connection.getContentType() != null ? MediaType.parse(connection.getContentType()) : null;
		return type != null && type.charset() != null ? type.charset().name() : null;
	}

	public String performGet(String url) throws NetworkException
    {
        InputStream responseStream = null;
        HttpURLConnection urlConnection = null;
        HttpURLConnection redirectConnection = null;
        String ret = null;

        try
        {
            URL networkUrl = new URL(url);
            urlConnection = (HttpURLConnection) networkUrl.openConnection();

            urlConnection.setReadTimeout(CONNECTION_TIMEOUT /* milliseconds */);
            urlConnection.setConnectTimeout(READ_TIMEOUT /* milliseconds */);

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            List<HttpCookie> hostCookies = msCookieManager.getCookieStore().get(new URI(networkUrl.getProtocol(), networkUrl.getHost(), null, null));
            if(hostCookies.size() > 0) {
                // Send this host's stored cookies joined with ';'
                urlConnection.setRequestProperty("Cookie",
                        TextUtils.join(";",  hostCookies));
            } else {
                // Reading the header fields sends the request, so a call to a host with no stored
                // cookies goes out without a Cookie header and only records what the server sets.
                // The response code below reuses that same response.
                setupCookies(urlConnection);
            }

            // When no cookies were stored, the response already exists, because setupCookies read
            // the headers. Otherwise this call sends the request.
            int responseCode = urlConnection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                responseStream = urlConnection.getInputStream();
            }
            else if(responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
            {
                // Load the Location header key-value pair
                String loadUrl = urlConnection.getHeaderField("Location");
                // Only this single header value is forwarded to the redirect target. The cookie
                // store is not consulted or updated for the new host.
                String cookie = urlConnection.getHeaderField("Set-Cookie");

                networkUrl = new URL(loadUrl);
                redirectConnection = (HttpURLConnection) networkUrl.openConnection();
                // These request properties must be set before charsetOf runs, because
                // getContentType sends the request. Setting them afterwards would throw
                // IllegalStateException.
                redirectConnection.setRequestProperty("Cookie", cookie);
                redirectConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                redirectConnection.addRequestProperty("Referer", url);

                String charset = charsetOf(redirectConnection);
                responseStream = redirectConnection.getInputStream();

                // ret is filled here, so the check below skips reading a second time.
                ret = IoUtils.readToString(responseStream, charset);
            }
            else
            {
                // A 4xx or 5xx body is returned like a normal result, so callers cannot tell it
                // from a 200 body.
                responseStream = urlConnection.getErrorStream();
            }

            // When there is no redirect connection, the stream came from the first connection, so
            // its Content-Type picks the charset.
            if(redirectConnection == null) {
				String charset = charsetOf(urlConnection);

				ret = IoUtils.readToString(responseStream, charset);
			}
        }
        catch (IOException | URISyntaxException | IndexOutOfBoundsException | IllegalStateException | NullPointerException e) {
        } finally {
			try {
				if(responseStream != null)
					responseStream.close();

				if(urlConnection != null)
					urlConnection.disconnect();

				if(redirectConnection != null)
					redirectConnection.disconnect();
			}
			catch (IOException | IndexOutOfBoundsException | IllegalStateException e) {
			}
		}

		// A null ret is the only failure signal, so every swallowed error becomes this exception.
		if(ret == null) {
			throw new NetworkException("Network Error Ocurred");
		}

        return ret;
    }

	/**
	 * Works like performGet(String), but applies the caller's headers to both the first request
	 * and the redirect request.
	 */
	public String performGet(String url, Map<String, String> headers) throws NetworkException
	{
		InputStream responseStream = null;
		HttpURLConnection urlConnection = null;
		HttpURLConnection redirectConnection = null;
		String ret = null;

		try
		{
			URL networkUrl = new URL(url);
			urlConnection = (HttpURLConnection) networkUrl.openConnection();

			urlConnection.setReadTimeout(CONNECTION_TIMEOUT /* milliseconds */);
			urlConnection.setConnectTimeout(READ_TIMEOUT /* milliseconds */);

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);

			// A caller "Cookie" entry is overwritten below whenever the store holds cookies for this host.
			if(headers != null) {
				for (Map.Entry<String, String> hdr : headers.entrySet()) {
					// setRequestProperty replaces any earlier value for the same key, so a caller
					// value overrides nothing set before it. Here, however, it is applied after
					// the method and timeouts.
					urlConnection.setRequestProperty(hdr.getKey(), hdr.getValue());
				}
			}

			List<HttpCookie> hostCookies = msCookieManager.getCookieStore().get(new URI(networkUrl.getProtocol(), networkUrl.getHost(), null, null));
			if(hostCookies.size() > 0) {
				// Send this host's stored cookies joined with ';'
				urlConnection.setRequestProperty("Cookie",
						TextUtils.join(";",  hostCookies));
			} else {
				// As in the other overload, reading headers here sends the request before the
				// Cookie or caller headers could change.
				setupCookies(urlConnection);
			}

			int responseCode = urlConnection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				responseStream = urlConnection.getInputStream();
			}
			else if(responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
			{
				// Load the Location header key-value pair
				String loadUrl = urlConnection.getHeaderField("Location");
				String cookie = urlConnection.getHeaderField("Set-Cookie");

				networkUrl = new URL(loadUrl);
				redirectConnection = (HttpURLConnection) networkUrl.openConnection();
				redirectConnection.setRequestProperty("Cookie", cookie);
				redirectConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
				redirectConnection.addRequestProperty("Referer", url);

				// These caller headers are applied after the fixed Cookie, Accept-Language and
				// Referer values, so a caller entry with the same key replaces them.
				if(headers != null) {
					for (Map.Entry<String, String> hdr : headers.entrySet()) {
						redirectConnection.setRequestProperty(hdr.getKey(), hdr.getValue());
					}
				}

				// getInputStream sends the redirect request, so every header above is already in
				// place.
				responseStream = redirectConnection.getInputStream();
			}
			else
			{
				responseStream = urlConnection.getErrorStream();
			}

			// ret is always null here. The body is read in the charset of whichever connection
			// supplied the stream.
			if(ret == null) {
				String charset;

				if(redirectConnection == null)
					charset = charsetOf(urlConnection);
				else
					charset = charsetOf(redirectConnection);

				// Unlike the other overload, the body is read once, for all three response cases.
				ret = IoUtils.readToString(responseStream, charset);
			}
		}
		catch (IOException | URISyntaxException | IndexOutOfBoundsException | IllegalStateException | NullPointerException e) {
		} finally {
			try {
				if(responseStream != null)
					responseStream.close();

				if(urlConnection != null)
					urlConnection.disconnect();

				if(redirectConnection != null)
					redirectConnection.disconnect();
			}
			catch (IOException | IndexOutOfBoundsException | IllegalStateException e) {
			}
		}

		if(ret == null) {
			throw new NetworkException("Network Error Ocurred");
		}

		return ret;
	}

	/**
	 * An inner class, not a static one, so creating an instance outside this class requires an
	 * HttpHelper instance.
	 */
	public class NetworkException extends Exception {
		public NetworkException(String message) {
			super(message);
		}
	}
}
