/*
 * Monitors database connectivity by repeatedly running a trivial query and logging executions that
 * take too long. The constructor reads the driver, URL and credentials from a properties file
 * under the server root directory and decrypts the password. run then opens one JDBC connection
 * and probes it every three seconds with no end. A failed probe closes and reopens the connection
 * in place, so later probes use the replacement. main builds the checker and runs it on a new
 * thread.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckDBConnection implements Runnable {
	/**
	 * Latency in milliseconds at or above which a probe logs a warning: a probe taking 150 ms logs
	 * one, a probe taking 99 ms does not.
	 */
	static final int CONNECTION_THRESHOLD = 100;
	static final int CONNECTION_ATTEMPT_COUNT = 20;
	private Logger logger = Logger.getLogger("CheckDBConnection");
	private String username;
	private String password;
	private String driver;
	private String connectionURL;

	public CheckDBConnection() {
		Properties dbProps = new Properties();
		String rootDir = SDDataManager.getInstance().getRootDir();
		// The path resolves to conf/database_params.conf inside the root directory returned by
		// SDDataManager.
		String dbParamConfFilePath = rootDir + File.separator + "conf" + File.separator + "database_params.conf";
		FileInputStream fileIS = null;
		try
		{
			fileIS = new FileInputStream(new File(dbParamConfFilePath));
			dbProps.load(fileIS);
		}
		catch(Exception e)
		{
			// If the file is missing or unreadable, the error is only printed, dbProps stays empty
			// and all four fields below become null.
			e.printStackTrace();
		}
		finally
		{
			if(fileIS != null)
			{
				try
				{
					fileIS.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		this.username = dbProps.getProperty("username");
		this.password = dbProps.getProperty("password");
		try
		{
			// The AES-256 implementation must be registered before the decrypt call below; if
			// registering throws, only the stack trace is printed and decrypt still runs.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
		// The configured value is the encrypted form, so the field is overwritten with the
		// decrypted password used to log in.
		this.password = CryptoUtil.decrypt(this.password);
		this.driver = dbProps.getProperty("drivername");
		this.connectionURL = dbProps.getProperty("url");

	}

	@Override
	public void run() {
		long t1=0,t2=0;
		Connection conn=null;
		Statement stmt=null;
		ResultSet rs=null;
		try {
			// Loading the class by name makes the driver available to DriverManager; a wrong name
			// ends run in the ClassNotFoundException handler.
			Class.forName(this.driver);
			conn=DriverManager.getConnection(this.connectionURL,this.username,this.password);
			logger.log(Level.INFO, "Check DB Connection Starts. Latency Threshold configured: "+CONNECTION_THRESHOLD+" ms. (WARNING will be logged in case of latency.)");
			// This loop has no exit. A failed query is caught inside it and the connection is
			// reopened. Only a failure before this point leads to the close and the "Ends" log.
			while(true) {
				//Each round runs the test query CONNECTION_ATTEMPT_COUNT times, sleeping 3s after each execution
				int i=CONNECTION_ATTEMPT_COUNT;
				// i-- tests first and then decrements, so with i=20 the check passes and the first
				// query is "select 19", down to "select 0".
				while(i-- > 0) {
					// Timing starts before createStatement, so the measured span covers creating,
					// executing and closing the statement, plus any reconnect in the catch.
					t1 = System.currentTimeMillis();
					try {
						stmt=conn.createStatement();
						rs=stmt.executeQuery("select "+i);
				       }
					catch(Exception e) {
						e.printStackTrace();
						logger.log(Level.SEVERE,"Failure while executing test query in database. Exception thrown while creating and executing the statement.");
						try {
							conn.close();
							// If reopening throws, only the stack trace is printed, and the next
							// probe uses whatever conn still holds.
							conn=DriverManager.getConnection(this.connectionURL,this.username,this.password);
						}
						catch(Exception e3) {
							e3.printStackTrace();
						}
					}
					finally {
						if(rs != null)
						{
							try
							{
								rs.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						if(stmt != null)
						{
							try
							{
								stmt.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					t2= System.currentTimeMillis();
					// The 3 s sleep below falls outside t1–t2, so a probe taking 250 ms logs a
					// warning reporting 250.
					if((t2-t1) >= CONNECTION_THRESHOLD) {
						logger.log(Level.WARNING,"Execution duration indicates slow connection/latency. Took "+(t2-t1)+" milliseconds to recover. Kindly recheck your network connection with DB server.");
					}
					try
					{
						Thread.sleep(3000);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch(ClassNotFoundException e1) {
			e1.printStackTrace();
			logger.log(Level.SEVERE,"Either the Driver "+this.driver+" class is not found, or the URL is incorrect. Please check the driver name and URL in your DB param configuration file. "+e1.getMessage());
		}
		catch(SQLException e2) {
			e2.printStackTrace();
			logger.log(Level.SEVERE,"Data Access Exception foreseen. Could not get connection with DB. "+ e2.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(conn!=null)
			{
				try
				{
					conn.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		logger.log(Level.INFO, "Check DB Connection Ends");
	}

	public static void main(String[] args) {

		CheckDBConnection cdc=new CheckDBConnection();
		// The thread inherits non-daemon status from main, so the JVM keeps running while run
		// loops.
		Thread t1=new Thread(cdc);
		t1.start();
	}

}
