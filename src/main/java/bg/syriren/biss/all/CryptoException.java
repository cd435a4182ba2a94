/*
 * Subclass of BissException, which is unchecked, so it is thrown without any throws clause.
 */
package bg.syriren.biss.all;

/**
 * Adds nothing to its parent but the type.
 */
public class CryptoException extends BissException
{
	private static final long serialVersionUID = 1L;

	public CryptoException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public CryptoException( String message )
	{
		super( message );
	}

	public CryptoException( Throwable cause )
	{
		super( cause );
	}
}
