/*
 * Builds the web application programmatically when the servlet container starts. One
 * annotation-based Spring context, configured from Configurer, is shared by the root
 * ContextLoaderListener and the DispatcherServlet. Context parameters are set first so that
 * Liquibase's listener can read them. Then listeners, a UTF-8 encoding filter and the dispatcher
 * are registered. Listener order matters because the container calls contextInitialized in
 * registration order.
 */
package pl.ixranix.atomizer.config;

import java.nio.charset.StandardCharsets;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import liquibase.integration.servlet.LiquibaseServletListener;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.servlet.DispatcherServlet;

import pl.ixranix.atomizer.context.LiquibaseDataSourceBinder;
import pl.ixranix.atomizer.context.LiquibaseDataSourceUnbinder;
import pl.ixranix.tt_application.ManifestListener;
import pl.ixranix.tt_application.PropertiesListener;

public class Initializer implements WebApplicationInitializer {

	@Override
	public void onStartup(ServletContext servletContext) {
		// The context is only registered here, not refreshed; ContextLoaderListener refreshes it
		// when listeners start, and the DispatcherServlet reuses that same instance.
		AnnotationConfigWebApplicationContext applicationContext = new AnnotationConfigWebApplicationContext();
		applicationContext.register(Configurer.class);
		setContextParams(servletContext);
		addListeners(servletContext, applicationContext);
		addFilters(servletContext);
		addServlets(servletContext, applicationContext);
	}

	private void setContextParams(ServletContext servletContext) {
		// Liquibase's servlet listener reads both parameters: the changelog resource to apply and
		// the JNDI name of the data source it migrates.
		servletContext.setInitParameter("liquibase.changelog", "changelog.xml");
		servletContext.setInitParameter("liquibase.datasource", "liquibase.datasource");
	}

	private void addListeners(ServletContext servletContext, ConfigurableWebApplicationContext applicationContext) {
		servletContext.addListener(ManifestListener.class);
		servletContext.addListener(PropertiesListener.class);
		// Liquibase's listener sits between the binder and the unbinder, so it runs after the
		// first and before the second removes the JNDI name; reordering these three changes what
		// name exists when migrations run.
		servletContext.addListener(LiquibaseDataSourceBinder.class);
		servletContext.addListener(LiquibaseServletListener.class);
		servletContext.addListener(LiquibaseDataSourceUnbinder.class);
		servletContext.addListener(new RequestContextListener());
		servletContext.addListener(new ContextLoaderListener(applicationContext));
	}

	private void addFilters(ServletContext servletContext) {
		// The true flag forces UTF-8 on both request and response, even when the client declared
		// another encoding.
		CharacterEncodingFilter characterEncodingFilter = new CharacterEncodingFilter(StandardCharsets.UTF_8.name(),
				true);
		FilterRegistration.Dynamic registration = servletContext.addFilter("characterEncodingFilter", characterEncodingFilter);
		registration.setAsyncSupported(true);
		// A null dispatcher-type set maps plain REQUEST dispatches only, and false places this
		// mapping ahead of any filters declared in a deployment descriptor.
		registration.addMappingForUrlPatterns(null, false, "/*");
	}

	private void addServlets(ServletContext servletContext, ConfigurableWebApplicationContext applicationContext) {
		DispatcherServlet dispatcher = new DispatcherServlet(applicationContext);
		ServletRegistration.Dynamic registration = servletContext.addServlet("dispatcherServlet", dispatcher);
		// Async support is needed because controllers return Reactor Mono values, which Spring MVC
		// completes asynchronously; the encoding filter is marked async-supported for the same
		// reason.
		registration.setAsyncSupported(true);
		registration.addMapping("/*");
	}

}
