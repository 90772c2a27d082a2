/*
 * Runs real requests through Curl to an in-process HttpServer on a loopback port the system picks.
 * The /list handler records each request as "method user-agent body" in received, then replies 200
 * with an X-Reply header and a body naming the method. newCurl routes Curl's body and header
 * callbacks into body and headers. The tests compare what the server saw with what the callbacks
 * collected, and a request to a closed port checks the error code that comes back.
 */
package com.sydavel.api;

import static org.junit.Assert.*;

import app.net.CurlCode;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests go through Curl and libmutils to Debian's libcurl and a local server. */
@RunWith(RobolectricTestRunner.class)
public class CurlTest {
    private HttpServer server;
    private String url;
    private final List<String> received = new ArrayList<>();
    private final StringBuilder headers = new StringBuilder();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read back after
        // start to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list", exchange -> {
            String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // An empty request body leaves a trailing space, as in "GET test-agent/1 ".
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " " + sent);
            byte[] reply = ("reply to " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Curl newCurl() {
        Curl curl = new Curl();
        // Each callback returns the full length it was handed, reporting every byte as handled.
        curl.init(data -> {
            body.write(data, 0, data.length);
            return data.length;
        }, null, line -> {
            headers.append(new String(line, StandardCharsets.UTF_8));
            return line.length;
        }, null, false);
        return curl;
    }

    @Test
    public void getAndPostSendWhatTheyAreGivenAndHandTheReplyToTheCallbacks() {
        Curl curl = newCurl();
        assertEquals(CurlCode.CURLE_OK, curl.performGet(url, "test-agent/1"));
        assertEquals("GET test-agent/1 ", received.get(0));
        assertTrue(headers.toString(), headers.toString().startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(headers.toString(), headers.toString().toLowerCase().contains("x-reply: yes\r\n"));
        assertEquals("reply to GET", body.toString());

        // The same Curl is reused for the POST, so the collected headers and body are emptied
        // first; received is kept, so the POST lands at index 1.
        headers.setLength(0);
        body.reset();
        assertEquals(CurlCode.CURLE_OK, curl.performPost(url, "test-agent/2", "data=news&token="));
        assertEquals("POST test-agent/2 data=news&token=", received.get(1));
        assertTrue(headers.toString().startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("reply to POST", body.toString());

        // HttpClient cleans up after each request and again when finalized.
        curl.cleanup();
        curl.cleanup();
    }

    @Test
    public void aFailedRequestReturnsLibcurlsCode() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that now has no listener, so
        // a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(CurlCode.CURLE_COULDNT_CONNECT, newCurl().performGet("http://127.0.0.1:" + closedPort + "/", "test-agent/1"));
    }
}
