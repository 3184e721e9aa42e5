/*
 * Tests the managed connection layer without a host: they build managed connections from an
 * OracleManagedConnectionFactory and check configuration, factory equality, sign-on, local and XA
 * transactions, metadata, tracing, error relay, destroy and message text. The public static
 * helpers factory, Events, count and assertRefused are shared with HostTest. Each test gives
 * factory its own database name, so tables made in one test never show in another, while
 * connections within one test share data through that name.
 */
package com.brabelia.resource.jdbc.spi;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.IllegalStateException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.sql.PooledConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

public class ManagedConnectionTest {

	/** An Oracle factory on the stand-in database named sid, signed on as sa/pw. */
	public static OracleManagedConnectionFactory factory(String sid) {
		// A new instance on each call; sid names the in-memory database, so factories with the
		// same sid reach the same data and compare equal.
		OracleManagedConnectionFactory mcf = new OracleManagedConnectionFactory();
		mcf.setSID(sid);
		mcf.setUser("sa");
		mcf.setPassword("pw");
		return mcf;
	}

	/** Records the events a managed connection fires. */
	public static class Events implements ConnectionEventListener {
		/**
		 * Every callback appends to this one list, so the order across event types is kept, as
		 * localTransaction checks.
		 */
		public final List<ConnectionEvent> events = new ArrayList<>();
		public void connectionClosed(ConnectionEvent e) { events.add(e); }
		public void localTransactionStarted(ConnectionEvent e) { events.add(e); }
		public void localTransactionCommitted(ConnectionEvent e) { events.add(e); }
		public void localTransactionRolledback(ConnectionEvent e) { events.add(e); }
		public void connectionErrorOccurred(ConnectionEvent e) { events.add(e); }
		/**
		 * Maps the recorded events to their ConnectionEvent id constants, in arrival order.
		 */
		public List<Integer> ids() {
			List<Integer> ids = new ArrayList<>();
			for (ConnectionEvent e : events) ids.add(e.getId());
			return ids;
		}
	}

