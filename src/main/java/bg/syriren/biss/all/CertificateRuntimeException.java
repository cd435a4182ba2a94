/*
 * Thrown by Pkcs10Signer when the token fails to sign a PKCS#10 request, with the message key
 * error.pkcs10.create-failed.
 */
package bg.syriren.biss.all;

public class CertificateRuntimeException extends BissException
{
	private static final long serialVersionUID = 1L;

	public CertificateRuntimeException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public CertificateRuntimeException( String message )
	{
		super( message );
	}

	public CertificateRuntimeException( Throwable cause )
	{
		super( cause );
	}
}
