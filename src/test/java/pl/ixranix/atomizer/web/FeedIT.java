/*
 * Runs against the deployed application on localhost:8080, with an in-process HTTP server on port
 * 8081 serving as its upstream feed. Each test sets the upstream body and Last-Modified, then
 * checks that GET /feed/{channel} answers the upstream feed with its headers and keeps reusing it,
 * and that DELETE makes the next GET fetch afresh. A random channel per test instance keeps one
 * test's cached feed out of another's.
 */
package pl.ixranix.atomizer.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FeedIT {

	private static HttpServer upstream;

	/**
	 * Volatile because the server's handler threads read what the test thread writes.
	 */
	private static volatile String body;

	private static volatile Instant lastModified;

	private final HttpClient client = HttpClient.newHttpClient();

	private final String channel = UUID.randomUUID().toString();

	@BeforeAll
	static void startUpstream() throws IOException {
		upstream = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
		// One handler serves every path and always sends Last-Modified in RFC 1123 format. A HEAD
		// gets length -1, meaning no body; a GET gets the body bytes.
		upstream.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.getResponseHeaders().set("Last-Modified",
					DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified.atOffset(ZoneOffset.UTC)));
			exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
			if (!head) {
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		upstream.start();
	}

	@AfterAll
	static void stopUpstream() {
		upstream.stop(0);
	}

	@Test
	void getAnswersTheUpstreamFeedAndReusesIt() throws Exception {
		serve("<feed>one</feed>", "2026-12-12T10:00:00Z");
		HttpResponse<String> response = send("GET");
		assertEquals(200, response.statusCode());
		assertEquals("<feed>one</feed>", response.body());
		assertTrue(response.headers().firstValue("Content-Type").get().startsWith("application/atom+xml"));
		assertEquals("no-cache", response.headers().firstValue("Cache-Control").get());
		// Compared as an Instant parsed from RFC 1123, which holds whole seconds, matching the
		// whole-second values the tests serve.
		assertEquals(lastModified, DateTimeFormatter.RFC_1123_DATE_TIME.parse(
				response.headers().firstValue("Last-Modified").get(), Instant::from));
		// The upstream changes without a DELETE, so the second GET must still return the first
		// feed.
		serve("<feed>two</feed>", "2026-12-12T11:00:00Z");
		assertEquals("<feed>one</feed>", send("GET").body());
	}

	@Test
	void deleteMakesTheNextGetFetchAfresh() throws Exception {
		serve("<feed>one</feed>", "2026-12-12T10:00:00Z");
		send("GET");
		serve("<feed>two</feed>", "2026-12-12T11:00:00Z");
		// Once DELETE succeeds, the following GET has to reach the upstream again and return the
		// second feed.
		assertEquals(200, send("DELETE").statusCode());
		assertEquals("<feed>two</feed>", send("GET").body());
	}

	private void serve(String feed, String modified) {
		body = feed;
		lastModified = Instant.parse(modified);
	}

	private HttpResponse<String> send(String method) throws Exception {
		// Every method is sent with no body, and the channel is appended as the last path segment.
		return client.send(HttpRequest.newBuilder(URI.create("http://localhost:8080/feed/" + channel))
				.method(method, HttpRequest.BodyPublishers.noBody())
				.build(), BodyHandlers.ofString());
	}

}
