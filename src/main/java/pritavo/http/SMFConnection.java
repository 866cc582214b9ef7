package pritavo.http;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

import pritavo.Main;
import pritavo.Utils;
import pritavo.conf.Configuration;
import pritavo.conf.Forum;
import pritavo.run.Manageable;

public class SMFConnection extends Manageable
{

	private Logger log = Logger.getLogger( SMFConnection.class );
	private Properties config;
	/**
	 * The client ignores cookies. Each request carries only what cc loads, so every step must save
	 * the response cookies and load them into the next request.
	 */
	private String cookiePol = CookiePolicy.IGNORE_COOKIES;
	private boolean running;
	private Forum forum;
	private String currentFileName;

	SMFCookieContainer cc;

	HttpClient client;

	/** Status of the object
	 * 1 - started, idle
	 * 2 - started, processing
	 * 3 - started, waiting
	 * 4 - received user notification to break from the wait. Valid only in state 3
	 * 5 - user requested termination of the current processing. Valid only in state 2
	 * 6 - reconfiguration of the class occurs
	 * 7 - shutdown of the class requested
	 */
	int state;

	DateFormat sdf;

	HttpMethod currentMethod;

	public SMFConnection( Forum forum )
	{
		config = new Properties();
		// Clears the download counter shown for this forum before anything runs.
		forum.updateDownloadCount( 0 );
		Main.getMainWindow().fireLogUpdate();
		config.setProperty( "forum.url" , forum.getUrl() );
		config.setProperty( "user.name" , forum.getUsername() );
		config.setProperty( "user.pass" , forum.getPass() );
		setName( forum.getName() + "_thread" );
		this.forum = forum;

		client = null;
		currentMethod = null;
		sdf = SimpleDateFormat.getDateTimeInstance( SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM );
		cc = new SMFCookieContainer();
		// Stays 0 until doJob sets state 1.
		state = 0;
	}

	private String doLogin() throws Throwable
	{
		this.client = new HttpClient();
		// Each login starts from an empty cookie store, so no stale session is reused.
		cc.resetCookies();

		// proxy
		if( Configuration.isProxyEnabled() )
		{
			client.getHostConfiguration().setProxy( Configuration.getProxyHost(), Integer.parseInt( Configuration.getProxyPort() ) );
			forum.updateStatus( "HTTP proxy enabled: [" +  Configuration.getProxyHost() + ":" + Configuration.getProxyPort()+ "]" );
		}
		// Allows redirects that return to an already visited URL.
		client.getParams().setParameter( "http.protocol.allow-circular-redirects", Boolean.TRUE );
		client.getParams().setParameter( "http.useragent", Configuration.getUserAgent() );
		log.debug("Using User-Agent: " + Configuration.getUserAgent());

		// first access to connect and store cookies
		currentMethod = new GetMethod( this.config.getProperty( "forum.url" ) + "?action=admin" );
		currentMethod.getParams().setCookiePolicy( this.cookiePol );

		// Returns early when running is false or an abort is pending, so no new request starts
		// after a shutdown (state 7) or a stop (state 5).
		if( !running || state == 5 )
			return null;

		forum.updateStatus( "Connecting to admin backend." );
		log.info( "Connecting to " + this.config.getProperty( "forum.url" ) + "?action=admin" );
		int statusCode = client.executeMethod( currentMethod );

		if( statusCode != 200 )
		{
			log.error( "Connect failed: " + currentMethod.getURI() + " said " + currentMethod.getStatusLine() );
			throw new SMFException( "Connect failed: " + currentMethod.getStatusLine() );
		}
		cc.saveCookies( currentMethod.getResponseHeaders() );

		// parse response to find form with action pointing to login2 page
		Source source = new Source( currentMethod.getResponseBodyAsStream() );

		Element loginForm = null;
		// Uses the first form whose action contains "login2". That action becomes the POST target
		// as-is.
		List<Element> elements = source.findAllElements( "form" );

		Iterator<Element> i = elements.listIterator();
		while( i.hasNext() )
		{
			Element e = i.next();
			String action = e.getAttributeValue( "action" );
			if( action != null && action.indexOf( "login2" ) != -1 )
			{
				loginForm = e;
				break;
			}
		}

		// Released once the body is parsed, before the next method replaces currentMethod.
		currentMethod.releaseConnection();

		if( loginForm == null )
			throw new SMFException( "No <form> tag whith action pointing to login2 (URL not pointing to SMF?)." );

		// prepare POST and send login and password...
		currentMethod = new PostMethod( loginForm.getAttributeValue( "action" ) );
		currentMethod.getParams().setCookiePolicy( this.cookiePol );
		cc.loadCookies( currentMethod );

		( ( PostMethod )currentMethod ).addParameter( "user", this.config.getProperty( "user.name" ) );
		( ( PostMethod )currentMethod ).addParameter( "passwrd", this.config.getProperty( "user.pass" ) );
		( ( PostMethod )currentMethod ).addParameter( "cookielength", "60" );

		// Version 2 also gets an empty hash_passwrd field.
		if (forum.getVersion() == 2){
			( ( PostMethod )currentMethod ).addParameter( "hash_passwrd", "" );
		}

		if( !running || state == 5 )
			return null;

		forum.updateStatus( "Sending password..." );
		log.info("Issuing POST to " + loginForm.getAttributeValue( "action" ));
		statusCode = client.executeMethod( currentMethod );

		if( statusCode != 200 && statusCode != 302 )
			forum.updateStatus( "Method failed (loginSubmit): " + currentMethod.getStatusLine() );

		cc.saveCookies( currentMethod.getResponseHeaders() );

		String url = null;

		// A 200 answer is expected to carry the target in a Refresh header. Any other code is read
		// from Location.
		if(statusCode == 200){
			Header header = currentMethod.getResponseHeader( "Refresh" );

			if( header == null )
				return null;

			String refresh = header.getValue();
			// Skips the four characters "URL=" to keep the redirect target.
			url = refresh.substring( refresh.indexOf( "URL=" ) + 4 );
		}else{
			Header header = currentMethod.getResponseHeader( "Location" );

			if( header == null )
				return null;

			url = header.getValue();
		}

		currentMethod.releaseConnection();

		return url;

	}

