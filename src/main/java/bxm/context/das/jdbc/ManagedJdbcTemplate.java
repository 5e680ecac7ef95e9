package bxm.context.das.jdbc;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * JdbcTemplate whose statements run in the current bxm transaction (bxm transactions are Spring's
 * DataSourceTransactionManager transactions, so the connection bound to the DataSource is used).
 */
public class ManagedJdbcTemplate extends JdbcTemplate {

	public ManagedJdbcTemplate(DataSource dataSource) {
		super(dataSource);
	}
}
