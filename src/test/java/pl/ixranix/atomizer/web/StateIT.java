/*
 * Exercises the running application's per-user state API on localhost:8080. GET lists a user's
 * states as a JSON array, PATCH stores or updates one, DELETE removes all of a user's states, and
 * a WebSocket at /state/{user} pushes that user's states as they are patched. Two random users per
 * test instance keep other tests' rows out of the results. A PATCH whose body names a user other
 * than the path's must get 400 and store nothing.
 */
package pl.ixranix.atomizer.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.time.OffsetDateTime;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

import pl.ixranix.atomizer.model.State;

class StateIT {

	private final HttpClient client = HttpClient.newHttpClient();

	/**
	 * Built the same way as the application's ObjectMapper bean.
	 */
	private final ObjectMapper mapper = Jackson2ObjectMapperBuilder.json().build();

	private final UUID a = UUID.randomUUID();

	private final UUID b = UUID.randomUUID();

	@Test
	void newUserHasNoStates() throws Exception {
		HttpResponse<String> response = send("GET", a, null);
		assertEquals(200, response.statusCode());
		assertEquals("[]", response.body());
	}

	@Test
	void getListsOnlyThatUsersStates() throws Exception {
		// User a gets an unread state (null read time) and a read one; user b gets one unread
		// state.
		State a1 = state(a, null);
		State a2 = state(a, OffsetDateTime.parse("2026-12-12T10:00:00Z"));
		State b1 = state(b, null);
		send("PATCH", a, a1);
		send("PATCH", a, a2);
		send("PATCH", b, b1);
		// Compared as sets because the listing's order is not asserted.
		assertEquals(Set.of(a1, a2), Set.of(states(a)));
	}

	@Test
	void patchUpdatesTheExistingRow() throws Exception {
		State unread = state(a, null);
		State read = state(a, OffsetDateTime.parse("2026-12-12T10:00:00Z"));
		// Sharing the unread state's entry means the second PATCH must update that row, leaving
		// exactly one state.
		read.setEntry(unread.getEntry());
		assertEquals(200, send("PATCH", a, unread).statusCode());
		assertEquals(200, send("PATCH", a, read).statusCode());
		assertArrayEquals(new State[] { read }, states(a));
	}

	@Test
	void patchOfAnotherUsersStateIsRefused() throws Exception {
		// The path names user a but the body names user b.
		assertEquals(400, send("PATCH", a, state(b, null)).statusCode());
		assertArrayEquals(new State[0], states(a));
		assertArrayEquals(new State[0], states(b));
	}

	@Test
	void deleteRemovesOnlyThatUsersStates() throws Exception {
		State b1 = state(b, null);
		send("PATCH", a, state(a, null));
		send("PATCH", b, b1);
		assertEquals(200, send("DELETE", a, null).statusCode());
		assertArrayEquals(new State[0], states(a));
		assertArrayEquals(new State[] { b1 }, states(b));
	}

	@Test
	void webSocketReceivesOnlyItsUsersStates() throws Exception {
		// The listener thread queues messages; the test thread takes them with a timeout.
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		WebSocket socket = client.newWebSocketBuilder()
				.buildAsync(URI.create("ws://localhost:8080/state/" + a), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						messages.add(data.toString());
						// The Java WebSocket client delivers messages only as they are requested,
						// so without this no text arrives after the first.
						webSocket.request(1);
						// Returning null tells the client the data may be reused at once.
						return null;
					}
				})
				.join();
		State a1 = state(a, null);
		State a2 = state(a, OffsetDateTime.parse("2026-12-12T10:00:00Z"));
		send("PATCH", a, a1);
		// User b's state is patched between a's two, so it would show up on a's socket if
		// filtering failed. The next two messages must be a1 and then a2.
		send("PATCH", b, state(b, null));
		send("PATCH", a, a2);
		// poll returns null after ten seconds with no message, and readValue then throws, failing
		// the test.
		assertEquals(a1, mapper.readValue(messages.poll(10, TimeUnit.SECONDS), State.class));
		assertEquals(a2, mapper.readValue(messages.poll(10, TimeUnit.SECONDS), State.class));
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	/**
	 * Each state gets a fresh random entry, so two states share a row only if the entry is copied,
	 * as in patchUpdatesTheExistingRow.
	 */
	private State state(UUID user, OffsetDateTime read) {
		State state = new State();
		state.setUser(user);
		state.setEntry(UUID.randomUUID());
		state.setRead(read);
		return state;
	}

	private State[] states(UUID user) throws Exception {
		return mapper.readValue(send("GET", user, null).body(), State[].class);
	}

	/**
	 * The JSON Content-Type header is sent on every request, including those with no body.
	 */
	private HttpResponse<String> send(String method, UUID user, State state) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://localhost:8080/state/" + user))
				.method(method, state == null ? BodyPublishers.noBody() : BodyPublishers.ofString(mapper.writeValueAsString(state)))
				.header("Content-Type", "application/json")
				.build(), BodyHandlers.ofString());
	}

}
