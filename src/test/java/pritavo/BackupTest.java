package pritavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pritavo.conf.Configuration;
import pritavo.http.SMFConnection;

/**
 * Runs the program through Main against the forum stand-in (stubs/SmfForum.java), with the real
 * window (under Xvfb).
 */
public class BackupTest
{

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> statuses = new ArrayList<String>();
	private int seen;
	private Process forum;
	private int port;
	private Properties settings = new Properties();
	private File backups;
	/** A status at which the test stops the running backup, as the Stop button does. */
	private String stopAt;

	private AppenderSkeleton statusLog = new AppenderSkeleton()
	{
		protected void append( LoggingEvent event )
		{
			synchronized( statuses )
			{
				statuses.add( event.getRenderedMessage() );
			}
			if( stopAt != null && event.getRenderedMessage().contains( stopAt ) )
				Main.connections.get( 0 ).signal( 3 );
		}

		public void close()
		{
		}

		public boolean requiresLayout()
		{
			return false;
		}
	};

	@Before
	public void setUp()
	{
		Logger.getLogger( "pritavo.conf.Forum" ).addAppender( statusLog );
	}

	@After
	public void tearDown() throws Exception
	{
		stop();
		Logger.getLogger( "pritavo.conf.Forum" ).removeAppender( statusLog );
	}

	/** Starts the stand-in forum and points the settings at it. */
	private void startForum( int version, String... delay ) throws Exception
	{
		try( ServerSocket socket = new ServerSocket( 0 ) )
		{
			port = socket.getLocalPort();
		}
		List<String> command = new ArrayList<String>( Arrays.asList( System.getProperty( "java.home" ) + "/bin/java", "stubs/SmfForum.java",
			"" + port, "" + version, "admin", "secret" ) );
		command.addAll( Arrays.asList( delay ) );
		forum = new ProcessBuilder( command ).inheritIO().start();
		for( int i = 0; ; i++ )
		{
			try( Socket socket = new Socket( "localhost", port ) )
			{
				break;
			}
			catch( Exception e )
			{
				if( i == 300 )
					throw e;
				Thread.sleep( 100 );
			}
		}
		backups = new File( tmp.getRoot(), "backups" + port );
		settings.setProperty( "backup.dir", backups.getPath() );
		settings.setProperty( "forums", "test" );
		set( "url", "http://localhost:" + port + "/index.php" );
		set( "username", "admin" );
		set( "pass", "secret" );
		set( "version", "" + version );
		set( "doBackupWhenForumStarts", "true" );
		set( "startAt", "00:17" );
		set( "repeatEvery", "5" );
	}

	private void set( String key, String value )
	{
		settings.setProperty( "forum.test." + key, value );
	}

	private String writeSettings() throws Exception
	{
		File file = new File( tmp.getRoot(), "settings.properties" );
		try( FileOutputStream out = new FileOutputStream( file ) )
		{
			settings.store( out, null );
		}
		return file.getPath();
	}

	private void startProgram() throws Exception
	{
		Main.main( new String[] { writeSettings() } );
	}

	/** Waits for a status holding text, after the one awaited before. */
	private void await( String text ) throws Exception
	{
		for( int i = 0; i < 300; i++ )
		{
			synchronized( statuses )
			{
				while( seen < statuses.size() )
					if( statuses.get( seen++ ).contains( text ) )
						return;
			}
			Thread.sleep( 100 );
		}
		fail( "No status \"" + text + "\" in " + statuses );
	}

	private String backup() throws Exception
	{
		File[] files = backups.listFiles();
		assertEquals( 1, files.length );
		String name = files[0].getName();
		assertTrue( name, name.matches( "test_\\d\\d\\w{3}\\d\\d_\\d{6}\\.sql(\\.gz)?" ) );
		try( InputStream in = name.endsWith( ".gz" ) ? new GZIPInputStream( new FileInputStream( files[0] ) ) : new FileInputStream( files[0] ) )
		{
			String dump = new String( in.readAllBytes(), "UTF-8" );
			assertTrue( dump, dump.contains( "INSERT INTO smf_members VALUES (1, 'admin');\n" ) );
			return name;
		}
	}

	private void click( String label ) throws Exception
	{
		EventQueue.invokeAndWait( () ->
		{
			components( Main.getMainWindow(), JTable.class ).get( 0 ).setRowSelectionInterval( 0, 0 );
			for( AbstractButton button : components( Main.getMainWindow(), AbstractButton.class ) )
				if( button.getText().equals( label ) )
					button.doClick();
		} );
	}

	private static <T> List<T> components( Container container, Class<T> type )
	{
		List<T> found = new ArrayList<T>();
		for( Component c : container.getComponents() )
		{
			if( type.isInstance( c ) )
				found.add( type.cast( c ) );
			if( c instanceof Container )
				found.addAll( components( ( Container )c, type ) );
		}
		return found;
	}

	private void stop() throws Exception
	{
		forum.destroy();
		EventQueue.invokeAndWait( () -> Main.getMainWindow().dispatchEvent( new WindowEvent( Main.getMainWindow(), WindowEvent.WINDOW_CLOSING ) ) );
		for( SMFConnection connection : Main.connections )
			connection.join( 10000 );
	}

