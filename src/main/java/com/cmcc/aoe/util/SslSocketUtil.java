/*
 * Opens a client TLS socket to a host and port using BKS key and trust stores loaded from the app
 * assets "users_key" and "users_trust". The key managers supply the client certificate, and the
 * trust managers decide which server certificates are accepted. Any failure while loading or
 * connecting is printed and yields null. Each call replaces the static field with the newest
 * socket.
 */
package com.cmcc.aoe.util;

import android.content.Context;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 *
 * The sslsocket util.
 */
public final class SslSocketUtil {
    private static SSLSocket sslSocket;

    public static SSLSocket createSslSocket(Context context, String host, int port) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            KeyStore keyStore = KeyStore.getInstance("BKS");
            KeyStore trustStore = KeyStore.getInstance("BKS");

            keyStore.load(context.getResources().getAssets().open("users_key"),
                    "KEYSTORE_PASSWORD"
                            .toCharArray());
            trustStore.load(context.getResources().getAssets().open("users_trust"),
                    "KEYSTORE_PASSWORD"
                            .toCharArray());

            keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
            tmf.init(trustStore);

            sslContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null);
            // createSocket(host, port) connects at once; the TLS handshake starts on the first
            // read or write, or on startHandshake.
            sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
            return sslSocket;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
}
