package pritavo.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The program's settings, read from one .properties file (see config.properties).
 */
public class Configuration
{

	private static String settingsFile;
	private static Properties settings = new Properties();
	private static List<Forum> forums;

	/**
	 * Reads the settings file and creates its forums.
	 */
	public static void load( String file ) throws IOException
	{
		settingsFile = file;
		forums = null;
		reload();
	}

	/**
	 * Reads the settings file again into the same forums.
	 */
	public static void reload() throws IOException
	{
		Properties read = new Properties();
		FileInputStream in = new FileInputStream( settingsFile );
		try
		{
			read.load( in );
		}
		finally
		{
			in.close();
		}
		settings = read;
		new File( getBackupDir() ).mkdirs();
		if( forums == null )
		{
			forums = new ArrayList<Forum>();
			for( String name : settings.getProperty( "forums", "" ).split( "," ) )
				if( name.trim().length() > 0 )
					forums.add( new Forum( name.trim() ) );
		}
		for( Forum forum : forums )
			forum.load( settings );
	}

	public static List<Forum> getForums()
	{
		return forums;
	}

	public static boolean isProxyEnabled()
	{
		return Boolean.parseBoolean( get( "proxy.enabled" ) );
	}

	public static String getProxyHost()
	{
		return get( "proxy.host" );
	}

	public static String getProxyPort()
	{
		return get( "proxy.port" );
	}

	public static String getUserAgent()
	{
		return get( "user.agent" );
	}

	public static String getBackupDir()
	{
		return settings.getProperty( "backup.dir", "backups" ).trim();
	}

	private static String get( String key )
	{
		return settings.getProperty( key, "" ).trim();
	}

}
