/*
 * Unchecked error thrown by the parseRequest checks, with the message key
 * error.request.mandatory-params when required fields are missing.
 */
package bg.syriren.biss.all;

public class RequestValidationException extends BissException
{
	private static final long serialVersionUID = -6317990044539912613L;

	public RequestValidationException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public RequestValidationException( String message )
	{
		super( message );
	}

	public RequestValidationException( Throwable cause )
	{
		super( cause );
	}
}
