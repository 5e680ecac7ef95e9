-- Rows of the example daemon job sampleDaemonJob (example/apps/sample/sampleDaemonJob.xml) in domain DEFAULT, node 1:
-- run every 5 seconds, each run appending 3 lines to target/sample-daemon.out. Re-running the script resets them.
DELETE FROM BXM_JOB_DAEMON_INFO WHERE DOMAIN_ID = 'DEFAULT' AND JOB_ID = 'sampleDaemonJob';
DELETE FROM BXM_JOB_DAEMON_MON WHERE DOMAIN_ID = 'DEFAULT' AND JOB_ID = 'sampleDaemonJob';
INSERT INTO BXM_JOB_DAEMON_INFO (DOMAIN_ID, JOB_ID, JOB_NM, BXM_APP_ID, USE_YN, LOG_LV_NM, COMMIT_CFG_LIST, EXEC_ARGS,
	EXEC_INTERVAL_SEC, CRON_EXEC_CFG_VAL, PARLL_EXEC_YN, ERR_STOP_YN)
VALUES ('DEFAULT', 'sampleDaemonJob', 'sample daemon job', 'sample', 'Y', NULL, NULL, 'outFile=target/sample-daemon.out loops=3 sleepMs=200',
	5, NULL, 'N', 'N');
INSERT INTO BXM_JOB_DAEMON_MON (DOMAIN_ID, JOB_ID, EXEC_NODE_NO, PROC_EXEC_CNT) VALUES ('DEFAULT', 'sampleDaemonJob', '1', 0);