	@Test
	public void backsUpThroughEachVersionsPath() throws Exception
	{
		for( int version = 1; version <= 4; version++ )
		{
			startForum( version );
			startProgram();
			await( "Download complete" );
			assertTrue( backup().endsWith( ".sql" ) );
			stop();
		}
	}

	@Test
	public void compressedBackupIsGzipped() throws Exception
	{
		startForum( 1 );
		set( "doCompression", "true" );
		startProgram();
		await( "Download complete" );
		assertTrue( backup().endsWith( ".sql.gz" ) );
	}

	@Test
	public void failedLoginOrWrongVersionIsReportedAndTheConnectionWaits() throws Exception
	{
		startForum( 2 );
		set( "pass", "wrong" );
		startProgram();
		await( "Login failed" );
		await( "Next run at" );
		stop();

		startForum( 3 );
		set( "version", "2" );
		startProgram();
		await( "Access denied" );
		await( "Next run at" );
		assertEquals( 0, backups.listFiles().length );
	}

	@Test
	public void backupNowRunsABackupWhileWaiting() throws Exception
	{
		startForum( 4 );
		set( "doBackupWhenForumStarts", "false" );
		startProgram();
		await( "Next run at" );
		click( "Backup now" );
		await( "Download complete" );
		backup();
	}

	@Test
	public void stopEndsTheBackupAndTheConnectionWaits() throws Exception
	{
		startForum( 2, "3000" );
		startProgram();
		await( "Downloading" );
		click( "Stop" );
		await( "Aborted the download." );
		await( "Next run at" );
		stop();

		// stopped between two requests: when the proxy is set, before the first one
		startForum( 2 );
		settings.setProperty( "proxy.enabled", "true" );
		settings.setProperty( "proxy.host", "localhost" );
		settings.setProperty( "proxy.port", "" + port );
		stopAt = "HTTP proxy enabled";
		startProgram();
		await( "Aborted the download." );
		await( "Next run at" );
		assertFalse( statuses.toString().contains( "Download complete" ) );
		assertEquals( 0, backups.listFiles().length );
	}

	@Test
	public void reloadSettingsUsesTheNewValuesForTheNextBackup() throws Exception
	{
		startForum( 2, "1000" );
		set( "pass", "wrong" );
		startProgram();
		await( "Login failed" );
		await( "Next run at" );
		set( "pass", "secret" );
		writeSettings();
		click( "Reload settings" );
		await( "Configuration reloaded" );
		click( "Backup now" );
		await( "Downloading" );

		// reloaded during a download: that one ends, and no other starts before the next run
		set( "pass", "wrong" );
		writeSettings();
		click( "Reload settings" );
		await( "Configuration reloaded" );
		await( "Next run at" );
		Thread.sleep( 1000 );
		synchronized( statuses )
		{
			assertFalse( statuses.subList( seen, statuses.size() ).toString().contains( "Starting backup" ) );
		}
		click( "Backup now" );
		await( "Login failed" );
	}

	@Test
	public void closingTheWindowEndsTheConnections() throws Exception
	{
		startForum( 2 );
		startProgram();
		await( "Next run at" );
		List<SMFConnection> connections = Main.connections;
		stop();
		assertFalse( Main.getMainWindow().isDisplayable() );
		for( SMFConnection connection : connections )
			assertFalse( connection.isAlive() );
	}

	@Test
	public void forumWithBackupsDisabledSaysSoInTheWindowAndDoesNotBackUp() throws Exception
	{
		startForum( 2 );
		set( "disableBackups", "true" );
		startProgram();
		await( "Automatic backups disabled" );
		JTable table = components( Main.getMainWindow(), JTable.class ).get( 0 );
		List<Object> shown = new ArrayList<Object>();
		EventQueue.invokeAndWait( () ->
		{
			shown.add( table.getValueAt( 0, 1 ) );
			table.getModel().addTableModelListener( e -> shown.add( table.getValueAt( 0, 1 ) ) );
		} );
		Configuration.getForums().get( 0 ).updateStatus( "Checked" );
		EventQueue.invokeAndWait( () -> {} );
		assertEquals( Arrays.asList( "Automatic backups disabled for this forum. Sleeping...", "Checked" ), shown );
		assertEquals( 0, backups.listFiles().length );
	}

	@Test
	public void nextRunIsTheFirstRepeatOfStartAtStillAhead() throws Exception
	{
		startForum( 2 );
		set( "doBackupWhenForumStarts", "false" );
		GregorianCalendar next = new GregorianCalendar();
		next.set( Calendar.HOUR_OF_DAY, 0 );
		next.set( Calendar.MINUTE, 17 );
		next.set( Calendar.SECOND, 0 );
		next.set( Calendar.MILLISECOND, 0 );
		long passed = System.currentTimeMillis() - next.getTimeInMillis();
		if( passed > 0 )
			next.add( Calendar.MINUTE, ( int )( passed / 3600000 / 5 + 1 ) * 5 * 60 );
		startProgram();
		await( "Next run at: " + DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM ).format( next.getTime() ) );
	}

	@Test
	public void proxySettingSendsTheRequestsToTheProxy() throws Exception
	{
		startForum( 3 );
		settings.setProperty( "proxy.enabled", "true" );
		settings.setProperty( "proxy.host", "localhost" );
		settings.setProperty( "proxy.port", "" + port );
		set( "url", "http://forum.invalid/index.php" );
		startProgram();
		await( "Download complete" );
		backup();
	}

}
