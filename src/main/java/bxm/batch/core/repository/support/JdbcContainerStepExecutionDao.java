package bxm.batch.core.repository.support;

import org.springframework.batch.core.repository.dao.JdbcStepExecutionDao;

/**
 * Step execution DAO of the container's job repository ({@link JobRepositoryFactory}).
 */
public class JdbcContainerStepExecutionDao extends JdbcStepExecutionDao {
}
