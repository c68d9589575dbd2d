/*
 * Checks that the schema in place once a DbPersistence has been made matches every mapped entity.
 * It opens the "timetabling" persistence unit with Hibernate's validate mode and the connection
 * settings read from the dbmetadata bundle.
 */
package educate.db;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.persistence.Persistence;

import org.junit.Test;

public class DbPersistenceTest {

	@Test
	public void theSchemaMadeAtStartHoldsEveryEntity() {
		new DbPersistence();
		ResourceBundle rb = ResourceBundle.getBundle("dbmetadata");
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("javax.persistence.jdbc.url", rb.getString("connUrl"));
		settings.put("javax.persistence.jdbc.user", rb.getString("user"));
		settings.put("javax.persistence.jdbc.password", rb.getString("password"));
		// With validate, creating the factory throws if a mapped table or column is missing, and
		// the schema is left unchanged.
		settings.put("hibernate.hbm2ddl.auto", "validate");
		// Reaching the close without an exception is the pass.
		Persistence.createEntityManagerFactory("timetabling", settings).close();
	}
}
