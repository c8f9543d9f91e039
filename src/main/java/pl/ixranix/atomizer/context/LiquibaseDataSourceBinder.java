/*
 * At web application start, binds a JDBC data source into JNDI under the name given by the servlet
 * context's liquibase.datasource init parameter. The data source is built from the jdbc.url,
 * jdbc.username and jdbc.password system properties, so these must be set before this listener
 * runs.
 */
package pl.ixranix.atomizer.context;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class LiquibaseDataSourceBinder implements ServletContextListener {

	private static final String LIQUIBASE_DATASOURCE = "liquibase.datasource";

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		ServletContext servletContext = servletContextEvent.getServletContext();
		String dataSourceName = servletContext.getInitParameter(LIQUIBASE_DATASOURCE);
		DriverManagerDataSource dataSource = new DriverManagerDataSource(System.getProperty("jdbc.url"),
				System.getProperty("jdbc.username"), System.getProperty("jdbc.password"));
		try {
			InitialContext initialContext = new InitialContext();
			initialContext.bind(dataSourceName, dataSource);
		} catch (NamingException e) {
			// A failed bind propagates as an unchecked exception, failing context initialization.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Nothing is unbound on shutdown.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}

}
