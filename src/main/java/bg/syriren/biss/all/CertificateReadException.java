/*
 * Unchecked BissException subtype with message, cause, and message-plus-cause constructors, each
 * passed straight to the parent.
 */
package bg.syriren.biss.all;

public class CertificateReadException extends BissException
{
	private static final long serialVersionUID = 1L;

	public CertificateReadException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public CertificateReadException( String message )
	{
		super( message );
	}

	public CertificateReadException( Throwable cause )
	{
		super( cause );
	}
}
