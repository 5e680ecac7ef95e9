/*
 * Wraps an existing Job as a JobFactory through ReferenceJobFactory and also keeps the name of the
 * application that the job belongs to.
 */
package bxm.batch.core.configuration.support;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.configuration.support.ReferenceJobFactory;

/**
 * Job 이 속한 어플리케이션 이름을 함께 가지는 JobFactory
 */
public class ReferenceApplicationJobFactory extends ReferenceJobFactory {

	private final String applicationName;

	public ReferenceApplicationJobFactory(String applicationName, Job job) {
		super(job);
		this.applicationName = applicationName;
	}

	public String getApplicationName() {
		return applicationName;
	}
}
