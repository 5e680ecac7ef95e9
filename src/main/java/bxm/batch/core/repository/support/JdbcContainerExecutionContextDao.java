package bxm.batch.core.repository.support;

import org.springframework.batch.core.repository.dao.JdbcExecutionContextDao;

/**
 * Execution context DAO of the container's job repository ({@link JobRepositoryFactory}).
 */
public class JdbcContainerExecutionContextDao extends JdbcExecutionContextDao {
}
