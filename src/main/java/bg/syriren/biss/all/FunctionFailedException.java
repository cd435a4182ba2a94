/*
 * BissException subclass whose constructors pass message and cause through unchanged; like its
 * parent it is unchecked.
 */
package bg.syriren.biss.all;

public class FunctionFailedException extends BissException
{
	private static final long serialVersionUID = 1L;

	public FunctionFailedException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public FunctionFailedException( String message )
	{
		super( message );
	}

	public FunctionFailedException( Throwable cause )
	{
		super( cause );
	}
}
