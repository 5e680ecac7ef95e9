/*
 * Drives the daemon entries of one named job on this node. runDaemonBatch reads schedule rows
 * through a StandAloneDaemonBatchJob and registers each used entry with a periodic or cron trigger
 * in its own DaemonBatchScheduledTaskRegistrar, while unregisterDaemonBatch cancels entries whose
 * rows ask for stop, restart or disuse. Each fire runs a DaemonJobExecutor that loads control
 * parameters, checks for a duplicate start, launches the job through the DaemonJobRunner, records
 * start and end in the database and then calls checkDaemonBatch. Volatile flags carry the stop and
 * monitoring state between scheduler threads and callers.
 */
package bxm.batch.core.daemon.schedule;

import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.constant.DaemonControl;
import bxm.batch.core.constant.DaemonStatus;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.control.DaemonControlParameters;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.batch.core.daemon.dao.DaemonBatchJob;
import bxm.batch.core.daemon.dao.ResultDaemonBatchJobRun;
import bxm.batch.core.daemon.dao.StandAloneDaemonBatchJob;
import bxm.batch.core.launch.daemon.DaemonJobRunner;
import bxm.common.event.scheduling.CronTrigger;
import bxm.common.event.scheduling.PeriodicTrigger;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;

/**
 * Daemon Batch를 수행하는 클래스
 * 
 */
public class ExecuteDaemonBatch {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(ExecuteDaemonBatch.class);

    /** Daemon Job을 실행하기 위한 DaemonJobRunner 객체 */
    private DaemonJobRunner jobRunner;

    /**
     * Obtained for the container's data source and this job name; every database read and status
     * update here goes through it.
     */
    private DaemonBatchJob daemonBatchJob;

    /** 멀티 쓰레드환경에서 사용하기 위한 ApplicationContainer 객체 */
    private ApplicationContainer container;

    /** 개별 배치 수행용 Job Id */
    private String jobName;

    /** 데몬배치 전체프로세스 중지 여부 */
    private volatile boolean isStopFlag = false;
    
    /** Daemon Batch 등록 반영 Flag (true : 반영, false : 미반영)*/
    private volatile boolean runMonitoring = false;
    
    /** 데몬배치 스케줄링 중지 여부 */
    private volatile boolean isMonitorStopFlag = false;

    /** DaemonBatchScheduledTaskRegistrar 객체 */
    private final DaemonBatchScheduledTaskRegistrar scheduledTaskRegistrar = new DaemonBatchScheduledTaskRegistrar();

    public ExecuteDaemonBatch(ApplicationContainer container, DaemonJobRunner jobRunner, String jobName) {
        this.container = container;
        this.jobRunner = jobRunner;
        this.jobName = jobName;

        daemonBatchJob = StandAloneDaemonBatchJob.getInstance(container.getDataSoruce(), jobName);
    }

    /**
     * Daemon Batch의 중지 여부를 확인하고 중지 대상이면 데몬 배치를 제거.
     * 
     * @param daemonType
     *            데몬배치 Type
     * @param forceStop
     *            강제 중지 여부
     */
    protected void checkDaemonBatch(int daemonType, boolean forceStop) {
        // Only the stand-alone type is checked; any other type returns without action.
        if (daemonType == BxmBatchConstants.DAEMON_BATCH_TYPE_STANDALONE) {
            boolean isStop = false;
            try {
                isStop = ResultDaemonBatchJobRun.isDaemonBatchStop(container.getDataSoruce(), jobName, BxmBatchConstants.PROP_EXEC_NODE_NO
                        , BatchCommonUtil.getPid(), forceStop);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // A failed stop query counts as a stop, so a database error ends the daemon
                // instead of leaving it scheduled.
                isStop = true;
            }

            // Order on stop: the node entry is marked not in use, the schedule is cancelled, and
            // only then is the stop flag raised for callers.
            if (isStop) {
                logger.info("Daemon Batch stop value : {}", isStop);
                // 중지
                daemonBatchJob.modifyNodeNotUseDaemonBatch(jobName);
                destroyScheduledTask(jobName);
                setStopFlag( true);
            }
        }
    }

