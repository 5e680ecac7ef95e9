/*
 * Mutable holder around an immutable JobParameters. Adding or removing a key copies every existing
 * entry into a new builder and replaces the held instance. Both operations do nothing while the
 * wrapped value is null.
 */
package bxm.batch.core;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;

public class WrapedJobParameters {

	private JobParameters jobParameters;

	public WrapedJobParameters(JobParameters jobParameters) {
		this.jobParameters = jobParameters;
	}

	public JobParameters getJobParameters() {
		return this.jobParameters;
	}

	/**
	 * An existing key is replaced by the new string value, since the builder keeps one entry per
	 * key.
	 */
	public void addJobParameter(String key, String value) {
		if (jobParameters != null) {
			JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
			for (String orikey : jobParameters.getParameters().keySet()) {
				jobParametersBuilder.addParameter(orikey, jobParameters.getParameters().get(orikey));
			}
			jobParametersBuilder.addString(key, value);
			this.jobParameters = jobParametersBuilder.toJobParameters();
		}
	}

	/**
	 * Example: {a=1, b=2} with key "b" becomes {a=1}. A key that is not present leaves a new copy
	 * with the same entries.
	 */
	public void removeJobParameter(String key) {
		if (jobParameters != null) {
			JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
			for (String orikey : jobParameters.getParameters().keySet()) {
				if (!orikey.equals(key)) {
					jobParametersBuilder.addParameter(orikey, jobParameters.getParameters().get(orikey));
				}
			}
			this.jobParameters = jobParametersBuilder.toJobParameters();
		}
	}

}
