/*
 * Keeps each registered JobFactory in its own map alongside MapJobRegistry's, so getJobFactory can
 * return the factory itself. When a container is set, every registration is also mirrored in
 * F_BATCH_JOB_REGISTRY under the container's domain id and name; without a container only the
 * in-memory maps change.
 */
package bxm.batch.core.configuration.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.configuration.DuplicateJobException;
import org.springframework.batch.core.configuration.JobFactory;
import org.springframework.batch.core.configuration.support.MapJobRegistry;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.jdbc.core.JdbcTemplate;

import bxm.batch.core.launch.support.ApplicationContainerAware;
import bxm.container.ApplicationContainer;

/**
 * 등록한 JobFactory 를 그대로 돌려주는 JobRegistry. 컨테이너가 있으면 등록한 Job 을 이 인스턴스의 것으로 F_BATCH_JOB_REGISTRY 에 기록한다.
 */
public class ManagedJobRegistry extends MapJobRegistry implements ApplicationContainerAware {

	private static final Logger logger = LoggerFactory.getLogger(ManagedJobRegistry.class);

	private static final String INSERT_JOB_REGISTRY = "INSERT INTO F_BATCH_JOB_REGISTRY (DOMAIN_ID, JOB_NAME, FRM_INSTANCE_ID) VALUES (?, ?, ?)";

	private static final String DELETE_JOB_REGISTRY = "DELETE FROM F_BATCH_JOB_REGISTRY WHERE DOMAIN_ID = ? AND JOB_NAME = ? AND FRM_INSTANCE_ID = ?";

	private final Map<String, JobFactory> jobFactories = new ConcurrentHashMap<String, JobFactory>();

	private ApplicationContainer container;

	@Override
	public void setApplicationContainer(ApplicationContainer container) {
		this.container = container;
	}

	@Override
	public void register(JobFactory jobFactory) throws DuplicateJobException {
		// A name that is already registered makes the superclass throw DuplicateJobException here,
		// before the map or the table is touched.
		super.register(jobFactory);
		jobFactories.put(jobFactory.getJobName(), jobFactory);
		if (container != null) {
			JdbcTemplate jdbcTemplate = new JdbcTemplate(container.getDataSoruce());
			// Deleting the row for the same domain, job and instance first means that a repeated
			// registration still leaves only one row.
			jdbcTemplate.update(DELETE_JOB_REGISTRY, container.getDomainId(), jobFactory.getJobName(), container.getName());
			jdbcTemplate.update(INSERT_JOB_REGISTRY, container.getDomainId(), jobFactory.getJobName(), container.getName());
		}
	}

	@Override
	public void unregister(String name) {
		super.unregister(name);
		jobFactories.remove(name);
		if (container != null) {
			// A failed delete is only logged, so the job stays unregistered in memory while its
			// row may remain in the table.
			try {
				new JdbcTemplate(container.getDataSoruce()).update(DELETE_JOB_REGISTRY, container.getDomainId(), name, container.getName());
			} catch (RuntimeException e) {
				logger.warn("job [{}] registry delete failed.", name, e);
			}
		}
	}

	/**
	 * 등록한 JobFactory
	 */
	public JobFactory getJobFactory(String name) throws NoSuchJobException {
		JobFactory jobFactory = jobFactories.get(name);
		// A name that was never registered, or has already been unregistered, raises
		// NoSuchJobException instead of returning null.
		if (jobFactory == null) {
			throw new NoSuchJobException("No job configuration with the name [" + name + "] was registered");
		}
		return jobFactory;
	}
}
