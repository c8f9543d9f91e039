// Stand-in for ManifestListener of the author's tt_application library, which cannot be had: it puts the main
// attributes of the webapp's /META-INF/MANIFEST.MF, where there is one, into servlet context attributes.
package pl.ixranix.tt_application;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ManifestListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		ServletContext servletContext = servletContextEvent.getServletContext();
		try (InputStream stream = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF")) {
			if (stream != null) {
				new Manifest(stream).getMainAttributes()
						.forEach((name, value) -> servletContext.setAttribute(name.toString(), value));
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}

}
