package bg.syriren.biss.all;

/**
 * Unchecked subtype of BissException; carries a message, a cause or both.
 */
public class TokenException2 extends BissException
{
	private static final long serialVersionUID = 1L;

	public TokenException2( String message, Throwable cause )
	{
		super( message, cause );
	}

	public TokenException2( String message )
	{
		super( message );
	}

	public TokenException2( Throwable cause )
	{
		super( cause );
	}
}
