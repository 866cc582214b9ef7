package pritavo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

public class SMFCookieContainerTest
{

	@Test
	public void keepsTheLatestNameValuePartOfEachSetCookieAndForgetsThemOnReset()
	{
		SMFCookieContainer cc = new SMFCookieContainer();
		cc.saveCookies( new Header[] { new Header( "Set-Cookie", "PHPSESSID=a1; path=/" ), new Header( "Location", "x=1" ) } );
		cc.saveCookies( new Header[] { new Header( "set-cookie", "SMFCookie=b2; expires=Wed, 01 Jan 2031 00:00:00 GMT" ),
			new Header( "Set-Cookie", "PHPSESSID=c3" ) } );
		GetMethod method = new GetMethod( "http://localhost/" );
		cc.loadCookies( method );
		assertEquals( "PHPSESSID=c3; SMFCookie=b2", method.getRequestHeader( "Cookie" ).getValue() );

		cc.resetCookies();
		method = new GetMethod( "http://localhost/" );
		cc.loadCookies( method );
		assertNull( method.getRequestHeader( "Cookie" ) );
	}

}
