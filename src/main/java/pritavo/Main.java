package pritavo;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import pritavo.conf.Configuration;
import pritavo.conf.Forum;
import pritavo.gui.MainWindow;
import pritavo.http.SMFConnection;

/**
 * Start: java pritavo.Main [settings file], config.properties by default.
 */
public class Main
{

	private static MainWindow mainWindow;
	static List<SMFConnection> connections;

	public static void main( String[] args ) throws Exception
	{
		Configuration.load( args.length > 0 ? args[0] : "config.properties" );
		connections = new ArrayList<SMFConnection>();
		EventQueue.invokeAndWait( () -> mainWindow = new MainWindow( connections ) );
		for( Forum forum : Configuration.getForums() )
		{
			SMFConnection connection = new SMFConnection( forum );
			connections.add( connection );
			connection.start();
		}
	}

	public static MainWindow getMainWindow()
	{
		return mainWindow;
	}

}
