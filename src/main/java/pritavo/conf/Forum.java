package pritavo.conf;

import java.util.Properties;

import org.apache.log4j.Logger;

import pritavo.Main;

/**
 * One forum's settings, read from the keys "forum.NAME.*" of the settings file, and its state
 * as the main window shows it.
 */
public class Forum
{

	private Logger log = Logger.getLogger( Forum.class );
	private String name;
	private String url;
	private String username;
	private String pass;
	private int version;
	private boolean doCompression;
	private boolean doBackupWhenForumStarts;
	private boolean disableBackups;
	private String startAt;
	private String repeatEvery;
	private String status = "";
	private long downloadCount;

	public Forum( String name )
	{
		this.name = name;
	}

	/**
	 * Reads this forum's keys; a missing key reads as an empty string or false.
	 */
	void load( Properties settings )
	{
		url = get( settings, "url" );
		username = get( settings, "username" );
		pass = get( settings, "pass" );
		String v = get( settings, "version" );
		version = v.length() == 0 ? 0 : Integer.parseInt( v );
		doCompression = Boolean.parseBoolean( get( settings, "doCompression" ) );
		doBackupWhenForumStarts = Boolean.parseBoolean( get( settings, "doBackupWhenForumStarts" ) );
		disableBackups = Boolean.parseBoolean( get( settings, "disableBackups" ) );
		startAt = get( settings, "startAt" );
		repeatEvery = get( settings, "repeatEvery" );
	}

	private String get( Properties settings, String key )
	{
		return settings.getProperty( "forum." + name + "." + key, "" ).trim();
	}

	public void updateStatus( String status )
	{
		this.status = status;
		log.info( name + ": " + status );
		Main.getMainWindow().fireLogUpdate();
	}

	public void updateDownloadCount( long downloadCount )
	{
		this.downloadCount = downloadCount;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPass()
	{
		return pass;
	}

	public int getVersion()
	{
		return version;
	}

	public boolean isDoCompression()
	{
		return doCompression;
	}

	public boolean isDoBackupWhenForumStarts()
	{
		return doBackupWhenForumStarts;
	}

	public boolean isDisableBackups()
	{
		return disableBackups;
	}

	public String getStartAt()
	{
		return startAt;
	}

	public String getRepeatEvery()
	{
		return repeatEvery;
	}

	public String getStatus()
	{
		return status;
	}

	public long getDownloadCount()
	{
		return downloadCount;
	}

}
