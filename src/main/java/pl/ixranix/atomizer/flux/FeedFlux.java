/*
 * Polls each channel's last-modified time every fifteen minutes and downloads the body only when
 * that time changes. The result is one Flux of Feed values per channel, kept in the "feed" cache
 * and shared by every caller. The header and body WebClients are both addressed by the channel
 * URI.
 */
package pl.ixranix.atomizer.flux;

import com.google.protobuf.ByteString;

import java.time.Duration;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import pl.ixranix.atomizer.model.Feed;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

@Service
public class FeedFlux {

	@Autowired
	@Qualifier("header")
	private WebClient header;

	@Autowired
	@Qualifier("body")
	private WebClient body;

	@Autowired
	private Scheduler scheduler;

	@Cacheable("feed")
	public Flux<Feed> feed(String channel) {
		// Ticks come at 0, 15, 30 minutes and so on, and switchMap drops an unfinished header
		// request when the next tick arrives. Header failures retry every 15 minutes with no
		// limit. distinctUntilChanged skips repeated timestamps, so two ticks returning the same
		// Instant fetch the body only once.
		return Flux.interval(Duration.ZERO, Duration.parse("PT15M"), scheduler)
				.switchMap(interval -> {
					return header.get()
							.uri(channel)
							.retrieve()
							.bodyToMono(Instant.class)
							.retryWhen(Retry
									.fixedDelay(Long.MAX_VALUE, Duration.parse("PT15M"))
									.scheduler(scheduler))
							.log();
				})
				.distinctUntilChanged()
				.switchMap(lastModified -> {
					return body.get()
							.uri(channel)
							.retrieve()
							.bodyToMono(byte[].class)
							.retryWhen(Retry
									.backoff(Long.MAX_VALUE, Duration.parse("PT15M"))
									.scheduler(scheduler))
							.map(messageBody -> new Feed(lastModified, ByteString.copyFrom(messageBody)))
							.log();
				})
				.replay(1)
				.refCount(1, Duration.parse("P1D"), scheduler);
	}

	/**
	 * Only drops the cached Flux, so the next feed call builds a new pipeline; a running one
	 * continues until its one-day grace period ends.
	 */
	@CacheEvict("feed")
	public void evict(String channel) {
	}

}
