/*
 * Robolectric shadow that replaces SSLCertificateSocketFactory.getDefault, so the app's HTTPS
 * calls under test use the JVM's default SSLSocketFactory.
 */
package com.welnemex.crm.host;

import android.net.SSLCertificateSocketFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: under Robolectric the platform's factory fails (it expects Conscrypt's), so
 * httpclient-android gets the JVM's own TLS socket factory.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected static SocketFactory getDefault(int handshakeTimeoutMillis) {
        // handshakeTimeoutMillis is ignored.
        return SSLSocketFactory.getDefault();
    }
}
