package com.brabelia.resource.jdbc;

import com.brabelia.resource.jdbc.spi.OracleManagedConnectionFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.geronimo.connector.outbound.GenericConnectionManager;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.SinglePool;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.XATransactions;
import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;

/**
 * The start: deploys OracleManagedConnectionFactory in Geronimo's connection manager, as an
 * application server would, then acts as an application. Each line of standard input is one SQL
 * statement, run in a transaction of its own on a connection from the pool.
 * Arguments: SID, user, password.
 */
public class Start {

	/**
	 * Needs three arguments in the order SID, user, password; fewer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		OracleManagedConnectionFactory mcf = new OracleManagedConnectionFactory();
		mcf.setSID(args[0]);
		mcf.setUser(args[1]);
		mcf.setPassword(args[2]);
		GeronimoTransactionManager tm = new GeronimoTransactionManager();
		GenericConnectionManager host = host(mcf, tm);
		DataSource ds = (DataSource) host.createConnectionFactory();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String sql = in.readLine(); sql != null; sql = in.readLine()) {
			// Blank lines are skipped so they open no empty transaction.
			if (sql.trim().isEmpty()) continue;
			System.out.println("> " + sql);
			tm.begin();
			// Taken after begin, so the pool enlists the connection in this statement's
			// transaction.
			Connection c = ds.getConnection();
			boolean ok = false;
			try {
				run(c.createStatement(), sql);
				ok = true;
			} catch (SQLException e) {
				System.out.println("error: " + e.getMessage());
			} finally {
				// The handle is closed on every path before the transaction ends; commit or
				// rollback still applies to its work.
				c.close();
			}
			// Only a SQLException counts as failure and rolls back; any other exception leaves
			// main with the transaction open.
			if (ok) tm.commit(); else tm.rollback();
			System.out.println("pool: " + host.getConnectionCount() + " connection(s), " + host.getIdleConnectionCount() + " idle");
		}
	}

	/**
	 * Deploys mcf in Geronimo's connection manager: XA transactions under tm, and a small pool
	 * that matches one idle connection at a time.
	 */
	public static GenericConnectionManager host(OracleManagedConnectionFactory mcf, GeronimoTransactionManager tm) {
		return new GenericConnectionManager(new XATransactions(true, false), new SinglePool(5, 0, 5000, 1, true, false, false),
				null, null, tm, mcf, "start", Start.class.getClassLoader());
	}

	/** Runs one statement and prints the rows of a query, or the update count. */
	private static void run(Statement statement, String sql) throws SQLException {
		// execute returns true only when there is a result set; otherwise the update count is
		// printed.
		if (!statement.execute(sql)) {
			System.out.println(statement.getUpdateCount() + " row(s) updated");
			return;
		}
		ResultSet rs = statement.getResultSet();
		int columns = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			// JDBC columns start at 1; SQL NULL prints as "null", and the separator goes only
			// between columns.
			for (int i = 1; i <= columns; i++) row.append(i > 1 ? " | " : "").append(rs.getString(i));
			System.out.println(row);
		}
	}
}
