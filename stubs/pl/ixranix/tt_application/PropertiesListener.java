// Stand-in for PropertiesListener of the author's tt_application library, which cannot be had: it puts the
// classpath's application.properties into the system properties, keeping any already set.
package pl.ixranix.tt_application;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PropertiesListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		Properties properties = new Properties();
		try (InputStream stream = getClass().getResourceAsStream("/application.properties")) {
			properties.load(stream);
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		properties.forEach(System.getProperties()::putIfAbsent);
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}

}
