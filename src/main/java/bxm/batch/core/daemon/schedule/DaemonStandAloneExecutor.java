/*
 * Starts one named daemon job in stand-alone mode and keeps the objects needed to query and stop
 * it. start builds a DaemonJobRunner bound to the container, registers it for management, creates
 * an ExecuteDaemonBatch for the job, then initializes, loads and runs the daemon batch entries
 * before scheduling a periodic monitoring task. The other methods delegate to the runner or to the
 * ExecuteDaemonBatch created in start, so they need start to have succeeded first.
 * destroyScheduledTask stops the job schedules before the monitoring scheduler.
 */
package bxm.batch.core.daemon.schedule;

import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.launch.daemon.DaemonBatchJobLauncher;
import bxm.batch.core.launch.daemon.DaemonJobRunner;
import bxm.common.event.scheduling.PeriodicTrigger;
import bxm.common.event.scheduling.ScheduledTaskRegistrar;
import bxm.common.util.concurrent.NamedExecutors;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.concurrent.TargetClosedException;
import bxm.container.ApplicationContainer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.beans.factory.InitializingBean;

public class DaemonStandAloneExecutor extends Thread implements InitializingBean{

    /** Logger */
    private Logger logger = LoggerFactory.getLogger(DaemonStandAloneExecutor.class);

    /**
     * Null until start runs; the getters that use it throw NullPointerException before that.
     */
    private DaemonJobRunner jobRunner = null;

    private ExecuteDaemonBatch excuteDaemonBatch;

    /** 개별 배치 수행용 Job Id */
    private String jobId;

    /**
     * Set only at the very end of a successful start.
     */
    private boolean isStart = false;

    /** 데몬배치 모니터링 스케줄러 */
    private ScheduledTaskRegistrar scheduledTaskRegistrar;

    public DaemonStandAloneExecutor() {
        super();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
    }

    /**
     * An overload taking a container and job name; it runs on the caller's thread and does not
     * start this object as a thread.
     */
    public void start(ApplicationContainer container, String jobName) throws IllegalArgumentException, TargetClosedException, InterruptedException, ResourceTimedOutException {
        jobRunner = new DaemonJobRunner();
        jobId = jobName;

        jobRunner.setApplicationContainer(container);

        try {
            // The runner is built with new, so its initialization hook is called by hand, after
            // the container has been set on it.
            jobRunner.afterPropertiesSet();

            Map<String, String> infos = new HashMap<String, String>();
            container.startManagement(infos, jobRunner);

            excuteDaemonBatch = new ExecuteDaemonBatch(container, jobRunner, jobName);

            // 개별배치 수행시에도 ApplicationContainer를 세팅
            BatchApplicationContainer.setApplicationContainer(container);

            // Order matters: the node's daemon status is reset, the entries are loaded with the
            // first-start flag, and only then are they scheduled under the stand-alone type, the
            // only type whose jobs actually execute.
            excuteDaemonBatch.initDaemonBatch(false);
            excuteDaemonBatch.loadDaemonBatch(BxmBatchConstants.L_DAEMON_BATCH_FLAG_FIRST_START);
            excuteDaemonBatch.runDaemonBatch(BxmBatchConstants.DAEMON_BATCH_TYPE_STANDALONE);

            // 데몬배치 모니터링을 주기적으로 수행
            scheduledTaskRegistrar = new ScheduledTaskRegistrar();
            // The monitor runs on its own scheduler, with its period taken from
            // PROP_MONITOR_SCHEDULE.
            scheduledTaskRegistrar.addTriggerTask(
                    new MonitoringDaemonBatch(excuteDaemonBatch, BxmBatchConstants.DAEMON_BATCH_TYPE_STANDALONE),
                    new PeriodicTrigger(BxmBatchConstants.PROP_MONITOR_SCHEDULE));
            scheduledTaskRegistrar.start(NamedExecutors.namedPrivilegedThreadFactory("MonitoringDaemonBatch"));

            isStart = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any exception from the try block reaches callers as IllegalStateException, and
            // isStart stays false.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public DaemonJobRunner getDaemonJobRunner() {
        return jobRunner;
    }

    public JobRepository getJobRepository() {
        return jobRunner.getJobRepository();
    }

    public DaemonBatchJobLauncher getDaemonBatchJobLauncher() {
        return jobRunner.getJobLauncher();
    }

    public int getScheduledTaskCount() {
        return excuteDaemonBatch.currentScheduledTaskCount();
    }

    /**
     * Job schedules are torn down first, which may wait up to ten seconds for a running monitor
     * pass, and the monitor scheduler is stopped afterwards.
     */
    public void destroyScheduledTask() {
        excuteDaemonBatch.destroyScheduledTask();
        scheduledTaskRegistrar.destroy();
    }

    public void destroyScheduledTaskByJobId() {
        // Cancels only the job named in start; the monitoring task keeps running.
        excuteDaemonBatch.destroyScheduledTask(jobId);
    }

    public boolean isStarted() {
        return isStart;
    }
    
    public boolean isStopFlag() {
        // Becomes true once checkDaemonBatch has decided that the daemon must stop.
        return excuteDaemonBatch.isStopFlag();
    }
}
