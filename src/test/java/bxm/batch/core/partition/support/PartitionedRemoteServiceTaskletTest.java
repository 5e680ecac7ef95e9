/*
 * Runs PartitionedRemoteServiceTasklet in a one-step job over an H2 repository. A distributed
 * service named distSvc has two endpoints, which are local RemoteServiceStub servers weighted 2
 * and 1. setUp writes the service and endpoint rows, and runJob reads six records in chunks of
 * four and hands them to a RemoteServiceChunkProcessor that looks the service up by name. The
 * tests then check which stub got which items. When an endpoint is down, its items are expected as
 * write skips and as rows in the recovery table that hold the marshalled record.
 */
package bxm.batch.core.partition.support;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.bind.annotation.XmlType;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.SimpleJob;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.item.SimpleChunkProvider;
import org.springframework.batch.core.step.tasklet.TaskletStep;
import org.springframework.batch.item.support.ListItemReader;
import org.springframework.batch.repeat.policy.SimpleCompletionPolicy;
import org.springframework.batch.repeat.support.RepeatTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.repository.support.JdbcDistributedRemoteServiceRepositorySupport;
import bxm.batch.core.repository.support.JobRepositoryFactory;
import bxm.batch.core.repository.support.RemoteServiceInfo;
import bxm.batch.core.step.item.RemoteServiceChunkProcessor;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.AbstractOmmObject;
import bxm.omm.root.IOmmObject;
import bxm.omm.root.OmmField;
import bxm.request.ExtendedBxmSystemHeader;
import bxm.stub.RemoteServiceStub;

public class PartitionedRemoteServiceTaskletTest {

	/**
	 * propOrder fixes id then name as the field order, and the OmmField lengths give the widths of
	 * those fields in the marshalled message.
	 */
	@XmlType(propOrder = { "id", "name" })
	public static class Rec extends AbstractOmmObject {
		@OmmField(length = 5)
		private Long id;
		@OmmField(length = 10)
		private String name;
	}

	private DataSource dataSource;
	private JdbcTemplate jdbc;
	private RemoteServiceStub serviceA;
	private RemoteServiceStub serviceB;

	@Before
	public void setUp() throws Exception {
		// DriverManagerDataSource opens a new connection on each call, and DB_CLOSE_DELAY=-1 keeps
		// the in-memory database alive between them. tearDown drops all objects, so the next
		// test's INIT script builds the tables again.
		dataSource = new DriverManagerDataSource("jdbc:h2:mem:remotesvc;MODE=Oracle;DB_CLOSE_DELAY=-1;"
				+ "INIT=RUNSCRIPT FROM 'classpath:schema/bxm-batch-h2.sql'", "sa", "");
		jdbc = new JdbcTemplate(dataSource);
		serviceA = new RemoteServiceStub(0, Rec.class);
		serviceB = new RemoteServiceStub(0, Rec.class);
		String domain = BatchApplicationContext.getDomainId();
		// The service name SvcRec and the operation save stored here are what the headers of the
		// sent items must carry.
		jdbc.update("INSERT INTO F_BATCH_DISTD_SERVICE VALUES (?, 'distSvc', 'app1', 'SvcRec', 'save')", domain);
		// The last column is the endpoint weight: 2 for A and 1 for B, so six items split 4 to A
		// and 2 to B.
		jdbc.update("INSERT INTO F_BATCH_DISTD_SERVICEINFO VALUES (?, 'distSvc', ?, NULL, NULL, 2)", domain, serviceA.getUrl());
		jdbc.update("INSERT INTO F_BATCH_DISTD_SERVICEINFO VALUES (?, 'distSvc', ?, NULL, NULL, 1)", domain, serviceB.getUrl());
	}

	@After
	public void tearDown() {
		serviceA.stop();
		serviceB.stop();
		jdbc.execute("DROP ALL OBJECTS");
	}

