/*
 * Separates job launch properties whose keys are listed in the F_BATCH_JOB_PARAMS_EXCEPT table
 * from the rest, and saves the separated parameters per job instance in F_BATCH_JOB_PARAMS_EXT.
 * getExceptKyes asks the database which of the given keys are listed. loadJobParameters uses that
 * list to split the properties into two JobParameters. Both addJobParamsExt overloads read the
 * separated set from the current trace context's data container and rewrite the stored rows for
 * one job instance, one with raw JDBC and one through JdbcOperations.
 */
package bxm.batch.core.context.util;

import bxm.batch.core.launch.support.CommandLineJobRunner;
import bxm.common.ContextTrace;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;
import bxm.request.ContextHeader;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameter.ParameterType;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.converter.JobParametersConverter;
import org.springframework.jdbc.core.JdbcOperations;

/**
 * Query에서 조회된 예외 Key를 JobParameters에서 걸러 낸 후 별도 보관
 * 
 *
 */
public class JobParametersUtil {
    protected static final Logger logger = LoggerFactory.getLogger(CommandLineJobRunner.class);
    public static String USE_EXCEPT_KEY = "use.expect.key";
    public static String BIZ_EXCEPT_PARAMS = "BIZ_EXCEPT_PARAMS";
    private static String SELECT_JOB_EXCEPT_QUERY = "SELECT KEY_NAME FROM F_BATCH_JOB_PARAMS_EXCEPT WHERE KEY_NAME IN ( %s )";
    public static final String DELETE_PARAMS_EXT_SQL = "DELETE FROM F_BATCH_JOB_PARAMS_EXT WHERE JOB_INSTANCE_ID = ? ";
    public static final String INSERT_PARAMS_EXT_SQL = "INSERT INTO F_BATCH_JOB_PARAMS_EXT  ( JOB_INSTANCE_ID, TYPE_CD, KEY_NAME, STRING_VAL, DATE_VAL, LONG_VAL, DOUBLE_VAL )  VALUES ( ?, ?, ?, ?, ?, ?, ? ) ";

