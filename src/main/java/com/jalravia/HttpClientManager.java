/*
 * Builds one Apache HttpClient, backed by a thread-safe connection pool, and sends GET requests
 * through it. configureClient runs from the constructor, so the getter methods below are read
 * once, when the instance is built. They set HTTP/1.1, UTF-8 content, 20-second connect and read
 * timeouts, an 8192-byte socket buffer, followed redirects and no stale-connection checks.
 * getInstance shares one lazily built manager, but the public constructor can still build more.
 */
package com.jalravia;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientManager {
	private static HttpClientManager instance;
	private DefaultHttpClient client;

	public HttpClientManager() {
		configureClient();
	}

	/**
	 * Builds the manager on the first call and returns that same object on every later call.
	 */
	public static HttpClientManager getInstance() {
		if (instance == null ) {
			instance = new HttpClientManager();
		}
		return instance;
	}

	/**
	 * Sends the request through the pooled client and hands the response back unchanged;
	 * IOException from the connection propagates to the caller.
	 */
	public HttpResponse execute(HttpGet get) throws IOException {
		return client.execute(get);
	}

	public void configureClient() {
		BasicHttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, getContentCharset());
		HttpConnectionParams.setStaleCheckingEnabled(params,
				isStaleCheckingEnabled());
		// The getters give seconds and the library takes milliseconds, so 20 becomes 20000 ms here
		// and again for the read timeout.
		HttpConnectionParams.setConnectionTimeout(params,
				getConnectionTimeoutSeconds() * 1000);
		HttpConnectionParams.setSoTimeout(params, getSoTimeoutSeconds() * 1000);
		HttpConnectionParams
				.setSocketBufferSize(params, getSocketBufferSize());
		HttpClientParams.setRedirecting(params, isRedirecting());

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain sockets serve "http" URLs with default port 80, and the library's default SSL
		// socket factory serves "https" with default port 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// Every route gets the same limit, so at most 10 pooled connections are open to any one
		// target at a time.
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRoute() {
					@Override
				   public int getMaxForRoute(final HttpRoute route) {
				      return 10;
				   }
				});

		// The pool and the client share the same params, so the timeouts and the per-route limit
		// apply to every connection the pool opens.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        client = new DefaultHttpClient(cm, params);
	}

	public boolean isStaleCheckingEnabled() {
		return false;
	}

	public String getContentCharset() {
		return "UTF-8";
	}

	public int getConnectionTimeoutSeconds() {
		return 20;
	}

	public int getSoTimeoutSeconds() {
		return 20;
	}

	public int getSocketBufferSize() {
		return 8192;
	}

	public boolean isRedirecting() {
		return true;
	}

}
