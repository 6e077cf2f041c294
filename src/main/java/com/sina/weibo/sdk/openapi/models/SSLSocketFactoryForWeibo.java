/*
 * Supplies an Apache HttpClient SSL socket factory whose sockets come from its own TLS SSLContext,
 * initialised with the platform's default key and trust managers rather than the trust store
 * handed to the parent constructor. getInstance lazily builds one shared instance over an empty
 * default-type key store and sets the browser-compatible hostname verifier. Layered sockets made
 * through createSocket(Socket, ...) are checked against that verifier before being returned.
 */
package com.sina.weibo.sdk.openapi.models;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLSocketFactoryForWeibo extends SSLSocketFactory{

	/**
	 * Created per instance; if the "TLS" lookup fails, the NoSuchAlgorithmException surfaces
	 * through the constructor.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public SSLSocketFactoryForWeibo(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// use the platform's default trust managers so server certificates are validated
		sslContext.init(null, null, null);
	}

	private static SSLSocketFactoryForWeibo instance = null;
	public static SSLSocketFactoryForWeibo getInstance() {
		if (instance == null) {
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				instance = new SSLSocketFactoryForWeibo(trustStore);
				instance.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("##################### ssl instance is null", "");
				instance = null;
			}
			
		}
		return instance;
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// the overridden parent method would otherwise skip hostname verification
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
	
	@Override
	public Socket createSocket() throws IOException {
		// Plain unconnected socket from the context; no hostname check happens on this path.
		return sslContext.getSocketFactory().createSocket();
	}
}
