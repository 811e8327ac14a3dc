/*
 * Runs CheckDBConnection against in-memory H2 databases and checks what it logs. A handler on the
 * "CheckDBConnection" logger copies each record into a shared list. The server.home property
 * points the server root at a temporary folder, where settings() writes conf/database_params.conf.
 * One test starts main and polls the log with await while it slows, shuts down and recreates the
 * database. The other calls run directly through check() for setups that must stop it early.
 */
package com.calvodex.servicedesk.perf.task;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckDBConnectionTest {
	// "postgres" encrypted with the README's openssl line
	static final String PASSWORD = "Mck5v4GkGljSQTaWWInSlJ==";
	/**
	 * Records may arrive from the checker's threads while await iterates the list, so a
	 * copy-on-write list avoids ConcurrentModificationException.
	 */
	final List<LogRecord> records = new CopyOnWriteArrayList<>();
	final Logger logger = Logger.getLogger("CheckDBConnection");
	final Handler handler = new Handler() {
		public void publish(LogRecord r) { records.add(r); }
		public void flush() {}
		public void close() {}
	};
	@TempDir
	Path dir;

	@BeforeEach
	void capture() {
		logger.addHandler(handler);
		// SDDataManager.getRootDir reads server.home, so the settings file is looked up under this
		// test's temporary folder.
		System.setProperty("server.home", dir.toString());
	}

	@AfterEach
	void release() {
		// The named logger outlives the test, so a handler left attached would keep filling this
		// instance's list in later tests.
		logger.removeHandler(handler);
	}

	void settings(String driver, String url) throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		// The username checker matches the H2 user created by the test's own first connection.
		Files.write(dir.resolve("conf/database_params.conf"), ("drivername=" + driver + "\nurl=" + url + "\nusername=checker\npassword=" + PASSWORD).getBytes());
	}

	LogRecord await(Level level, String text) throws InterruptedException {
		// The sleep sits in the update clause, so records are checked at once, then up to 200
		// times at 50 ms intervals, about 10 seconds in all.
		for (int i = 0; i < 200; i++, Thread.sleep(50)) {
			for (LogRecord r : records) {
				if (r.getLevel() == level && r.getMessage().contains(text)) return r;
			}
		}
		// fail throws, so this return only satisfies the LogRecord result type.
		return fail("no " + level + " " + text);
	}

	String check() {
		records.clear();
		new CheckDBConnection().run();
		StringBuilder out = new StringBuilder();
		for (LogRecord r : records) out.append(r.getLevel()).append(' ').append(r.getMessage()).append('\n');
		return out.toString();
	}

	void slow(Statement own) throws Exception {
		records.clear();
		// In H2, exclusive mode blocks other sessions, so the checker's query waits about 3.3
		// seconds and should be reported as slow.
		own.execute("SET EXCLUSIVE 1");
		Thread.sleep(3300);
		own.execute("SET EXCLUSIVE 0");
		String warning = await(Level.WARNING, "slow connection/latency").getMessage();
		// The regex keeps only the digits after "Took": "Took 3250 milliseconds" gives 3250, which
		// must be at least 100.
		assertTrue(Integer.parseInt(warning.replaceAll(".*Took (\\d+) milliseconds.*", "$1")) >= 100, warning);
		assertTrue(records.stream().noneMatch(r -> r.getLevel() == Level.SEVERE));
	}

	@Test
	void mainChecksWarnsOnLatencyAndReconnectsAfterFailure() throws Exception {
		String url = "jdbc:h2:mem:main;DB_CLOSE_DELAY=-1";
		// The first connection creates the database with this user and password, and
		// DB_CLOSE_DELAY=-1 keeps it alive between connections.
		Statement own = DriverManager.getConnection(url, "checker", "postgres").createStatement();
		settings("org.h2.Driver", url);
		CheckDBConnection.main(new String[0]);
		await(Level.INFO, "Check DB Connection Starts");
		slow(own);
		// SHUTDOWN makes the checker's next query fail; the later getConnection recreates the
		// database, so a second slow warning proves the checker reconnected.
		own.execute("SHUTDOWN");
		await(Level.SEVERE, "Failure while executing test query in database");
		slow(DriverManager.getConnection(url, "checker", "postgres").createStatement());
	}

	@Test
	void runEndsOnMissingSettingsUnknownDriverOrWrongPassword() throws Exception {
		String out = check();
		assertTrue(out.contains("Check DB Connection Ends") && !out.contains("Starts"), out);
		String url = "jdbc:h2:mem:other;DB_CLOSE_DELAY=-1";
		settings("org.h2.NoDriver", url);
		assertTrue(check().matches("(?s).*SEVERE Either the Driver org.h2.NoDriver class .*INFO Check DB Connection Ends.*"));
		// The database is created with a password that differs from the one in the settings file,
		// so the checker's login must fail.
		DriverManager.getConnection(url, "checker", "other");
		settings("org.h2.Driver", url);
		assertTrue(check().contains("SEVERE Data Access Exception foreseen. Could not get connection with DB."));
	}
}
