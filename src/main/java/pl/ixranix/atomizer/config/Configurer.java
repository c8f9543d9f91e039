/*
 * Wires the application's Spring context: a JDBC data source read from the environment, a
 * Hibernate JPA entity manager factory and transaction manager over it, a "feed" cache, a shared
 * scheduler, two web clients for the upstream feed URL, a multicast sink of State values, and a
 * WebSocket mapping for per-user state. The header client turns a HEAD response into a JSON string
 * holding its Last-Modified instant, so a caller can read the modification time the way it reads a
 * body. The body client fetches the feed itself.
 */
package pl.ixranix.atomizer.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.socket.server.support.WebSocketHandlerMapping;
import org.springframework.web.socket.server.support.WebSocketHttpRequestHandler;
import org.springframework.web.util.UriTemplate;

import pl.ixranix.atomizer.model.State;
import pl.ixranix.atomizer.sink.StateSink;
import pl.ixranix.atomizer.web.StateHandler;

import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Configuration
@ComponentScan("pl.ixranix.atomizer")
@EnableWebMvc
@EnableCaching
@EnableTransactionManagement
public class Configurer {

	@Autowired
	private Environment environment;

	@Bean
	public DataSource dataSource() {
		// Each value comes from the Spring Environment, and a missing property is passed on here
		// as null rather than failing at this point.
		return new DriverManagerDataSource(environment.getProperty("jdbc.url"), environment.getProperty("jdbc.username"),
				environment.getProperty("jdbc.password"));
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory() {
		LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
		// Inside a @Configuration class this call goes through the container proxy and returns the
		// singleton data source bean, not a second instance.
		factory.setDataSource(dataSource());
		factory.setPackagesToScan("pl.ixranix.atomizer.model");
		factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		// Makes Hibernate quote table and column names that clash with SQL keywords.
		factory.setJpaPropertyMap(Map.of("hibernate.auto_quote_keyword", "true"));
		return factory;
	}

	@Bean
	public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
		return new JpaTransactionManager(entityManagerFactory);
	}

	@Bean
	public CacheManager cacheManager() {
		// Given names up front, ConcurrentMapCacheManager is static, so "feed" is the only cache
		// and no other is created on demand.
		return new ConcurrentMapCacheManager("feed");
	}

	@Bean
	public Scheduler scheduler() {
		// Exposed as a bean so it can be replaced, as FeedFluxTest does with a virtual-time
		// scheduler.
		return Schedulers.parallel();
	}

	@Bean
	public WebClient header() {
		return WebClient.builder()
				.baseUrl(environment.getProperty("feed.url"))
				.filter((request, next) -> next
						.exchange(ClientRequest.from(request).method(HttpMethod.HEAD).build())
						.map(response -> response.mutate()
								.headers(headers -> headers.setContentType(MediaType.APPLICATION_JSON))
								.body("\"" + Instant.ofEpochMilli(response.headers().asHttpHeaders().getLastModified()) + "\"")
								.build()))
				.build();
	}

	@Bean
	public WebClient body() {
		return WebClient.create(environment.getProperty("feed.url"));
	}

	@Bean
	public ObjectMapper objectMapper() {
		return Jackson2ObjectMapperBuilder.json().build();
	}

	@Bean
	public Sinks.Many<State> sink() {
		// directBestEffort pushes each State only to current subscribers, drops it for a
		// subscriber that cannot keep up rather than stalling the others, and replays nothing to
		// late subscribers.
		return Sinks.many().multicast().directBestEffort();
	}

	@Bean
	public StateSink stateSink() {
		return new StateSink();
	}

	@Bean
	public UriTemplate state() {
		return new UriTemplate("{origin}/state/{user}");
	}

	@Bean
	public StateHandler stateHandler() {
		return new StateHandler();
	}

	@Bean
	public WebSocketHandlerMapping stateHandlerMapping() {
		WebSocketHandlerMapping mapping = new WebSocketHandlerMapping();
		// setWebSocketUpgradeMatch makes this mapping match only upgrade requests, so plain GET,
		// PATCH and DELETE on /state/{user} fall through to other handlers. Order -1 puts it ahead
		// of them.
		mapping.setUrlMap(Map.of("/state/{user}", new WebSocketHttpRequestHandler(stateHandler())));
		mapping.setWebSocketUpgradeMatch(true);
		mapping.setOrder(-1);
		return mapping;
	}

}
