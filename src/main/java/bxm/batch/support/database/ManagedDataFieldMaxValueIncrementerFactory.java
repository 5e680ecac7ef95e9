package bxm.batch.support.database;

import javax.sql.DataSource;

import org.springframework.batch.item.database.support.DefaultDataFieldMaxValueIncrementerFactory;

/**
 * Spring Batch's incrementer factory on the container's DataSource. The incrementers fetch their connection through
 * Spring's DataSourceUtils, so they join the current bxm transaction.
 */
public class ManagedDataFieldMaxValueIncrementerFactory extends DefaultDataFieldMaxValueIncrementerFactory {

	public ManagedDataFieldMaxValueIncrementerFactory(DataSource dataSource) {
		super(dataSource);
	}
}
