/*
 * Wraps the platform's TLS socket factory, built on the system's default trust store, and turns
 * TLSv1.1 and TLSv1.2 on for each socket the delegate makes. getInstance builds one shared
 * instance lazily. The constructor builds the trust manager first, then an SSLContext that checks
 * certificates with it, and keeps that context's factory as the delegate. Every createSocket
 * overload forwards to the delegate and passes the result through enableTLS. The cipher-suite
 * lists come straight from the delegate.
 */
package org.un.mobile.news.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Turns TLSv1.1 and TLSv1.2 on for every socket it makes; Android below API 20 supports them but
 * leaves them off.
 */
public class OnlyTLSv1SocketFactory extends SSLSocketFactory {
    /**
     * setEnabledProtocols replaces the whole enabled list, so sockets made here offer only these
     * two versions, not the delegate's defaults.
     */
    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};
    private static OnlyTLSv1SocketFactory instance = null;

    private final SSLSocketFactory delegate;
    private final X509TrustManager trustManager;

    private OnlyTLSv1SocketFactory() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        factory.init((KeyStore) null);
        // Keeps the first trust manager the factory returns, so getTrustManager hands out the same
        // one the context below checks certificates with.
        trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustManager}, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Synchronized so that threads racing on the first call build a single instance; if the
     * constructor throws, instance stays null and the next call tries again.
     */
    public static synchronized OnlyTLSv1SocketFactory getInstance() throws GeneralSecurityException {
        if (instance == null) instance = new OnlyTLSv1SocketFactory();
        return instance;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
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
    public Socket createSocket() throws IOException {
        return enableTLS(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }
}
