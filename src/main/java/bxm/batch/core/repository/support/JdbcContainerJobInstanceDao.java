package bxm.batch.core.repository.support;

import org.springframework.batch.core.repository.dao.JdbcJobInstanceDao;

/**
 * Job instance DAO of the container's job repository ({@link JobRepositoryFactory}).
 */
public class JdbcContainerJobInstanceDao extends JdbcJobInstanceDao {
}
