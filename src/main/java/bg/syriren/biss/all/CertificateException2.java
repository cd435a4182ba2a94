package bg.syriren.biss.all;

/**
 * Unchecked subtype of BissException; carries a message, a cause or both.
 */
public class CertificateException2 extends BissException
{
	private static final long serialVersionUID = 1L;

	public CertificateException2( String message, Throwable cause )
	{
		super( message, cause );
	}

	public CertificateException2( String message )
	{
		super( message );
	}

	public CertificateException2( Throwable cause )
	{
		super( cause );
	}
}
