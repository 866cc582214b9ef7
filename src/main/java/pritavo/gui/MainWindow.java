package pritavo.gui;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

import pritavo.conf.Configuration;
import pritavo.conf.Forum;
import pritavo.http.SMFConnection;

/**
 * Lists the forums with their status and the bytes downloaded; the buttons act on the selected
 * forum's connection.
 */
public class MainWindow extends JFrame
{

	private Logger log = Logger.getLogger( MainWindow.class );
	private List<SMFConnection> connections;
	private JTable table;

	private AbstractTableModel model = new AbstractTableModel()
	{
		private String[] columns = { "Forum", "Status", "Bytes downloaded" };

		public int getRowCount()
		{
			return Configuration.getForums().size();
		}

		public int getColumnCount()
		{
			return columns.length;
		}

		@Override
		public String getColumnName( int column )
		{
			return columns[column];
		}

		public Object getValueAt( int row, int column )
		{
			Forum forum = Configuration.getForums().get( row );
			return column == 0 ? forum.getName() : column == 1 ? forum.getStatus() : forum.getDownloadCount();
		}
	};

	public MainWindow( List<SMFConnection> connections )
	{
		super( "SMF forum backup" );
		this.connections = connections;
		table = new JTable( model );
		JPanel buttons = new JPanel();
		buttons.add( signalButton( "Backup now", 1 ) );
		buttons.add( signalButton( "Stop", 3 ) );
		JButton reload = new JButton( "Reload settings" );
		reload.addActionListener( e -> reloadSettings() );
		buttons.add( reload );
		add( new JScrollPane( table ) );
		add( buttons, BorderLayout.SOUTH );
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowClosing( WindowEvent e )
			{
				for( SMFConnection connection : MainWindow.this.connections )
					connection.shutdown();
				dispose();
			}
		} );
		setSize( 800, 300 );
		setVisible( true );
	}

	private JButton signalButton( String label, int signal )
	{
		JButton button = new JButton( label );
		button.addActionListener( e ->
		{
			int row = table.getSelectedRow();
			if( row >= 0 )
				connections.get( row ).signal( signal );
		} );
		return button;
	}

	private void reloadSettings()
	{
		try
		{
			Configuration.reload();
			for( SMFConnection connection : connections )
				connection.signal( 0 );
		}
		catch( Exception e )
		{
			log.error( "Reloading the settings failed: ", e );
		}
	}

	/**
	 * Shows the forums' current state; callable from any thread.
	 */
	public void fireLogUpdate()
	{
		// rows updated rather than data changed, so that the selection stays
		SwingUtilities.invokeLater( () -> model.fireTableRowsUpdated( 0, model.getRowCount() - 1 ) );
	}

}
