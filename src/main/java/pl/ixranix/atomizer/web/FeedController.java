/*
 * Serves channel feeds as Atom responses and lets clients drop a channel's cached pipeline. A GET
 * subscribes to the shared FeedFlux stream and answers with its first Feed. That is the replayed
 * latest one once any download has finished.
 */
package pl.ixranix.atomizer.web;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

import pl.ixranix.atomizer.flux.FeedFlux;
import pl.ixranix.atomizer.model.Feed;

import reactor.core.publisher.Mono;

@Controller
public class FeedController {

	@Autowired
	private FeedFlux feedFlux;

	@GetMapping(value = "/feed/{channel}")
	public Mono<ResponseEntity<byte[]>> feed(@PathVariable("channel") String channel) {
		return feedFlux
				.feed(channel)
				.map(this::responseEntity)
				.next();
	}

	@DeleteMapping(value = "/feed/{channel}")
	public Mono<ResponseEntity<Void>> evict(@PathVariable("channel") String channel) {
		// Eviction affects only later GETs, and the call returns an empty 200 at once.
		feedFlux.evict(channel);
		return Mono.just(ResponseEntity.ok().build());
	}

	private ResponseEntity<byte[]> responseEntity(Feed feed) {
		return ResponseEntity.ok()
				.contentType(MediaType.APPLICATION_ATOM_XML)
				.cacheControl(CacheControl.noCache())
				.lastModified(feed.getLastModified())
				.body(feed.getMessageBody().toByteArray());
	}

}
