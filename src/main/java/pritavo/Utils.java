package pritavo;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils
{

	public static String getStackTraceAsString( Throwable t )
	{
		StringWriter writer = new StringWriter();
		t.printStackTrace( new PrintWriter( writer ) );
		return writer.toString();
	}

}
