package pritavo.http;

/**
 * A step of the talk with the forum failed.
 */
public class SMFException extends Exception
{

	public SMFException( String message )
	{
		super( message );
	}

}
