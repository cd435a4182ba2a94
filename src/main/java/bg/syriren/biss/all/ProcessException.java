/*
 * Unchecked BissException subtype with message, cause, and message-plus-cause constructors that
 * only pass their arguments up.
 */
package bg.syriren.biss.all;

public class ProcessException extends BissException
{
	private static final long serialVersionUID = 3161121889163071514L;


	public ProcessException( String message, Throwable cause )
	{
		super( message, cause );
	}
	
	public ProcessException( String message )
	{
		super( message );
	}

	public ProcessException( Throwable cause )
	{
		super( cause );
	}
}