    /**
     * 데몬배치 초기 상태 설정.
     * 
     * @param isStop
     *            Daemon Batch 중지 여부
     */
    protected void initDaemonBatch(boolean isStop) {
        daemonBatchJob.initNodeDaemonBatch(isStop);
    }
    
    protected void loadDaemonBatch(int flag) {
        // The flag is passed through unchanged; stand-alone start passes the first-start value.
        daemonBatchJob.loadNodeDaemonBatch(flag);
    }

    /**
     * 모든 데몬 배치 정보를 읽어와 데몬 배치를 실행.
     * 
     * @throws SQLException
     *             데이터베이스접속 중 예외사항
     */
    protected void runDaemonBatch(int loadingType) throws SQLException {
        String jobId = null;
        String execArgs = null;
        String cronTime = null;
        String intervalTime = null;
        String statusType = null;
        boolean useYn = false;

        ResultSet resultSet = null;

        try {
            // Connection failure throws before any query; the finally block still calls
            // disConnect, then with a null result set.
            if (!daemonBatchJob.connect()) {
                logger.error("database connection is failed!");
                throw new IllegalStateException("database connection is failed!");
            }
            
            // Daemon Batch 정보 가져오기
            resultSet = daemonBatchJob.getResultSetNodeDaemonBatch(BxmBatchConstants.S_DAEMON_BATCH_FLAG_RUN);
            
            // Daemon Batch 목록 확인
            if (resultSet != null) {
                while (resultSet.next()) {
                    boolean isIntervalTime = false;

                    // Columns 1, 2, 4, 5 and 6 are read; column 3 is not used here.
                    jobId = resultSet.getString(1);
                    execArgs = resultSet.getString(2);
                    cronTime = resultSet.getString(4);
                    intervalTime = resultSet.getString(5);
                    // A use code that BatchCommYN does not define makes valueOf throw
                    // IllegalArgumentException, which is not an SQLException and so leaves the
                    // method through the finally block.
                    useYn = BatchCommYN.valueOf(resultSet.getString(6)).getBoolean();

                    if (logger.isTraceEnabled()) {
                        logger.trace("job id : [{}] , argument : [{}], cron time : [{}], interval time : [{}]", jobId, execArgs, cronTime
                        		, intervalTime, statusType);
                    }

                    String[] parameters = null;
                    if (!StringUtils.isEmpty(execArgs)) {
                        // Arguments are split on single spaces, so "a=1 b=2" gives two parameters;
                        // an empty column leaves parameters null.
                        parameters = execArgs.split(" ");
                    }

                    // Rows with neither time are skipped; when both are set the interval wins over
                    // the cron expression.
                    if (StringUtils.isEmpty(intervalTime) && StringUtils.isEmpty(cronTime)) {
                        logger.error("interval time or crom time is empty. job id : [{}]", jobId);
                        continue;
                    } else if (StringUtils.hasText(intervalTime)) {
                        isIntervalTime = true;
                    }

                    // 데몬 배치 목록의 사용여부에 따라 등록처리
                    if (useYn) {
                        // 배치 Daemon 아이디 Thread 등록
                        try {
                            logger.debug("Job Id[{}] - Interval Time : [{}] / Cron Time : [{}]", jobId, intervalTime, cronTime);
                            // The row is set to RUN_WAIT before scheduling, so a failure below
                            // overwrites it with END_FAIL.
                            daemonBatchJob.modifyNodeDaemonBatch(jobId, DaemonStatus.RUN_WAIT.name());
                            
                            if (isIntervalTime) {
                                // A non-numeric interval makes parseLong throw
                                // NumberFormatException, handled like any other registration
                                // failure.
                                if (Long.parseLong(intervalTime) < 1) {
                                    logger.error("Interval Time is not invalid. Job Id : [{}], interval time : [{}]", jobId, intervalTime);
                                    throw new IllegalStateException("Interval Time is not invalid.");
                                }

                                // The interval column is multiplied by 1000 before reaching
                                // PeriodicTrigger, so 30 becomes 30000; an id already registered
                                // only logs a warning.
                                scheduledTaskRegistrar.registerDaemonBatch(jobId, 
                                        new DaemonJobExecutor(jobId, parameters, loadingType), 
                                        new PeriodicTrigger(Long.parseLong(intervalTime) * 1000));
                            } else {
                                scheduledTaskRegistrar.registerDaemonBatch(jobId, 
                                        new DaemonJobExecutor(jobId, parameters, loadingType), 
                                        new CronTrigger(cronTime));
                            }
                        } catch (Exception e) {
                            // One failed registration marks that row END_FAIL and aborts the whole
                            // loop; rows not yet read stay unprocessed, while entries already
                            // registered stay scheduled.
                            logger.error("Daemon Job Id register is failed! job id : [{}]", jobId);
                            logger.error(e.getMessage(), e);

                            daemonBatchJob.modifyNodeDaemonBatch(jobId, DaemonStatus.END_FAIL.name());

                            throw new IllegalStateException(e);
                        }
                    } else {
                        // Rows not in use are not scheduled; their status is updated with null.
                        daemonBatchJob.modifyNodeDaemonBatch(jobId, null);
                    }
                }
            } else {
                logger.warn("Resultset is null.");
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            daemonBatchJob.disConnect(resultSet);
        }
    }
    
    /**
     * Reads the rows selected by flag, cancels the schedule of each one, then updates its status
     * according to flag and control code. It returns true only when some RUN_STOP row carries a
     * STOP control code.
     */
    protected boolean unregisterDaemonBatch(int flag) throws SQLException {
        boolean isStopResult = false;
        String argCtnt = null;
        String cronTime = null;
        String intervalTime = null;
        
        ResultSet resultSet = null;
        try {
            if (!daemonBatchJob.connect()) {
                logger.error("database connection is failed!");
                throw new IllegalStateException("database connection is failed!");
            }
            
            // Daemon Batch 정보 가져오기
            resultSet = daemonBatchJob.getResultSetNodeDaemonBatch(flag);
            
            // Daemon Batch 목록 확인
            if (resultSet != null) {
                while (resultSet.next()) {
                    // resultSet query column index : 1
                    String jobId = resultSet.getString(1);
                    // resultSet query column index : 2
                    String statusCd = resultSet.getString(2);
                    // resultSet query column index : 3
                    String controlCd = resultSet.getString(3);
                    // For USE_STOP rows only the first three columns are read; the other flags
                    // also read arguments and times, which are used only for logging.
                    if(flag != BxmBatchConstants.S_DAEMON_BATCH_FLAG_USE_STOP) {
                        // resultSet query column index : 4
                        argCtnt = resultSet.getString(4);
                        // resultSet query column index : 5
                        cronTime = resultSet.getString(5);
                        // resultSet query column index : 6
                        intervalTime = resultSet.getString(6);
                        logger.debug("Job Id : [{}] , Status Cd : [{}], Control Cd : [{}], Argument : [{}], Cron Time : [{}], Interval Time : [{}]", jobId, statusCd, controlCd, argCtnt, cronTime, intervalTime);
                    } else {
                        logger.debug("Daemon Job Id : [{}] , Operation Type : [{}]", jobId, statusCd);
                    }
                    // Every returned row has its schedule cancelled, whatever the flag or control
                    // code.
                    destroyScheduledTask(jobId);
                    if(flag == BxmBatchConstants.S_DAEMON_BATCH_FLAG_RUN_STOP) {
                        // hasText guards valueOf against an empty code; an unknown non-empty code
                        // still makes valueOf throw IllegalArgumentException.
                        if(StringUtils.hasText(controlCd) && (DaemonControl.STOP == DaemonControl.valueOf(controlCd) 
                                || DaemonControl.RESTART == DaemonControl.valueOf(controlCd))) {
                            if(DaemonControl.STOP == DaemonControl.valueOf(controlCd)) {
                                // RESTART rows also end as END_DONE, but only STOP sets the
                                // returned result.
                                isStopResult = true;
                            }
                            // 정상처리
                            daemonBatchJob.modifyNodeDaemonBatch(jobId, DaemonStatus.END_DONE.name());
                        }
                    } else if(flag == BxmBatchConstants.S_DAEMON_BATCH_FLAG_USE_STOP) {
                        daemonBatchJob.modifyNodeNotUseDaemonBatch(jobId);
                    }
                }
            } else {
                logger.warn("resultset is null");
            }
        } catch (SQLException e) {
            logger.error("flag [{}], {} ", flag, e.getMessage(), e);
            throw e;
        } finally {
            daemonBatchJob.disConnect(resultSet);
        }
        
        return isStopResult;
    }

    /**
     * 현재 실행중인 데몬 배치 갯수 반환.
     * 
     * @return 현재 실행중인 데몬 배치 갯수
     */
    protected int currentScheduledTaskCount() {
        return scheduledTaskRegistrar.currentScheculedTaskCount();
    }

    /**
     * 개별 수행용
     */
    protected void destroyCurrentScheduledTask() {
        // Uses the job name given to the constructor.
        destroyScheduledTask(this.jobName);
    }

    /**
     * 해당 데몬 배치 메서드를 제거.
     * 
     * @param jobId
     *            Job Id
     */
    protected void destroyScheduledTask(String jobId) {
        // Only when parameters were stored for this id is the last running execution looked up and
        // marked STOPPING; unlike the registrar's destroy, the stored entry is left in place.
        JobParameters jobParameters = DaemonBatchJobParametersMng.getCurrentJobParameters(jobId);

        if (jobParameters != null) {
            JobExecution currentJobExecution = jobRunner.getJobLauncher().getLastRunningJobExecution(jobId, jobParameters);

            if (currentJobExecution != null) {
                currentJobExecution.setStatus(BatchStatus.STOPPING);

                jobRunner.getJobRepository().update(currentJobExecution);
            }
        }

        // Blocks until the cancelled future reports done.
        scheduledTaskRegistrar.unregisterDaemonBatch(jobId);
    }

    /**
     * 종료
     */
    protected void destroyScheduledTask() {
        // Polls every 200 ms while a monitoring pass runs and gives up after ten seconds; if the
        // pass ends after 600 ms, about three sleeps happen. An interrupt restores the thread's
        // flag and stops the wait early.
        long chekTime = System.currentTimeMillis();
        // 모니터링 수행 중이면 최대 10초간 대기
        while(isRunMonitoring()) {
            if ((System.currentTimeMillis() - chekTime) > (1000*10) ) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The monitor stop flag is raised only after the wait, then the node status is reset and
        // the registrar stops every job and its executor.
        setMonitorStopFlag(true);
        daemonBatchJob.initNodeDaemonBatch(false);
        
        scheduledTaskRegistrar.destroy(jobRunner);
    }

    protected void daemonBatchJobCheck() {
    }

    /**
     * DaemonJob 실행을 위한 쓰레드 클래스
     * 
     * 
     */
    private class DaemonJobExecutor implements Runnable {

        private final Logger logger = LoggerFactory.getLogger(DaemonJobExecutor.class);

        private int loadingType;
        
        /** 수행할 데몬 배치 Job Id */
        private String jobId;

        /** 수행할 데몬 배치 Argument */
        private String[] parameters;

        /**
         * DaemonJobExecutor 객체를 생성.
         * 
         * @param jobId 수행할 데몬 배치 Job Id
         * @param parameters 수행할 데몬 배치 Argument
         * @param loadingType 배치 load 형태
         */
        public DaemonJobExecutor(String jobId, String[] parameters, int loadingType) {
            this.loadingType = loadingType;
            this.jobId = jobId;
            this.parameters = parameters;
        }

        /**
         * Runs once per trigger fire on the registrar's scheduler thread; control parameters come
         * from BatchApplicationContainer, and any failure to load them is rethrown as
         * RuntimeException so the job does not start.
         */
        @Override
        public void run() {

            /** Parallel 여부 */
            Boolean isParallel;
            boolean isStartCountYn = false;
            /**
             * Batch Control 정보를 조회
             */
            DaemonControlParameters daemonControlParameters = null;
            try {
                daemonControlParameters = (DaemonControlParameters) BatchApplicationContainer.getDaemonControlParameters();
                if (daemonControlParameters == null) {
                    throw new IllegalStateException("Daemon Control Parameter is null.");
                }
                daemonControlParameters.loadBatchControlParameters(jobId, container.getDataSoruce());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // The parallel flag is a Boolean: null means the job cannot start, false requires the
            // duplicate-start check, and true skips that check.
            isParallel = daemonControlParameters.isParllExecYn();

            // 배치 중복수행 체크
            if (isParallel != null) {
                if (isParallel == false) {
                    isStartCountYn = ResultDaemonBatchJobRun.selectStartCountYnDaemonBatchJob(container.getDataSoruce(), jobId);
                }
            } else {
                logger.error("Parallel execution Y/N flag is null or empty. Daemon Batch cat not start.");
            }

            // The job starts for true, or for false with no counted start; null, or false with a
            // counted start, leaves this fire without a run.
            if ((isParallel != null) && isStartCountYn == false) {
                if(loadingType == BxmBatchConstants.DAEMON_BATCH_TYPE_STANDALONE) {
                    executeBatch(daemonControlParameters);
                } else {
                    logger.error("Invalid daemon batch flag : [{}]", loadingType);
                }
            }
        }

        /**
         * DaemonJob을 실행.
         */
        private void executeBatch(DaemonControlParameters daemonControlParameters) {

            // Stays null until the runner returns, which the catch block relies on.
            ExitStatus exitStatus = null;

            try {
                logger.info("================================================================================");
                logger.info("= [{}] Job Start. Start Date : [{}]", jobId, new Date());
                logger.info("================================================================================");

                // 배치 실행 설정
                ResultDaemonBatchJobRun.modifyStartDaemonBatchJob(container.getDataSoruce(), jobId, 
                        BxmBatchConstants.PROP_EXEC_NODE_NO);

                /**
                 * DB에 등록된 데몬배치 Args 사용
                 *
                 */
                if(loadingType == BxmBatchConstants.DAEMON_BATCH_TYPE_STANDALONE) {
                    // Starts the job with the arguments read from the database row and the control
                    // parameters loaded in run.
                    exitStatus = jobRunner.start(jobId, this.parameters, daemonControlParameters);
                } else {
                    logger.error("Daemon batch loading flag is invalid.");
                    exitStatus = ExitStatus.FAILED;
                }

                logger.info("Daemon Job Id [{}] Exit Result : {}", jobId, exitStatus);

                // 배치 실행 결과 설정
                ResultDaemonBatchJobRun.modifyEndDaemonBatchJob(container.getDataSoruce(), jobId, 
                        BxmBatchConstants.PROP_EXEC_NODE_NO, exitStatus, daemonControlParameters.isErrStopYn());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // FAILED is written to the database even when the runner had already returned, for
                // example COMPLETED before the end update threw; exitStatus, used only in the log,
                // changes only if it was still null.
                if (exitStatus == null) {
                    exitStatus = ExitStatus.FAILED;
                }
                // 실패로 처리
                ResultDaemonBatchJobRun.modifyEndDaemonBatchJob(container.getDataSoruce(), jobId, 
                        BxmBatchConstants.PROP_EXEC_NODE_NO, ExitStatus.FAILED, daemonControlParameters.isErrStopYn());
            } finally {
                logger.info("================================================================================");
                logger.info("= [{}] Job End. End Date : [{}]. Result : [{}]", jobId, new Date(), exitStatus);

                logger.info("================================================================================");

                // Runs after every execution, successful or not, so a stop request recorded
                // meanwhile takes effect right after the current run.
                checkDaemonBatch(loadingType, true);
            }
        }
    }
    
    public boolean isRunMonitoring() {
        return runMonitoring;
    }

    /**
     * Read by the wait loop in destroyScheduledTask.
     */
    public void setRunMonitoring(boolean runMonitoring) {
        this.runMonitoring = runMonitoring;
    }
    
    protected void setStopFlag(boolean stopFlag) {
        this.isStopFlag = stopFlag;
    }

    protected boolean isStopFlag() {
        return isStopFlag;
    }

    public boolean isMonitorStopFlag() {
        return isMonitorStopFlag;
    }

    /**
     * Raised by destroyScheduledTask before the node status is reset.
     */
    public void setMonitorStopFlag(boolean isMonitorStopFlag) {
        this.isMonitorStopFlag = isMonitorStopFlag;
    }

    /**
     * The id must be registered, or the registrar's lookup throws NullPointerException.
     */
    protected boolean isDone(String daemonJobId){
        return scheduledTaskRegistrar.isDone(daemonJobId);
    }
}
