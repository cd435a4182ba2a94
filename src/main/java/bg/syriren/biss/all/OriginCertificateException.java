/*
 * An unchecked BissException subtype; all three constructors hand their arguments straight to the
 * parent unchanged.
 */
package bg.syriren.biss.all;

public class OriginCertificateException extends BissException
{
	private static final long serialVersionUID = 1L;

	public OriginCertificateException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public OriginCertificateException( String message )
	{
		super( message );
	}

	public OriginCertificateException( Throwable cause )
	{
		super( cause );
	}
}
