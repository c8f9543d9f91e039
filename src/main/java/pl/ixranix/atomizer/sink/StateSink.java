/*
 * Wraps an injected Reactor many-sink so controllers can publish State changes and WebSocket
 * handlers can receive just one user's.
 */
package pl.ixranix.atomizer.sink;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

import pl.ixranix.atomizer.model.State;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

public class StateSink {

	@Autowired
	private Sinks.Many<State> sink;

	public Sinks.EmitResult tryEmitNext(State state) {
		return sink.tryEmitNext(state);
	}

	public Flux<State> filterByUser(UUID user) {
		// Each call returns a new filtered view in which only states whose user equals the given
		// UUID pass.
		return sink.asFlux()
				.filter(state -> state.getUser().equals(user));
	}

}
