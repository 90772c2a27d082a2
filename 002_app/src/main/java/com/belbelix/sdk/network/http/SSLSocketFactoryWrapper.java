/*
 * Wraps another SSLSocketFactory so that every socket it hands out, whichever createSocket
 * overload is used, has its enabled protocols widened to everything the socket reports as
 * supported. Each overload passes its arguments unchanged to the delegate and runs the result
 * through enableTlsIfAvailable before returning it, while the cipher-suite queries go straight to
 * the delegate.
 */
package com.belbelix.sdk.network.http;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A wrapper of {@link SSLSocketFactory} which enables all supported protocols on created sockets.
 */
class SSLSocketFactoryWrapper extends SSLSocketFactory {

    /**
     * Factory that actually creates the sockets; this class never builds one itself and only
     * adjusts what the delegate returns.
     */
    @NonNull
    private final SSLSocketFactory delegate;

    SSLSocketFactoryWrapper(@NonNull SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Sockets that are not SSLSocket instances pass through unchanged, so every overload can call
     * this without checking the type first.
     */
    private static void enableTlsIfAvailable(Socket socket) {
        if (socket instanceof SSLSocket) {
            final SSLSocket socketSSL = (SSLSocket) socket;
            // Copies the supported list into the enabled list, so a protocol the provider offers
            // but leaves disabled by default becomes usable on this socket.
            socketSSL.setEnabledProtocols(socketSSL.getSupportedProtocols());
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        final Socket socket = delegate.createSocket();
        enableTlsIfAvailable(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        final Socket socket = delegate.createSocket(host, port);
        enableTlsIfAvailable(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host,
                               int port,
                               InetAddress localAddress,
                               int localPort)
            throws IOException {
        final Socket socket = delegate.createSocket(host, port, localAddress, localPort);
        enableTlsIfAvailable(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        final Socket socket = delegate.createSocket(host, port);
        enableTlsIfAvailable(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address,
                               int port,
                               InetAddress localAddress,
                               int localPort)
            throws IOException {
        final Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        enableTlsIfAvailable(socket);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket,
                               String host,
                               int port,
                               boolean autoClose)
            throws IOException {
        // Layers TLS over an already connected socket; the layered socket, not the one passed in,
        // is the one adjusted and returned.
        final Socket socketWrapped = delegate.createSocket(socket, host, port, autoClose);
        enableTlsIfAvailable(socketWrapped);
        return socketWrapped;
    }
}
