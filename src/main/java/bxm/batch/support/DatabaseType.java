package bxm.batch.support;

import javax.sql.DataSource;

import org.springframework.jdbc.support.MetaDataAccessException;

/**
 * Database types, named as Spring Batch names them (the names go to its incrementer factory).
 */
public enum DatabaseType {

	DERBY, DB2, DB2ZOS, HSQL, SQLSERVER, MYSQL, ORACLE, POSTGRES, SYBASE, H2;

	/**
	 * The type of the database behind the given DataSource, read from its meta data.
	 */
	public static DatabaseType fromMetaData(DataSource dataSource) throws MetaDataAccessException {
		return valueOf(org.springframework.batch.support.DatabaseType.fromMetaData(dataSource).name());
	}
}
