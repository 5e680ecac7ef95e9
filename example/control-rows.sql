-- Control rows of the example job sampleJob (application sample, domain DEFAULT) for batch-extend on
-- (example/config/bxm-batch-extend.xml). Re-running the script resets them.
-- BXM_JOB_INFO: in use (USE_YN), a general job (JOB_TYPE_CD G), of application sample, usable from JOB_USE_START_DT to
-- JOB_USE_END_DT (yyyyMMdd), DUP_EXEC_USE_YN Y: the same parameters may run again (a _dummy_ parameter makes a new instance).
-- COMMIT_CFG_LIST (step=n;step=n) sets the commit interval of the steps whose chunk names a CommitIntervalCompletionPolicy.
-- Group SAMPLE_GRP: at most 1 running job of the group in the whole system (SYS_MAX_...), no limit per node.
DELETE FROM BXM_JOB_INFO WHERE DOMAIN_ID = 'DEFAULT' AND JOB_ID = 'sampleJob';
DELETE FROM BXM_JOB_GRP_REL WHERE DOMAIN_ID = 'DEFAULT' AND JOB_GRP_ID = 'SAMPLE_GRP';
DELETE FROM BXM_JOB_GRP WHERE DOMAIN_ID = 'DEFAULT' AND JOB_GRP_ID = 'SAMPLE_GRP';
INSERT INTO BXM_JOB_INFO (DOMAIN_ID, JOB_ID, JOB_NM, JOB_TYPE_CD, BXM_APP_ID, USE_YN, LOG_LV_NM, COMMIT_CFG_LIST, DUP_EXEC_USE_YN,
	JOB_USE_START_DT, JOB_USE_END_DT)
VALUES ('DEFAULT', 'sampleJob', 'sample job', 'G', 'sample', 'Y', 'DEFAULT', NULL, 'Y', '20000101', '99991231');
INSERT INTO BXM_JOB_GRP (DOMAIN_ID, JOB_GRP_ID, JOB_GRP_NM, USE_YN, NODE_MAX_EXEC_VALID_YN, NODE_MAX_EXEC_CNT, SYS_MAX_EXEC_VALID_YN,
	SYS_MAX_EXEC_CNT)
VALUES ('DEFAULT', 'SAMPLE_GRP', 'sample group', 'Y', 'N', 0, 'Y', 1);
INSERT INTO BXM_JOB_GRP_REL (DOMAIN_ID, JOB_GRP_ID, JOB_ID) VALUES ('DEFAULT', 'SAMPLE_GRP', 'sampleJob');
