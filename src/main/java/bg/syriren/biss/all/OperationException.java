/*
 * Unchecked BissException subtype built from a message, a cause or both, each passed unchanged to
 * the parent.
 */
package bg.syriren.biss.all;

public class OperationException extends BissException
{
	private static final long serialVersionUID = 1L;

	public OperationException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public OperationException( String message )
	{
		super( message );
	}

	public OperationException( Throwable cause )
	{
		super( cause );
	}
}