    /**
     * Returns the property keys found in the table, or null when the system property is not
     * "true", the properties are null or empty, or no key matches, so callers must treat null as
     * no exceptions. Every key must be a String or the cast below throws ClassCastException.
     */
    public static List<String> getExceptKyes(Properties paramProperties) {
        List<String> exceptKeys = null;

        boolean isExcpetKey = Boolean.parseBoolean(System.getProperty(USE_EXCEPT_KEY));
        if (isExcpetKey && paramProperties != null && !paramProperties.isEmpty()) {
            List<String> keys = new ArrayList<String>();
            StringBuilder sbParam = new StringBuilder();
            boolean isFirst = true;
            // Adds one placeholder per key so the IN list has as many markers as values bound
            // below; for three keys it becomes " ? , ? , ? ".
            for (Object key : paramProperties.keySet()) {
                keys.add((String) key);
                if (isFirst) {
                    sbParam.append(" ? ");
                    isFirst = false;
                } else {
                    sbParam.append(", ? ");
                }
            }

            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rset = null;
            try {
                conn = LApplicationContext.getContainerDataSource().getConnection();
                pstmt = conn.prepareStatement(String.format(SELECT_JOB_EXCEPT_QUERY, sbParam.toString()));
                int ix = 0;
                // Binds in the same keySet order used to build the placeholders; ix is
                // pre-incremented because JDBC parameter indexes start at 1.
                for (String key : keys) {
                    pstmt.setString(++ix, key);
                }
                rset = pstmt.executeQuery();
                while (rset.next()) {
                    // The list is created only on the first row, which is why null rather than an
                    // empty list comes back when nothing matches.
                    if (exceptKeys == null) {
                        exceptKeys = new ArrayList<String>();
                    }
                    exceptKeys.add(rset.getString(1));
                }
            } catch (Exception e) {
                // Any connection or SQL failure is logged and rethrown unchecked, with the
                // original exception as cause.
                logger.error(e.getMessage(), e);
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                // Each resource is closed in its own try and close errors are ignored, so one
                // failing close neither leaves the others open nor replaces the exception from the
                // try block.
                if (rset != null) {
                    try {
                        rset.close();
                    } catch (Exception e) {
                    }
                }
                if (pstmt != null) {
                    try {
                        pstmt.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return exceptKeys;
    }

    /**
     * 실제 실행파라미터와 예외 파라미터를 구분해서 List로 반환
     * 
     * @param paramProperties
     * @param exceptKeys
     * @param jobParametersConverter
     * @return
     */
    public static List<JobParameters> loadJobParameters(Properties paramProperties, List<String> exceptKeys,
            JobParametersConverter jobParametersConverter) {
        // The result always has two entries: index 0 holds the remaining parameters and index 1
        // the excepted ones, which is empty when exceptKeys is null or empty.
        List<JobParameters> jobParameters = new ArrayList<JobParameters>();
        Properties exceptProperties = new Properties();
        if (exceptKeys != null && !exceptKeys.isEmpty()) {
            for (String key : exceptKeys) {
                // Every except key must be present in paramProperties, because a missing key gives
                // a null value and Properties.setProperty rejects null with NullPointerException.
                String value = (String) paramProperties.get(key);
                exceptProperties.setProperty(key, value);

                // Removes the key from the caller's own Properties object, so after this call it
                // no longer holds the excepted keys.
                paramProperties.remove(key);
            }
        }
        JobParameters checkParameters = jobParametersConverter.getJobParameters(paramProperties);
        JobParameters exceptParameters = jobParametersConverter.getJobParameters(exceptProperties);

        jobParameters.add(checkParameters);
        jobParameters.add(exceptParameters);

        return jobParameters;
    }

    /**
     * 예외 파라미터를 별도 저장(F_BATCH_JOB_PARAMS_EXT)
     * 
     * @param jobInstanceId
     */
    public static void addJobParamsExt(long jobInstanceId) {
        // Runs only when the batch context is not in the container. The excepted parameters come
        // from the current trace context rather than an argument, and the method returns quietly
        // when none are stored.
        if (!LApplicationContext.isBatchContextInContainer()) {
            ServiceTraceContextImpl traceContext = (ServiceTraceContextImpl) ContextTrace.getCurrentContext();
            ContextHeader contextHeader = traceContext.getContextHeader();
            if (!contextHeader.getDataContainer().containsKey(BIZ_EXCEPT_PARAMS)) {
                return;
            }

            JobParameters exceptionParamsters = (JobParameters) contextHeader.getDataContainer().get(BIZ_EXCEPT_PARAMS);
            if (exceptionParamsters == null || exceptionParamsters.isEmpty()) {
                return;
            }

            Connection conn = null;
            PreparedStatement pstmt = null;
            try {
                conn = LApplicationContext.getContainerDataSource().getConnection();
                // Existing rows for the instance are deleted first, so repeated calls replace the
                // stored set instead of adding duplicates.
                pstmt = conn.prepareStatement(DELETE_PARAMS_EXT_SQL);
                pstmt.setLong(1, jobInstanceId);
                pstmt.execute();
                // The delete statement is closed before pstmt is reassigned, since the finally
                // block closes only the last statement held.
                try {
                    if (pstmt != null)
                        pstmt.close();
                } catch (Exception e) {
                }
                pstmt = conn.prepareStatement(INSERT_PARAMS_EXT_SQL);
                for (String key : exceptionParamsters.getParameters().keySet()) {
                    JobParameter jobParameter = exceptionParamsters.getParameters().get(key);
                    int ix = 0;
                    pstmt.setLong(++ix, jobInstanceId);
                    pstmt.setString(++ix, jobParameter.getType().name());
                    pstmt.setString(++ix, key);
                    ParameterType type = jobParameter.getType();
                    // Every row fills all four value columns, and only the one matching TYPE_CD
                    // holds the real value. For a LONG parameter of 5, STRING_VAL is "", DATE_VAL
                    // is Timestamp(0), LONG_VAL is 5 and DOUBLE_VAL is 0.
                    pstmt.setString(++ix, type == ParameterType.STRING ? (String) jobParameter.getValue() : "");
                    pstmt.setTimestamp(++ix, new Timestamp(type == ParameterType.DATE ? ((java.util.Date) jobParameter.getValue()).getTime() : 0));
                    pstmt.setLong(++ix, type == ParameterType.LONG ? (Long) jobParameter.getValue() : 0);
                    pstmt.setDouble(++ix, type == ParameterType.DOUBLE ? (Double) jobParameter.getValue() : 0);
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                } catch (Exception e1) {
                }
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Uses the same guard, delete-then-insert order and placeholder values as the JDBC overload,
     * but issues one update per key through JdbcOperations, so failures surface as whatever that
     * implementation throws rather than IllegalStateException.
     */
    public static void addJobParamsExt(Long id, JdbcOperations jdbcOperations) {
        if (!LApplicationContext.isBatchContextInContainer()) {
            ServiceTraceContextImpl traceContext = (ServiceTraceContextImpl) ContextTrace.getCurrentContext();
            ContextHeader contextHeader = traceContext.getContextHeader();
            if (!contextHeader.getDataContainer().containsKey(BIZ_EXCEPT_PARAMS)) {
                return;
            }

            JobParameters exceptionParamsters = (JobParameters) contextHeader.getDataContainer().get(BIZ_EXCEPT_PARAMS);
            if (exceptionParamsters == null || exceptionParamsters.isEmpty()) {
                return;
            }
            Object[] parameters = null;
            int[] types = null;

            parameters = new Object[] { id };
            types = new int[] { Types.NUMERIC };
            jdbcOperations.update(DELETE_PARAMS_EXT_SQL, parameters, types);

            for (String key : exceptionParamsters.getParameters().keySet()) {
                JobParameter jobParameter = exceptionParamsters.getParameters().get(key);
                ParameterType type = jobParameter.getType();
                // A non-DATE parameter stores java.sql.Date(0), bound as TIMESTAMP through
                // argTypes, which matches the epoch placeholder of the other overload.
                parameters = new Object[] { id, type.name(), key, type == ParameterType.STRING ? jobParameter.getValue() : "",
                        type == ParameterType.DATE ? jobParameter.getValue() : new Date(0), type == ParameterType.LONG ? jobParameter.getValue() : 0,
                        type == ParameterType.DOUBLE ? jobParameter.getValue() : 0 };
                int[] argTypes = { Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT,
                        Types.DOUBLE };
                jdbcOperations.update(INSERT_PARAMS_EXT_SQL, parameters, argTypes);
            }
        }
    }

}
