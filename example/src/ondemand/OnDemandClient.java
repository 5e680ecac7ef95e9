package ondemand;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import bxm.app.Application;
import bxm.app.LightweightApplicationContext;
import bxm.batch.util.BatchUtils;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.request.ContextHeader;

/**
 * The online caller's part of an on-demand batch: with the trace context and current application that online code runs in,
 * it calls BatchUtils.startBatch, which sends the job to the endpoints of BXM_ONDEMAND_URL in URL_SEQ order.
 * <pre>
 * OnDemandClient [-url endpointUrl ...] jobId [name=value ...]
 * </pre>
 * -url options first replace the rows of BXM_ONDEMAND_URL with the given URLs, in order. The database is the one of
 * config/bxm-batch.xml. Exit 0 when an endpoint answered EXECUTING, else 1.
 */
public class OnDemandClient {

	public static void main(String[] args) throws Exception {
		List<String> urls = new ArrayList<String>();
		int i = 0;
		for (; i < args.length && "-url".equals(args[i]); i += 2) {
			urls.add(args[i + 1]);
		}
		String jobId = args[i];
		List<String> params = new ArrayList<String>();
		for (i++; i < args.length; i++) {
			params.add(args[i]);
		}

		ApplicationContainer container = ApplicationContainerLoader.createStandAloneApplicationContainer(
				OnDemandClient.class.getClassLoader().getResource("config/bxm-batch.xml"), null, null);
		int rc = 0;
		try {
			final DataSource dataSource = container.getDataSoruce();
			if (!urls.isEmpty()) {
				JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
				jdbcTemplate.update("DELETE FROM BXM_ONDEMAND_URL");
				for (int seq = 0; seq < urls.size(); seq++) {
					jdbcTemplate.update("INSERT INTO BXM_ONDEMAND_URL (URL_SEQ, SVC_URL) VALUES (?, ?)", seq + 1, urls.get(seq));
				}
			}
			// what an online service has while it runs: its application and its trace context with the request header
			ApplicationContextTrace.setCurrentApplication(new Application() {
				public String getApplicationName() {
					return "client";
				}

				public ApplicationLogLevel getLogLevel() {
					return null;
				}

				public LightweightApplicationContext getLightweightApplicationContext() {
					return null;
				}

				public DataSource getContainerDataSource() {
					return dataSource;
				}
			});
			ServiceTraceContextImpl context = new ServiceTraceContextImpl(SystemUtils.generateGUID(), "client", "OnDemandClient", "main", null,
					"online", "localhost", ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L, container.getNodeName(),
					container.getContainerName(), container.getContextName(), container.getSystemMode());
			context.setContextHeader((ContextHeader) Class.forName(container.getRequestHeaderClassName()).newInstance());
			ContextTrace.setLocalContext(context);

			BatchUtils.startBatch(jobId, params.toArray(new String[params.size()]), null);
			System.out.println("on-demand batch [" + jobId + "] is EXECUTING.");
		} catch (RuntimeException e) {
			System.out.println("on-demand batch [" + jobId + "] is not started: " + e.getMessage());
			rc = 1;
		} finally {
			new ApplicationContainerLoader().releaseApplicationContainer(container.getName());
		}
		System.exit(rc);
	}
}
