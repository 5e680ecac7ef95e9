/*
 * Contract for a repository that looks up distributed remote service information by service name,
 * reads named queries under a configurable table prefix (default F_BATCH_), and saves recovery
 * records keyed by job, step and item index.
 */
package bxm.batch.core.repository.support;

import javax.sql.DataSource;

public interface DistributedRemoteServiceRepositorySupport {
    public static final String DEFAULT_TABLE_PREFIX = "F_BATCH_";

    public String getQuery(String queryName);

    public String getTablePrefix();

    public void setTablePrefix(String tablePrefix);

    public void setDataSource(DataSource dataSource);

    public RemoteServiceInfo[] findDistributedServiceInfo(final String serviceName) throws Exception;

    public boolean saveRemoteServiceRecovery(final long jobId,final String jobName, final long stepId, final String stepName,final long itemIndex, final String application,
                                             final String service, final String operation, final Object item)throws Exception;
}
