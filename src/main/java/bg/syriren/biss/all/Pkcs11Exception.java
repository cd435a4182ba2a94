/*
 * Unchecked BissException subtype whose constructors take a message, a cause or both.
 */
package bg.syriren.biss.all;

public class Pkcs11Exception extends BissException
{
	private static final long serialVersionUID = 1L;

	public Pkcs11Exception( String message, Throwable cause )
	{
		super( message, cause );
	}

	public Pkcs11Exception( String message )
	{
		super( message );
	}

	public Pkcs11Exception( Throwable cause )
	{
		super( cause );
	}
}
