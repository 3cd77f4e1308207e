/*
 * Checks that creating a message whose region value is unknown sends a report over HTTP. A
 * Robolectric shadow records each request's URI instead of sending it. The test waits until the
 * request appears, because it is made off the test thread.
 */
package nl.pelnevik.api.api;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import nl.pelnevik.TestServer;

/**
 * The package is instrumented so that Robolectric can shadow CloseableHttpClient in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReporterTest.SentRequests.class, instrumentedPackages = "org.apache.http.impl.client")
public class ReporterTest {

	/** Keeps the HTTP requests instead of sending them: the report address is not on this machine. */
	@Implements(className = "org.apache.http.impl.client.CloseableHttpClient")
	public static class SentRequests {
		/**
		 * Shared across threads, since the request is added from the thread that sends the report.
		 */
		static final List<String> urls = new CopyOnWriteArrayList<>();

		@Implementation
		protected CloseableHttpResponse execute(HttpUriRequest request) {
			urls.add(request.getURI().toString());
			// No response object is returned to the caller.
			return null;
		}
	}

	@Test
	public void anUnknownRegionIsReported() throws Exception {
		// Differs from a normal header in its region byte: getREI gives 0, while the report
		// carries the raw value 40 as rei.
		byte[] header = {26 + 32, 12 + 32, 17 + 32, 10 + 32, 32, 32, 1 + 32, 40 + 32, 33, 32, 32, 32, 42};
		p2000Message odd = new p2000Message(header);
		assertEquals(0, odd.getREI());
		TestServer.idleUntil(() -> !SentRequests.urls.isEmpty());
		assertEquals("https://files.example/p2000-report.php?spi=2612171000000140&dii=1&rei=40&pli=1&gli=0&cli=0&oli=0&gbi=10",
				SentRequests.urls.get(0));
	}
}
