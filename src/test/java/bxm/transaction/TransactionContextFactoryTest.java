/*
 * Runs an insert inside a REQUIRED, READ_COMMITTED JDBC transaction context on an in-memory H2
 * database and then throws a checked IOException. The test expects the exception wrapped in
 * UncheckedTransactionException and the insert rolled back.
 */
package bxm.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import bxm.context.das.jdbc.ManagedJdbcTemplate;
import bxm.transaction.interceptor.TransactionalProcessor;

public class TransactionContextFactoryTest {

	@Test
	public void failedProcessorRollsBackAndCarriesCheckedException() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so table T
		// still exists for the transaction and for the final count.
		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:txcontext;DB_CLOSE_DELAY=-1", "sa", "");
		final JdbcTemplate jdbc = new ManagedJdbcTemplate(dataSource);
		jdbc.execute("CREATE TABLE T (ID INT)");
		try {
			TransactionContextFactory.createJdbcTransactionContext(dataSource, Propagation.REQUIRED, Isolation.READ_COMMITTED)
					.execute(new TransactionalProcessor<Object>() {
						public Object transactionalProcess() throws Exception {
							jdbc.update("INSERT INTO T VALUES (1)");
							throw new IOException("planned");
						}
					});
			fail("no exception");
		} catch (UncheckedTransactionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		// A count of zero shows the insert was rolled back rather than committed.
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM T", Integer.class));
	}
}