	/**
	 * Backup the forum. Quite simple:
	 * 1. login.
	 * 2. load obtained URL and parse it to obtain the sesc (security code).
	 * 3. load the re-dump page
	 * 4. do the backup
	 *
	 * @throws Throwable
	 */
	private void doBackup() throws Throwable
	{
		state = 2;
		String url = doLogin();
		if( url == null )
			throw new SMFException( "Login failed (no redirect received to the forum's admin page)." );

		currentMethod = new GetMethod( url );
		currentMethod.setFollowRedirects( true );
		currentMethod.getParams().setCookiePolicy( this.cookiePol );
		cc.loadCookies( currentMethod );

		forum.updateStatus( "Attempting to load the admin page." );
		log.info( "Issuing GET on " + url );

		if( !running || state == 5 )
			return;

		int statusCode = client.executeMethod( currentMethod );

		if( statusCode != 200 )
			forum.updateStatus( "Method failed (loginCheck): " + currentMethod.getStatusLine() );

		cc.saveCookies( currentMethod.getResponseHeaders() );

		String sesc = null;
		String sescName = null;

		// Only versions 2 to 4 take the code from a link. Other versions depend on the hidden
		// input field of the next page.
		if( this.forum.getVersion() == 2 || this.forum.getVersion() == 3 || this.forum.getVersion() == 4 ){
			Source source = new Source( currentMethod.getResponseBodyAsStream() );

			// the security code is encoded in a link
			List<Element> links = source.findAllElements( "a" );
			Iterator<Element> i = links.listIterator();

			while( i.hasNext() )
			{
				Element e = i.next();

				String hrefValue = e.getAttributeValue( "href" );
				if( hrefValue == null )
					continue;

				if( this.forum.getVersion() == 2 ){
					int pos = hrefValue.indexOf( "sesc" );
					if( pos > 0 )
					{
						// Skips the five characters "sesc=", keeping the rest of the href as the
						// code.
						sesc = hrefValue.substring( pos + 5 );
						break;
					}
				}else if( this.forum.getVersion() == 3 || this.forum.getVersion() == 4 ){
					int pos = hrefValue.indexOf( "maintain" );
					if( pos > 0 )
					{
						StringTokenizer st = new StringTokenizer(hrefValue, ";");
						while ( st.hasMoreTokens() )
						{
							String token = st.nextToken();

							log.debug("Found a token: " + token);

							if( token.startsWith( "sa" ) )
							{
								continue;
							}
							if( token.startsWith( "sesc" ) )
							{
								continue;
							}
							if( token.startsWith( "area" ) )
							{
								continue;
							}
							if( token.startsWith( "http://" ) )
							{
								continue;
							}
							if( token.startsWith( "activity" ) )
							{
								continue;
							}

							// Any token the checks above don't skip is taken as the session
							// token's name=value pair. Links are not left on the first match, so
							// the last such token found wins.
							sescName = token.substring( 0, token.indexOf( "=" ) );
							sesc = token.substring( token.indexOf( "=" ) + 1 );

							log.debug("Found sescName " + sescName + ", sesc " + sesc);
						}
					}
				}
			}
		}

		currentMethod.releaseConnection();


		String maintainUrl = null;

		switch ( this.forum.getVersion() ){
			case 2:
				maintainUrl = this.config.getProperty( "forum.url" ) + "?action=admin;area=maintain;sa=admintask;activity=maintain_backup;sesc=" + sesc;
				break;
			case 3:
				// Version 3 also sends the token in the URL, which is why sescName must have been
				// found.
				maintainUrl = this.config.getProperty( "forum.url" ) + "?action=admin;area=maintain;sa=database;" + sescName + "=" + sesc;
				break;
			case 4:
				maintainUrl = this.config.getProperty( "forum.url" ) + "?action=admin;area=maintain;sa=database";
				break;
			default:
				maintainUrl = this.config.getProperty( "forum.url" ) + "?action=maintain";
				break;
		}

		// note that we don't send the URL we got redirected to, as it contains the sesc code
		// we locate in it by ourselves.
		// go to maintain/backup with correct sesc
		currentMethod = new GetMethod( maintainUrl );
		currentMethod.getParams().setCookiePolicy( this.cookiePol );
		cc.loadCookies( currentMethod );
		forum.updateStatus( "Got a redirect. Checking if password was ok..." );
		log.info( "Maintain: POST to " + maintainUrl );

		if( !running || state == 5 )
			return;

		statusCode = client.executeMethod( currentMethod );

		if( statusCode != 200 )
			forum.updateStatus( "Method failed (maintainAction): " + currentMethod.getStatusLine() );

		cc.saveCookies( currentMethod.getResponseHeaders() );

		Source source = new Source( currentMethod.getResponseBodyAsStream() );

		List<Element> inputs = source.findAllElements( "input" );
		Iterator<Element> i = inputs.listIterator();

		while( i.hasNext() )
		{
			Element e = i.next();

			log.debug("name=" + e.getAttributeValue( "name" ));

			// A hidden "sesc" or "sc" field overrides any code taken from links. The first such
			// field ends the search.
			if( "sesc".equals( e.getAttributeValue( "name" ) ) )
			{
				sesc = e.getAttributeValue( "value" );
				break;
			}
			else if( "sc".equals( e.getAttributeValue( "name" ) ) )
			{
				sesc = e.getAttributeValue( "value" );
				break;
			}
		}

		currentMethod.releaseConnection();

		if( sesc == null )
		{
			log.error( "No \"sesc\" or \"sc\" input field found in the reply page. Cannot proceed." );
			throw new SMFException( "Access denied (have you correctly chosen the forum version?)." );
		}

		String compressAction = "";
		if( forum.isDoCompression() )
			compressAction = "&compress=gzip";

		if( this.forum.getVersion() == 2 )
		{
			url = maintainUrl;

			currentMethod = new PostMethod( url );
			( ( PostMethod )currentMethod ).addParameter( "data", "on" );

			if( this.forum.isDoCompression() )
				( ( PostMethod )currentMethod ).addParameter( "compress", "gzip" );

			( ( PostMethod )currentMethod ).addParameter( "sc", sesc );
			( ( PostMethod )currentMethod ).addParameter( "do", "1" );
		}
		else if( this.forum.getVersion() == 3 || this.forum.getVersion() == 4 )
		{
			// build the backup request; struct=on and data=on include both structure and data
			url = maintainUrl + ";activity=backup";

			currentMethod = new PostMethod( url );
			( ( PostMethod )currentMethod ).addParameter( "struct", "on" );
			( ( PostMethod )currentMethod ).addParameter( "data", "on" );

			if( this.forum.isDoCompression() )
				( ( PostMethod )currentMethod ).addParameter( "compress", "gzip" );

			( ( PostMethod )currentMethod ).addParameter( sescName, sesc );

		}
		else
		{
			// build the URL for backup. Add ?struct=on&data=on to set that both structure and data should be included
			url = this.config.getProperty( "forum.url" ) + "?struct=on&data=on" + compressAction + "&action=dumpdb&sesc=" + sesc;

			currentMethod = new GetMethod( url );
		}


		currentMethod.getParams().setCookiePolicy( this.cookiePol );
		cc.loadCookies( currentMethod );

		//add gzip Encoding Header to Request when a gzipped file is wanted
		//the server will return gzipped content in header response then.
		if( forum.isDoCompression() )
			currentMethod.setRequestHeader( "Accept-Encoding", "gzip,deflate" );

		forum.updateStatus( "Requesting the backup file." );
		log.info( "Proceeding to backup. URL: " + url );

		if( !running || state == 5 )
			return;

		statusCode = client.executeMethod( currentMethod );

		if( statusCode != 200 )
			forum.updateStatus( "Method failed (downloadAction): " + currentMethod.getStatusLine() );

		cc.saveCookies( currentMethod.getResponseHeaders() );

		forum.updateStatus( "Downloading..." );
		long start = System.currentTimeMillis();
		long bytesRead = 0;
		long end;

		currentFileName = composeBackupFileName();
		BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( this.currentFileName ) );
		try
		{
			InputStream is = currentMethod.getResponseBodyAsStream();
			// Progress is pushed after each chunk of up to 65000 bytes.
			byte[] content = new byte[65000];
			for( ;; )
			{
				int howMany = is.read( content );

				if( howMany == -1 )
					break;

				bos.write( content, 0, howMany );
				bytesRead = bytesRead + howMany;

				//set download status of forum and fire update
				forum.updateDownloadCount( bytesRead );
				Main.getMainWindow().fireLogUpdate();
			}
		}
		catch( Throwable t )
		{
			// A stop or a failed read leaves no partial file behind.
			bos.close();
			new File( currentFileName ).delete();
			throw t;
		}
		bos.close();
		//forget currentFileName, as backup has completed
		currentFileName = null;
		currentMethod.releaseConnection();
		end = System.currentTimeMillis();