	@Test
	public void sendsItemsToServicesByRatio() throws Exception {
		StepExecution step = runJob();

		assertEquals(BatchStatus.COMPLETED, step.getStatus());
		assertEquals(6, step.getWriteCount());
		// ratio 2:1, in a cycle of three slots
		assertEquals(4, serviceA.getItems().size());
		assertEquals(2, serviceB.getItems().size());
		// Joining both stubs' ids and sorting them to 1 through 6 shows that each item went to
		// exactly one service.
		List<Long> all = ids(serviceA.getItems());
		all.addAll(ids(serviceB.getItems()));
		Collections.sort(all);
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), all);
		// Records are built with id i and name "name"+i, so the name must still match the id after
		// the round trip.
		IOmmObject item = serviceB.getItems().get(1);
		assertEquals("name" + item.get("id"), item.get("name"));
		ExtendedBxmSystemHeader header = serviceB.getHeaders().get(1);
		assertEquals("SvcRec", header.get("serviceName"));
		assertEquals("save", header.get("operationName"));
		assertEquals("remoteStep", header.get("stepName"));
		// Ids were assigned 1 to 6 in read order, so an inputSeq equal to the id ties the header
		// to its item's place in the input.
		assertEquals(item.get("id"), header.get("inputSeq"));
		assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM F_BATCH_DISTD_SERVICE_RECOVERY", Integer.class));
	}

	@Test
	public void itemsOfDownServiceAreStoredForRecovery() throws Exception {
		// B is stopped before the run, and its share of the items must not fail the step.
		serviceB.stop();
		StepExecution step = runJob();

		assertEquals(BatchStatus.COMPLETED, step.getStatus());
		assertEquals(4, step.getWriteCount());
		// B's two items count as write skips, so 4 written plus 2 skipped covers all 6 items read.
		assertEquals(2, step.getWriteSkipCount());
		List<Long> all = ids(serviceA.getItems());
		assertEquals(4, all.size());
		// Ordered by INPUT_SEQ, so the second row holds the larger of B's two sequence numbers.
		List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM F_BATCH_DISTD_SERVICE_RECOVERY ORDER BY INPUT_SEQ");
		assertEquals(2, rows.size());
		for (Map<String, Object> row : rows) {
			// Adding each recovery seq to A's ids must give 1 to 6, so the stored items are
			// exactly the ones A did not get.
			all.add(((Number) row.get("INPUT_SEQ")).longValue());
			assertEquals("remoteJob", row.get("JOB_NAME"));
			assertEquals(step.getId().longValue(), ((Number) row.get("STEP_EXECUTION_ID")).longValue());
			assertEquals("SvcRec", row.get("SERVICE_NAME"));
		}
		Collections.sort(all);
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), all);
		long seq = ((Number) rows.get(1).get("INPUT_SEQ")).longValue();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The stored MESSAGE must equal the OMM_FLD marshalling of the same record, rebuilt from
		// its seq. Both sides are turned into strings with the platform charset.
		BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD).marshal(rec(seq), expected);
		assertEquals(new String(expected.toByteArray()), new String(jdbc.queryForObject(
				"SELECT MESSAGE FROM F_BATCH_DISTD_SERVICE_RECOVERY WHERE INPUT_SEQ = ?", byte[].class, seq)));
	}

	@Test
	public void aCloneOfAServiceKeepsItsRoute() {
		// assertEquals compares with equals, so the clone must equal the original while its
		// HttpRoute is set.
		RemoteServiceInfo info = new RemoteServiceInfo(ExtendedBxmSystemHeader.class.getName(), "distSvc", "app1", "SvcRec", "save",
				serviceA.getUrl(), null, null, 2);
		info.setHttpRoute(new HttpRoute(new HttpHost("127.0.0.1", 8080)));
		assertEquals(info, info.clone());
	}

	/**
	 * Builds and runs the job on the test's data source; the factory needs afterPropertiesSet
	 * before getObject.
	 */
	private StepExecution runJob() throws Exception {
		JobRepositoryFactory factory = new JobRepositoryFactory();
		factory.setDataSource(dataSource);
		factory.afterPropertiesSet();
		JobRepository repository = factory.getObject();

		List<Rec> items = new ArrayList<Rec>();
		for (int i = 1; i <= 6; i++) {
			items.add(rec(i));
		}
		JdbcDistributedRemoteServiceRepositorySupport support = new JdbcDistributedRemoteServiceRepositorySupport();
		support.setDataSource(dataSource);
		RemoteServiceChunkProcessor<Rec, Object> processor = new RemoteServiceChunkProcessor<Rec, Object>();
		processor.setRepositorySupport(support);
		processor.setDistributedServiceName("distSvc");
		RepeatTemplate chunkTemplate = new RepeatTemplate();
		// Four items per chunk, so the six records form chunks of 4 and 2.
		chunkTemplate.setCompletionPolicy(new SimpleCompletionPolicy(4));

		TaskletStep step = new TaskletStep("remoteStep");
		step.setJobRepository(repository);
		step.setTransactionManager(new DataSourceTransactionManager(dataSource));
		step.setTasklet(new PartitionedRemoteServiceTasklet<Rec, Object>(
				new SimpleChunkProvider<Rec>(new ListItemReader<Rec>(items), chunkTemplate), processor));
		SimpleJob job = new SimpleJob("remoteJob");
		job.setJobRepository(repository);
		job.addStep(step);
		SimpleJobLauncher launcher = new SimpleJobLauncher();
		launcher.setJobRepository(repository);
		launcher.afterPropertiesSet();
		// Every test reuses empty parameters, which works because tearDown drops the database,
		// completed instance included.
		JobExecution execution = launcher.run(job, new JobParameters());
		assertEquals(BatchStatus.COMPLETED, execution.getStatus());
		// The job has a single step, so the first step execution is that step's execution.
		return execution.getStepExecutions().iterator().next();
	}

	private static Rec rec(long id) {
		Rec rec = new Rec();
		// The fields are private but are set directly, which the enclosing class may do for a
		// nested class.
		rec.id = id;
		rec.name = "name" + id;
		return rec;
	}

	private static List<Long> ids(List<IOmmObject> items) {
		List<Long> ids = new ArrayList<Long>();
		for (IOmmObject item : items) {
			ids.add((Long) item.get("id"));
		}
		return ids;
	}
}
