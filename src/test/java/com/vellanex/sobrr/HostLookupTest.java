/*
 * Serves a fixed JSON reply at /host from an in-process HTTP server. The sobrr.server system
 * property points the app at it before the test's application is set up. The handler counts
 * requests, and the reply is volatile so the test can swap it between lookups. The test waits
 * until DOMAIN_NAME is non-empty, then checks the request count and the domain taken.
 */
package com.vellanex.sobrr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vellanex.sobrr.base.network.NetworkConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

/** The host lookup at start asks once more after an empty host, then takes the default domain, as it does for a reply without a host. */
@RunWith(RobolectricTestRunner.class)
public class HostLookupTest {

	private static HttpServer emptyHost;
	private static final AtomicInteger asked = new AtomicInteger();
	/**
	 * Starts as a success reply with an empty host; the test later swaps in a reply with no host
	 * field at all.
	 */
	private static volatile String reply = "{\"response_code\":\"success\",\"host\":\"\"}";

	@BeforeClass
	public static void serveAnEmptyHost() throws Exception {
		// Port 0 lets the system choose a free port, and the chosen port is read back when the
		// property is built.
		emptyHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		emptyHost.createContext("/host", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				asked.incrementAndGet();
				byte[] body = reply.getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		emptyHost.start();
		System.setProperty("sobrr.server", "http://127.0.0.1:" + emptyHost.getAddress().getPort());
	}

	@AfterClass
	public static void stop() {
		emptyHost.stop(0);
	}

	@Test
	public void emptyOrMissingHostEndsAtTheDefaultDomain() throws Exception {
		Callable<Boolean> domainSet = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !NetworkConstants.DOMAIN_NAME.equals("");
			}
		};
		TestSupport.waitFor(domainSet);
		// Two requests: the first got an empty host, and the app asked once more.
		assertEquals(2, asked.get());
		assertEquals(NetworkConstants.DEFAULT_PROD_DOMAIN_NAME, NetworkConstants.DOMAIN_NAME);
		// Here the default domain equals the sobrr.server property, so the property also decides
		// the fallback.
		assertEquals(System.getProperty("sobrr.server"), NetworkConstants.DOMAIN_NAME);

		reply = "{\"response_code\":\"success\"}";
		// Clearing DOMAIN_NAME lets the same condition detect the next assignment; getServerHost
		// is then invoked through reflection.
		NetworkConstants.DOMAIN_NAME = "";
		ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "getServerHost");
		TestSupport.waitFor(domainSet);
		// Only one more request: a reply with no host goes to the default without a second ask.
		assertEquals(3, asked.get());
		assertEquals(NetworkConstants.DEFAULT_PROD_DOMAIN_NAME, NetworkConstants.DOMAIN_NAME);
	}
}
