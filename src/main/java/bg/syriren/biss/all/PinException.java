/*
 * Unchecked BissException subtype whose three constructors take a message, a cause or both.
 */
package bg.syriren.biss.all;

public class PinException extends BissException
{
	private static final long serialVersionUID = 1L;

	public PinException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public PinException( String message )
	{
		super( message );
	}

	public PinException( Throwable cause )
	{
		super( cause );
	}
}
