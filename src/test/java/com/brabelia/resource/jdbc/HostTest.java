/*
 * Exercises the resource adapter the way a host drives it: through Geronimo's pooling, XA-capable
 * connection manager, by calling managed connections directly, and by rebuilding the connection
 * factory from a JNDI Reference. Connections come from ManagedConnectionTest.factory, and each
 * test passes its own database name, since every test creates a table t and the named in-memory
 * databases outlive single connections.
 */
package com.brabelia.resource.jdbc;

import static com.brabelia.resource.jdbc.spi.ManagedConnectionTest.assertRefused;
import static com.brabelia.resource.jdbc.spi.ManagedConnectionTest.count;
import static com.brabelia.resource.jdbc.spi.ManagedConnectionTest.factory;
import static org.junit.Assert.*;

import com.brabelia.resource.jdbc.spi.JCAManagedConnection;
import com.brabelia.resource.jdbc.spi.JCAUtil;
import com.brabelia.resource.jdbc.spi.ManagedConnectionTest.Events;
import com.brabelia.resource.jdbc.spi.OracleManagedConnectionFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.naming.Reference;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.IllegalStateException;
import javax.sql.DataSource;

import org.apache.geronimo.connector.outbound.GenericConnectionManager;
import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;
import org.junit.Test;

public class HostTest {

	@Test
	public void pooledConnectionThroughHost() throws Exception {
		GeronimoTransactionManager tm = new GeronimoTransactionManager();
		// Start.host wraps the factory in a pool of at most five connections with XA transactions
		// under tm; the connection factory it returns serves as the application's DataSource.
		DataSource ds = (DataSource) Start.host(factory("host"), tm).createConnectionFactory();
		Connection c = ds.getConnection();
		// Applications get the adapter's handle type, not the driver's connection.
		assertTrue(c instanceof JCAConnection);
		c.createStatement().execute("create table t(id number, name varchar2(20))");
		c.close();
		tm.begin();
		c = ds.getConnection();
		c.createStatement().execute("insert into t values (1, 'one')");
		c.close();
		// The row with id 1 is discarded with this rollback.
		tm.rollback();
		tm.begin();
		c = ds.getConnection();
		c.createStatement().execute("insert into t values (2, 'two')");
		c.close();
		tm.commit();
		c = ds.getConnection();
		// Only row 2 survives: had the rollback not taken effect, the sum would be 1 + 2 = 3.
		assertEquals(2, count(c, "select sum(id) from t"));
		c.close();
	}

	@Test
	public void returnToPool() throws Exception {
		StringWriter trace = new StringWriter();
		OracleManagedConnectionFactory mcf = factory("pool");
		// The trace is checked below for the pool's match call.
		mcf.setLogWriter(new PrintWriter(trace));
		GenericConnectionManager host = Start.host(mcf, new GeronimoTransactionManager());
		DataSource ds = (DataSource) host.createConnectionFactory();
		Connection first = ds.getConnection();
		first.close();
		assertTrue(first.isClosed());
		// Closing the handle returns its managed connection to the pool as idle instead of
		// destroying it.
		assertEquals(1, host.getIdleConnectionCount());
		Connection second = ds.getConnection();
		assertEquals(1, count(second, "select 1 from dual"));
		// Still one connection in all, so the second request reused the idle one through
		// matchManagedConnections rather than opening another.
		assertEquals(1, host.getConnectionCount());
		assertTrue(trace.toString().contains("Exit: ManagedConnectionFactory.matchManagedConnections returns com.brabelia.resource.jdbc.spi.JCAManagedConnection@"));
		second.close();

		// What the host sees: the close event carries the closed handle, and cleanup invalidates
		// the handles still open.
		JCAManagedConnection mc = (JCAManagedConnection) mcf.createManagedConnection(null, null);
		Events events = new Events();
		mc.addConnectionEventListener(events);
		Connection closed = (Connection) mc.getConnection(null, null), open = (Connection) mc.getConnection(null, null);
		closed.close();
		// A second close of the same handle must not fire a second event.
		closed.close();
		assertEquals(Arrays.asList(ConnectionEvent.CONNECTION_CLOSED), events.ids());
		assertSame(closed, events.events.get(0).getConnectionHandle());
		// cleanup is expected to close the handle the application left open, so later use fails
		// with a closed-handle message.
		mc.cleanup();
		assertTrue(open.isClosed());
		try {
			open.createStatement();
			fail("a handle is usable after cleanup");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("connection handle is closed"));
		}
	}

	@Test
	public void handleReassociation() throws Exception {
		OracleManagedConnectionFactory mcf = factory("associate");
		JCAManagedConnection from = (JCAManagedConnection) mcf.createManagedConnection(null, null);
		JCAManagedConnection to = (JCAManagedConnection) mcf.createManagedConnection(null, null);
		Events fromEvents = new Events(), toEvents = new Events();
		from.addConnectionEventListener(fromEvents);
		to.addConnectionEventListener(toEvents);
		Connection handle = (Connection) from.getConnection(null, null), moved = (Connection) from.getConnection(null, null);
		// Both handles move to to, so from keeps none.
		to.associateConnection(handle);
		to.associateConnection(moved);
		// Cleaning up from must not touch handles that moved away, so handle still runs queries
		// afterwards.
		from.cleanup();
		assertEquals(1, count(handle, "select 1 from dual"));
		handle.close();
		// The close event goes only to the listeners of the managed connection the handle now
		// belongs to.
		assertEquals(0, fromEvents.events.size());
		assertSame(handle, toEvents.events.get(0).getConnectionHandle());
		to.cleanup();
		// moved was left open, so cleanup of its new owner closes it.
		assertTrue(moved.isClosed());
		// Anything that is not one of the adapter's handles is refused with key 4306.
		assertRefused(4306, IllegalStateException.class, () -> to.associateConnection("not a handle"));
	}

	@Test
	public void jndiReference() throws Exception {
		OracleManagedConnectionFactory mcf = factory("jndi");
		mcf.setCatalogOptions(2);
		// Extra properties are set so the round trip through the Reference covers more than the
		// credentials and SID.
		mcf.setEnableCancelTimeout(Boolean.TRUE);
		Reference ref = JCAUtil.createConnectionFactoryReference(mcf);
		// The object factory rebuilds the connection factory from the Reference alone; the rebuilt
		// one must hand out an equal Reference.
		JCAConnectionFactory cf = (JCAConnectionFactory) new JCAConnectionFactoryObjectFactory().getObjectInstance(ref, null, null, null);
		assertEquals(ref, cf.getReference());

		Connection c = cf.getConnection();
		c.createStatement().execute("create table t(id number)");
		c.close();
		// The default connection manager destroyed the managed connection: its session is gone.
		Connection check = cf.getConnection("sa", "pw");
		// Only this check's own session is open.
		assertEquals(1, count(check, "select count(*) from information_schema.sessions"));
		// The table made through the destroyed connection still exists, empty, because the named
		// database outlives its sessions.
		assertEquals(0, count(check, "select count(*) from t"));
	}
}
