/*
 * Pushes one user's State changes to a WebSocket session as JSON text messages. When a connection
 * opens, the user UUID is read from the session URI with the "state" URI template. A filtered
 * StateSink subscription then starts, and its Disposable is stored in the session attributes.
 * Closing the connection takes that Disposable and disposes it, so the sink stops delivering to
 * the closed session.
 */
package pl.ixranix.atomizer.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.util.UriTemplate;

import pl.ixranix.atomizer.model.State;
import pl.ixranix.atomizer.sink.StateSink;

import reactor.core.Disposable;

public class StateHandler extends TextWebSocketHandler {

	@Autowired
	@Qualifier("state")
	private UriTemplate template;

	@Autowired
	private StateSink sink;

	@Autowired
	private ObjectMapper mapper;

	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		// If the URI does not match the template, or its user value is not a UUID, UUID.fromString
		// throws and no subscription is created.
		UUID user = user(session);
		Disposable subscription = sink
				.filterByUser(user)
				.subscribe(state -> {
					try {
						session.sendMessage(new TextMessage(stringify(state)));
					} catch (IOException exception) {
						// The IOException is rethrown unchecked because the subscribe lambda
						// cannot throw checked exceptions.
						throw new UncheckedIOException(exception);
					}
				});
		// This key must match the one afterConnectionClosed looks up.
		session.getAttributes().put("subscription", subscription);
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
		Disposable subscription = (Disposable) session.getAttributes().get("subscription");
		// The null check covers sessions whose setup threw before the Disposable was stored.
		if (subscription != null) {
			subscription.dispose();
		}
	}

	private UUID user(WebSocketSession session) {
		String uri = session.getUri().toString();
		// match returns the template's variables by name, and only the {user} variable is used.
		String user = template.match(uri).get("user");
		return UUID.fromString(user);
	}

	private String stringify(State state) {
		try {
			return mapper.writer().writeValueAsString(state);
		} catch (JsonProcessingException exception) {
			throw new UncheckedIOException(exception);
		}
	}

}