	/** The first column of the first row of a query. */
	public static int count(Connection c, String sql) throws SQLException {
		// Reads only the first column of the first row, so it also serves sums and literal
		// selects; on an empty result, getInt after a false next throws SQLException.
		ResultSet rs = c.createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	/**
	 * A call that may throw ResourceException, so a refused call can be written as a lambda.
	 */
	public interface ResourceCall { void run() throws ResourceException; }

	/** Asserts that the call throws the given ResourceException type with the key as error code. */
	public static void assertRefused(int key, Class<?> type, ResourceCall call) {
		try {
			// fail throws AssertionError, which the catch below does not take, so a call that
			// succeeds fails the test.
			call.run();
			fail("expected " + key);
		} catch (ResourceException e) {
			// Exact class match: a subclass of the expected type fails too.
			assertEquals(type, e.getClass());
			// The adapter's key travels as the error code string, so 4305 must come back as
			// "4305".
			assertEquals(String.valueOf(key), e.getErrorCode());
		}
	}

	/** A pooled connection without XA, which also serves as an event source. */
	static PooledConnection plainPooledConnection() {
		// Every call, hashCode and equals included, returns null, so only methods with void or
		// object results can be invoked on it without failing on unboxing; it implements
		// PooledConnection only, not XAConnection.
		return (PooledConnection) Proxy.newProxyInstance(PooledConnection.class.getClassLoader(),
				new Class[] { PooledConnection.class }, (proxy, method, args) -> null);
	}

	@Test
	public void configureOracleFactory() throws Exception {
		StringWriter trace = new StringWriter();
		OracleManagedConnectionFactory mcf = new OracleManagedConnectionFactory();
		mcf.setLogWriter(new PrintWriter(trace));
		// Fifteen setters are called, and each is expected to leave one Enter and one Exit trace
		// line.
		mcf.setSysLoginRole("sysdba");
		mcf.setSendFloatParametersAsString("true");
		mcf.setAuthenticationMethod("kerberos");
		mcf.setTNSNamesFile("tnsnames.ora");
		mcf.setSupportLinks("true");
		mcf.setServiceName("svc");
		mcf.setCodePageOverride("UTF8");
		mcf.setServerType("dedicated");
		mcf.setCatalogOptions(2);
		mcf.setWireProtocolMode(1);
		mcf.setTNSServerName("orcl");
		mcf.setSID("sid");
		mcf.setFetchTSWTZasTimestamp("true");
		mcf.setEnableCancelTimeout(Boolean.TRUE);
		mcf.setrefCursorSupport("false");
		assertEquals(Arrays.asList("sysdba", "true", "kerberos", "tnsnames.ora", "true", "svc", "UTF8", "dedicated", 2, 1, "orcl", "sid", "true", true, "false"),
				Arrays.asList(mcf.getSysLoginRole(), mcf.getSendFloatParametersAsString(), mcf.getAuthenticationMethod(), mcf.getTNSNamesFile(),
						mcf.getSupportLinks(), mcf.getServiceName(), mcf.getCodePageOverride(), mcf.getServerType(), mcf.getCatalogOptions(),
						mcf.getWireProtocolMode(), mcf.getTNSServerName(), mcf.getSID(), mcf.getFetchTSWTZasTimestamp(), mcf.getEnableCancelTimeout(),
						mcf.getrefCursorSupport()));
		// One reference address is expected per property set.
		assertEquals(15, mcf.getDataSourceReference().size());
		// Counts occurrences: splitting "a Enter: b Enter: c" gives three pieces, so two entries;
		// this holds while the trace does not end with the marker, since split drops trailing
		// empty strings.
		assertEquals(15, trace.toString().split("Enter: ").length - 1);
		assertEquals(15, trace.toString().split("Exit: ").length - 1);
		// The trace records each property as name = value.
		assertTrue(trace.toString().contains("catalogOptions = 2"));

		// Null leaves the earlier value in place and writes no new trace entry, so the count stays
		// at 15.
		mcf.setEnableCancelTimeout(null);
		assertEquals(Boolean.TRUE, mcf.getEnableCancelTimeout());
		assertEquals(15, trace.toString().split("Enter: ").length - 1);
	}

	@Test
	public void factoryIdentity() {
		OracleManagedConnectionFactory a = factory("identity"), b = factory("identity");
		a.setCatalogOptions(2);
		b.setCatalogOptions(2);
		a.setServiceName("svc");
		b.setServiceName("svc");
		// Equal settings give equal factories and equal hash codes.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// An int property counts for identity; the test also expects the hash to differ in these
		// cases, which equality alone would not require.
		b.setWireProtocolMode(1);
		assertNotEquals(a, b);
		assertNotEquals(a.hashCode(), b.hashCode());
		// Restored first, so only the service name differs below.
		b.setWireProtocolMode(a.getWireProtocolMode());
		b.setServiceName("other");
		assertNotEquals(a, b);
		assertNotEquals(a.hashCode(), b.hashCode());
		// The database name alone separates two factories.
		assertNotEquals(factory("identity"), factory("other"));
	}

	@Test
	public void signOn() throws Exception {
		OracleManagedConnectionFactory mcf = factory("signon");
		JCAManagedConnection fromFactory = (JCAManagedConnection) mcf.createManagedConnection(null, null);
		// With neither subject nor request info, the factory's own user signs on.
		assertEquals("sa", fromFactory.getUsername());
		((Connection) fromFactory.getConnection(null, null)).createStatement().execute("create user app password 'apw' admin");

		JCAConnectionRequestInfo app = new JCAConnectionRequestInfo("app", "apw");
		// Request info overrides the factory's credentials; the user app was created just above.
		JCAManagedConnection fromRequest = (JCAManagedConnection) mcf.createManagedConnection(null, app);
		assertEquals("app", fromRequest.getUsername());

		Subject subject = new Subject();
		PasswordCredential credential = new PasswordCredential("app", "apw".toCharArray());
		// A separate instance equal to mcf, so accepting the credential rests on factory equality
		// rather than identity.
		credential.setManagedConnectionFactory(factory("signon"));
		subject.getPrivateCredentials().add(credential);
		JCAManagedConnection fromSubject = (JCAManagedConnection) mcf.createManagedConnection(subject, null);
		assertEquals("apw", fromSubject.getPassword());
		// The subject's credential wins over the request info.
		assertNotNull(fromSubject.getConnection(subject, new JCAConnectionRequestInfo("sa", "pw")));

		// A connection signed on as sa refuses handles for other credentials with key 4305.
		assertRefused(4305, IllegalStateException.class, () -> fromFactory.getConnection(null, app));
		// Matching picks the connection whose user fits the request info.
		assertSame(fromRequest, mcf.matchManagedConnections(new HashSet<>(Arrays.asList(fromFactory, fromRequest)), null, app));
		// When no candidate fits, the result is null rather than an exception.
		assertNull(mcf.matchManagedConnections(new HashSet<>(Arrays.asList(fromFactory)), null, app));
		// A factory with another database name matches none of mcf's connections.
		assertNull(factory("other").matchManagedConnections(new HashSet<>(Arrays.asList(fromFactory)), null, null));
	}

	@Test
	public void localTransaction() throws Exception {
		JCAManagedConnection mc = (JCAManagedConnection) factory("local").createManagedConnection(null, null);
		Events events = new Events();
		mc.addConnectionEventListener(events);
		Connection handle = (Connection) mc.getConnection(null, null);
		handle.createStatement().execute("create table t(id number)");
		// Begin, rollback and commit below each fire one local transaction event, in that order.
		LocalTransaction tx = mc.getLocalTransaction();
		tx.begin();
		handle.createStatement().execute("insert into t values (1)");
		tx.rollback();
		assertEquals(0, count(handle, "select count(*) from t"));
		tx.begin();
		handle.createStatement().execute("insert into t values (2)");
		tx.commit();
		// Auto-commit is back on after the transaction ends.
		assertTrue(handle.getAutoCommit());
		// A separate managed connection on the same database name sees only the committed row.
		Connection other = (Connection) factory("local").createManagedConnection(null, null).getConnection(null, null);
		assertEquals(1, count(other, "select count(*) from t"));
		assertEquals(Arrays.asList(ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK,
				ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED), events.ids());
	}

	/**
	 * A minimal Xid: format 1, a one-byte global id and a fixed branch qualifier, so xid(1) and
	 * xid(2) differ only in the id byte; the cast keeps the low eight bits, so xid(257) would
	 * equal xid(1).
	 */
	static Xid xid(int id) {
		return new Xid() {
			public int getFormatId() { return 1; }
			public byte[] getGlobalTransactionId() { return new byte[] { (byte) id }; }
			public byte[] getBranchQualifier() { return new byte[] { 1 }; }
		};
	}

	@Test
	public void xaTransaction() throws Exception {
		OracleManagedConnectionFactory mcf = factory("xa");
		JCAManagedConnection mc = (JCAManagedConnection) mcf.createManagedConnection(null, null);
		Connection handle = (Connection) mc.getConnection(null, null);
		handle.createStatement().execute("create table t(id number)");
		// A second managed connection on the same database shows what becomes visible outside the
		// XA branch.
		Connection other = (Connection) mcf.createManagedConnection(null, null).getConnection(null, null);
		XAResource xa = mc.getXAResource();

		Xid commit = xid(1), rollback = xid(2);
		xa.start(commit, XAResource.TMNOFLAGS);
		handle.createStatement().execute("insert into t values (1)");
		xa.end(commit, XAResource.TMSUCCESS);
		// Two-phase: prepare must vote XA_OK before the commit with onePhase false.
		assertEquals(XAResource.XA_OK, xa.prepare(commit));
		xa.commit(commit, false);
		assertEquals(1, count(other, "select count(*) from t"));

		xa.start(rollback, XAResource.TMNOFLAGS);
		handle.createStatement().execute("insert into t values (2)");
		xa.end(rollback, XAResource.TMSUCCESS);
		// Rollback after end, without prepare, discards the second insert, so the count stays at
		// 1.
		xa.rollback(rollback);
		assertEquals(1, count(other, "select count(*) from t"));

		// Built directly on the proxy, which is not an XAConnection, so asking it for an
		// XAResource is refused with key 4312.
		JCAManagedConnection plain = new JCAManagedConnection(plainPooledConnection(), "sa", "pw", mcf, new JCALogger(null), new JCAExceptions("Oracle"));
		assertRefused(4312, NotSupportedException.class, () -> plain.getXAResource());
	}

	@Test
	public void metaData() throws Exception {
		JCAManagedConnection mc = (JCAManagedConnection) factory("meta").createManagedConnection(null, null);
		ManagedConnectionMetaData metaData = mc.getMetaData();
		DatabaseMetaData database = ((Connection) mc.getConnection(null, null)).getMetaData();
		assertEquals("H2", metaData.getEISProductName());
		// Version and connection limit must equal what the driver's own metadata reports.
		assertEquals(database.getDatabaseProductVersion(), metaData.getEISProductVersion());
		assertEquals(database.getMaxConnections(), metaData.getMaxConnections());
		// The database reports the user name in upper case, though sign-on used sa.
		assertEquals("SA", metaData.getUserName());
	}

	@Test
	public void tracing() throws Exception {
		StringWriter factoryTrace = new StringWriter(), connectionTrace = new StringWriter();
		OracleManagedConnectionFactory mcf = factory("trace");
		mcf.setLogWriter(new PrintWriter(factoryTrace));
		JCAManagedConnection mc = (JCAManagedConnection) mcf.createManagedConnection(null, null);
		// The managed connection was made while the factory had a writer, so its getConnection
		// trace lands in factoryTrace too.
		mc.getConnection(null, null);
		assertTrue(factoryTrace.toString().contains("Enter: ManagedConnectionFactory.createManagedConnection("));
		assertTrue(factoryTrace.toString().contains("Exit: ManagedConnection.getConnection returns "));

		// From here on the connection writes to its own writer, and none of its local transaction
		// trace reaches the factory's.
		mc.setLogWriter(new PrintWriter(connectionTrace));
		mc.getLocalTransaction().begin();
		assertTrue(connectionTrace.toString().contains("Exit: ManagedConnection.getLocalTransaction returns "));
		assertTrue(connectionTrace.toString().contains("Enter: LocalTransaction.begin()"));
		assertFalse(factoryTrace.toString().contains("LocalTransaction"));
	}

	@Test
	public void driverErrorRelay() throws Exception {
		JCAManagedConnection mc = (JCAManagedConnection) factory("error").createManagedConnection(null, null);
		Events first = new Events(), second = new Events();
		mc.addConnectionEventListener(first);
		mc.addConnectionEventListener(second);
		SQLException cause = new SQLException("network gone");
		// The driver's event is relayed as one error event to each registered listener.
		mc.connectionErrorOccurred(new javax.sql.ConnectionEvent(plainPooledConnection(), cause));
		for (Events events : Arrays.asList(first, second)) {
			assertEquals(Arrays.asList(ConnectionEvent.CONNECTION_ERROR_OCCURRED), events.ids());
			// The relayed exception wraps the driver's SQLException as its cause.
			assertSame(cause, events.events.get(0).getException().getCause());
		}
	}

	@Test
	public void destroy() throws Exception {
		JCAManagedConnection mc = (JCAManagedConnection) factory("destroy").createManagedConnection(null, null);
		Connection handle = (Connection) mc.getConnection(null, null);
		// The physical connection under the handle, to check that destroy closes it as well.
		Connection physical = mc.getPhysicalConnectionHandle();
		mc.destroy();
		assertTrue(physical.isClosed());
		assertTrue(handle.isClosed());
		// Once destroyed, both new handles and a local transaction are refused with key 4304.
		assertRefused(4304, IllegalStateException.class, () -> mc.getConnection(null, null));
		assertRefused(4304, IllegalStateException.class, () -> mc.getLocalTransaction());
	}

	@Test
	public void messages() {
		// The product name fills the adapter part of the prefix and the parameter is appended
		// after the message text.
		assertEquals("[Acme][Oracle Resource Adaptor]The database metadata could not be read: disk full",
				new JCAMessages("Oracle").getMessage(4308, new String[] { "disk full" }));
		// A null product name gives the common adapter prefix, and an unknown key gives the
		// internal error text with its parameters ignored.
		assertEquals("[Acme][Common JDBC Resource Adaptor](Internal Error) Message not found.",
				new JCAMessages(null).getMessage(9999, new String[] { "ignored" }));
		SQLException cause = new SQLException("disk full");
		// The result keeps the key as error code and the SQLException as cause, with the cause's
		// message in its text.
		ResourceException e = new JCAExceptions("Oracle").getException(cause, 4308, 1);
		assertEquals(ResourceException.class, e.getClass());
		assertEquals("4308", e.getErrorCode());
		assertSame(cause, e.getCause());
		assertTrue(e.getMessage().contains("could not be read: disk full"));
	}
}
