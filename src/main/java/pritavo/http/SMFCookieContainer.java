package pritavo.http;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Keeps the forum's cookies between requests, since the client itself ignores them.
 */
public class SMFCookieContainer
{

	/** name -> "name=value", a later cookie replacing an earlier one of the same name */
	private Map<String, String> cookies = new LinkedHashMap<String, String>();

	public void resetCookies()
	{
		cookies.clear();
	}

	public void saveCookies( Header[] headers )
	{
		for( Header header : headers )
		{
			if( !"Set-Cookie".equalsIgnoreCase( header.getName() ) )
				continue;
			String pair = header.getValue().split( ";" )[0].trim();
			int eq = pair.indexOf( '=' );
			if( eq > 0 )
				cookies.put( pair.substring( 0, eq ), pair );
		}
	}

	public void loadCookies( HttpMethod method )
	{
		StringBuilder value = new StringBuilder();
		for( String pair : cookies.values() )
		{
			if( value.length() > 0 )
				value.append( "; " );
			value.append( pair );
		}
		if( value.length() > 0 )
			method.setRequestHeader( "Cookie", value.toString() );
	}

}
