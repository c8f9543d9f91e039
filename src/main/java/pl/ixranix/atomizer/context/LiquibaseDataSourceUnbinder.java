/*
 * Removes, once at startup, the JNDI binding named by the liquibase.datasource context parameter,
 * and does nothing at shutdown. Initializer registers it right after Liquibase's listener, so the
 * name is removed after that listener has used it.
 */
package pl.ixranix.atomizer.context;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class LiquibaseDataSourceUnbinder implements ServletContextListener {

	private static final String LIQUIBASE_DATASOURCE = "liquibase.datasource";

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		ServletContext servletContext = servletContextEvent.getServletContext();
		String dataSourceName = servletContext.getInitParameter(LIQUIBASE_DATASOURCE);
		try {
			InitialContext initialContext = new InitialContext();
			initialContext.unbind(dataSourceName);
		} catch (NamingException e) {
			// Any NamingException, for example when no initial context can be created, is rethrown
			// unchecked so that startup fails.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}

}
