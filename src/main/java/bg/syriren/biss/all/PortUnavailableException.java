/*
 * Unchecked error that main looks for anywhere in a startup failure's cause chain, in order to set
 * BissApplication.portUnavailable.
 */
package bg.syriren.biss.all;

public class PortUnavailableException extends BissException
{
	private static final long serialVersionUID = 5745111813119647790L;

	public PortUnavailableException()
	{
		// The no-argument form supplies the default message "No available port!".
		this( "No available port!" );
	}

	public PortUnavailableException( String message )
	{
		super( message );
	}

	public PortUnavailableException( Throwable cause )
	{
		super( cause );
	}

	public PortUnavailableException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public PortUnavailableException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace )
	{
		super( message, cause, enableSuppression, writableStackTrace );
	}
}