		String speed = "";
		if( end < start + 1000 )
		{
			// Under one second the time is too short to divide by, so a lower bound is shown.
			// Example: 500,000 bytes gives "more than 500".
			speed = "more than " + bytesRead / 1000;
		}
		else
		{
			// Bytes per millisecond is about kilobytes per second. Example: 3,000,000 bytes in
			// 1500 ms gives 2000.
			speed = "" + bytesRead / ( end - start );
		}

		forum.updateStatus( "Download complete. [" + speed + " kb/s]" );
	}


	private String composeBackupFileName() {
		// kk gives the hour as 1 to 24, so midnight appears as 24. The month name follows the
		// default locale.
		SimpleDateFormat fileNameDateFormat = new SimpleDateFormat( "ddMMMyy_kkmmss" );
		String path = Configuration.getBackupDir() + System.getProperty( "file.separator" ) + forum.getName() + "_" + fileNameDateFormat.format(new Date()) + ".sql";
		// The suffix only marks the file. The bytes are saved unchanged.
		if( this.forum.isDoCompression() )
			path = path + ".gz";
		forum.updateStatus( "Using file: " + path );
		return path;
	}

	/**
	 * Signalize the thread from external source about important events.
	 *
	 * @param signal 0 - reconfigure, 1 - run now (if state 3), 2 - shutdown,
	 *               3 - abort the current backup (if state 2)
	 */
	public void signal( int signal )
	{

		switch( signal )
		{
			// Interrupting wakes the thread from its sleep so doJob can see state 6 and reload.
			case 0:
				state = 6; // reconfiguring
				abortDownload();
				interrupt();
				break;
			case 1: // if state 3
				if( state == 3 )
				{
					state = 4; // forced run
					interrupt();
				}
				else
					forum.updateStatus( "Backup is already running. Please stop it or wait to finish." );
				break;
			case 2: // shutdown
				state = 7; // shutdown - we don't want to do something before we exit ...
				running = false;
				abortDownload();
				interrupt();
				break;
			// There is no interrupt here. Aborting the method makes the pending request or read
			// fail, and doJob's catch handles that exception.
			case 3:
				if( state == 2 )
				{
					state = 5; // aborting current backup
					abortDownload();
				}
				else
					forum.updateStatus( "Connection is already idle. Nothing to stop." );
				break;
		}

	}

	@Override
	public void doJob()
	{
		running = true;
		state = 1; // start and check if we don't need to do a backup when program just started!
		boolean firstRun = true;

		while( this.running )
		{
			try
			{
				if( firstRun )
				{
					firstRun = false;
					if( forum.isDoBackupWhenForumStarts() && ( !forum.isDisableBackups() ) )
					{
						forum.updateStatus( "Forum set to do backup upon program startup." );
						doBackup();
					}
				}

				try
				{
					waitForNextRun();
				}
				catch( InterruptedException e )
				{
					// do nothing, just wake up
				}

				// we got the signal
				switch( state )
				{
					case 4: // notify about forced backup
						forum.updateStatus( "Backup notification received." );
					// Case 4 falls through on purpose, so a forced run logs its notice and then
					// backs up like a normal wake-up. A plain timeout leaves state at 3, which
					// also lands here.
					default:
						forum.updateStatus( "Starting backup procedure." );
						doBackup();
						break;
					case 6:
						forum.updateStatus( "Reloading the forum configuration." );
						break;
					case 7:
						forum.updateStatus( "Shutting down the connection." );
						break;
				}

				// state might be changed since we waited.
				switch( state )
				{
					case 5:
						forum.updateStatus( "Aborted the download." );
						break;
					case 6:
						reloadConfig();
						forum.updateStatus( "Configuration reloaded" );
						break;
				}
			}
			catch( Throwable t )
			{
				log.error( "Exception occured: ", t );
				// After any failure the loop goes back to waiting rather than ending. Only a
				// shutdown clears running. A stop or a reload makes the request in progress fail.
				if( state == 5 )
					forum.updateStatus( "Aborted the download." );
				else if( state == 6 )
				{
					reloadConfig();
					forum.updateStatus( "Configuration reloaded" );
				}
				else
					forum.updateStatus( Utils.getStackTraceAsString( t ) );
				state = 1;
			}
		}
	}

	private void waitForNextRun() throws InterruptedException
	{

		state = 3;

		if( !forum.isDisableBackups() )
		{
			// where is the next run?
			GregorianCalendar nextRun = getTimeOfNextRun();
			forum.updateStatus( "Next run at: " + sdf.format( nextRun.getTime() ) );

			// Sleeps until the computed start. An interrupt from signal ends the sleep early.
			Thread.sleep( nextRun.getTimeInMillis() - ( new Date() ).getTime() );
		}
		else
		{
			forum.updateStatus( "Automatic backups disabled for this forum. Sleeping..." );

			// Sleeps in one-minute steps only so the thread stays interruptible. It exits once
			// running is false or an interrupt arrives.
			while( this.running )
			{
				// just sleep (let it allow the thread to be interrupted)
				Thread.sleep( 60000 );
			}
		}
	}

	/**
	 * Get the date of next run.
	 *
	 * @return calendar representing the date and time of next run.
	 */
	private GregorianCalendar getTimeOfNextRun()
	{
		String hourminute = forum.getStartAt(); // starting hour
		int repeat = Integer.parseInt( forum.getRepeatEvery() ); // repeating interval

		// compute next run!
		GregorianCalendar now = new GregorianCalendar();
		// startAt must be "hour:minute". A missing colon throws NoSuchElementException, and
		// non-digits throw NumberFormatException.
		StringTokenizer st = new StringTokenizer( hourminute, ":" );
		int hour = Integer.parseInt( st.nextToken() );
		int minute = Integer.parseInt( st.nextToken() );

		GregorianCalendar firstRun = new GregorianCalendar();
		firstRun.set( Calendar.SECOND, 0 );
		firstRun.set( Calendar.MILLISECOND, 0 );
		firstRun.set( Calendar.HOUR_OF_DAY, hour );
		firstRun.set( Calendar.MINUTE, minute );

		// skip the runs we already missed
		while( firstRun.before( now ) )
		{
			// repeat must be above zero, or this loop never ends. Example: start "02:30", repeat
			// 6, now 14:10 gives 02:30, 08:30, then 14:30, which is returned.
			firstRun.add( Calendar.HOUR_OF_DAY, repeat );
		}
		return firstRun;
	}

	/**
	 * Ends the client connection.
	 */
	private void abortDownload()
	{
		// we are currently downloading
		if( currentMethod != null )
		{
			forum.updateStatus( "Aborting connection. Terminating active connection." );
			// Aborting makes any blocked executeMethod or stream read in doBackup fail. Clearing
			// currentMethod turns a second abort into the idle message.
			currentMethod.abort();
			currentMethod = null;
		}
		else
			forum.updateStatus( "Connection is already idle. Nothing to stop." );
	}

	@Override
	public void shutdown()
	{
		signal( 2 );

	}

	/**
	 * Reloads the forum settings into the connection configuration.
	 */
	private void reloadConfig()
	{
		// Reads the forum's current values so the next login uses them.
		this.config.setProperty( "forum.url", forum.getUrl() );
		this.config.setProperty( "user.name", forum.getUsername() );
		this.config.setProperty( "user.pass", forum.getPass() );
		setName( forum.getName() + "_thread" );
		// A reload during a backup leaves the interrupt that was meant to end a wait. It is
		// cleared here, so the next wait lasts until the next run.
		Thread.interrupted();
	}

}
