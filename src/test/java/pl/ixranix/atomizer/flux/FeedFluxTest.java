/*
 * Checks that FeedFlux polls the header client on a schedule and fetches the body only when the
 * reported Last-Modified changes. The test builds a context with stub header and body clients and
 * a virtual-time scheduler, then advances time fifteen minutes at a time and inspects the feeds
 * emitted.
 */
package pl.ixranix.atomizer.flux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import pl.ixranix.atomizer.model.Feed;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.test.scheduler.VirtualTimeScheduler;

class FeedFluxTest {

	/**
	 * Mutable so the stub header client reports a new value on its next call.
	 */
	private Instant lastModified = Instant.parse("2026-12-12T10:00:00Z");

	/**
	 * Counts body fetches. Each fetch's text carries the count, so the emitted bytes show how many
	 * times the body was requested.
	 */
	private int bodies;

	@Test
	void fetchesTheBodyAgainOnlyWhenLastModifiedChanged() {
		VirtualTimeScheduler scheduler = VirtualTimeScheduler.create();
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.registerBean("header", WebClient.class, () -> client(() -> "\"" + lastModified + "\""));
		// Pre-increment, so the first fetch returns "feed 1" and the second "feed 2".
		context.registerBean("body", WebClient.class, () -> client(() -> "feed " + ++bodies));
		context.registerBean(Scheduler.class, () -> scheduler);
		context.register(FeedFlux.class);
		context.refresh();
		List<Feed> feeds = new ArrayList<>();
		context.getBean(FeedFlux.class).feed("news").subscribe(feeds::add);
		// After the first fifteen virtual minutes, exactly one feed exists, built from the first
		// body.
		scheduler.advanceTimeBy(Duration.ofMinutes(15));
		assertEquals(List.of(new Feed(lastModified, ByteString.copyFromUtf8("feed 1"))), feeds);
		lastModified = lastModified.plusSeconds(60);
		// With Last-Modified moved sixty seconds, the next interval must add exactly one feed,
		// built from the second body fetch.
		scheduler.advanceTimeBy(Duration.ofMinutes(15));
		assertEquals(2, feeds.size());
		assertEquals(new Feed(lastModified, ByteString.copyFromUtf8("feed 2")), feeds.get(1));
	}

	/**
	 * The exchange function never touches the network: each request, whatever its method, gets a
	 * 200 JSON response whose body is taken fresh from the supplier.
	 */
	private WebClient client(Supplier<String> body) {
		return WebClient.builder()
				.exchangeFunction(request -> Mono.fromSupplier(() -> ClientResponse.create(HttpStatus.OK)
						.header("Content-Type", "application/json")
						.body(body.get())
						.build()))
				.build();
	}

}
