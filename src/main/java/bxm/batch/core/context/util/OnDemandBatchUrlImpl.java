/*
 * Reads the on-demand endpoint URLs from BXM_ONDEMAND_URL, either their count or the URL at a
 * 1-based position. Each call closes the connection it is given, so every call needs its own
 * connection.
 */
package bxm.batch.core.context.util;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * On-Demand 배치 endpoint URL 목록 (BXM_ONDEMAND_URL, URL_SEQ 순서). 받은 Connection 은 닫는다.
 */
public class OnDemandBatchUrlImpl {

	private static final String COUNT_URL_SQL = "SELECT COUNT(*) FROM BXM_ONDEMAND_URL";

	private static final String SELECT_URL_SQL = "SELECT SVC_URL FROM BXM_ONDEMAND_URL ORDER BY URL_SEQ";

	public static int getOnDemandBatchUrlCount(Connection conn) throws SQLException {
		try (Connection c = conn; PreparedStatement pstmt = c.prepareStatement(COUNT_URL_SQL); ResultSet rs = pstmt.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * @param curCnt 1 부터 시작하는 순번
	 */
	public static URL getOnDemandBatchUrl(Connection conn, int totCnt, int curCnt) throws Exception {
		try (Connection c = conn; PreparedStatement pstmt = c.prepareStatement(SELECT_URL_SQL); ResultSet rs = pstmt.executeQuery()) {
			// Moves the cursor curCnt rows, so curCnt=2 reads the second URL by URL_SEQ; a curCnt
			// past the last row throws, and totCnt is used only in that message.
			for (int i = 0; i < curCnt; i++) {
				if (!rs.next()) {
					throw new IllegalStateException("on-demand batch url [" + curCnt + "/" + totCnt + "] is not found.");
				}
			}
			return new URL(rs.getString(1));
		}
	}
}
