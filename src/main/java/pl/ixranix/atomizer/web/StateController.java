/*
 * REST endpoints for one user's read states: list them, merge one, or delete them all. A PATCH
 * saves through StateRepository before publishing the same State on StateSink. WebSocket listeners
 * therefore see a change only after its merge returned. A DELETE publishes nothing.
 */
package pl.ixranix.atomizer.web;

import com.google.common.base.Objects;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import pl.ixranix.atomizer.model.State;
import pl.ixranix.atomizer.repo.StateRepository;
import pl.ixranix.atomizer.sink.StateSink;

@RestController
public class StateController {

	@Autowired
	private StateSink sink;

	@Autowired
	private StateRepository repository;

	@GetMapping(value = "/state/{user}")
	public List<State> state(@PathVariable("user") UUID user) {
		return repository.findByUser(user);
	}

	@PatchMapping(value = "/state/{user}")
	public void state(@PathVariable("user") UUID user, @RequestBody State state) {
		// Guava's null-safe equality means a body with no user, or with another user's UUID, gets
		// 400 before anything is stored.
		if (!Objects.equal(state.getUser(), user)) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
		}
		repository.merge(state);
		// The published object is the request body, not the managed copy that merge returns.
		sink.tryEmitNext(state);
	}

	@DeleteMapping(value = "/state/{user}")
	public void delete(@PathVariable("user") UUID user) {
		// Removes every row for the user and still answers 200 when there were none.
		repository.deleteByUser(user);
	}

}
