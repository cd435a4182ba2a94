package bg.syriren.biss.all;

/**
 * Unchecked. BissApplication catches it from the tray menu constructor and only logs it.
 */
public class CardException2 extends BissException
{
	private static final long serialVersionUID = 1L;

	public CardException2( String message, Throwable cause )
	{
		super( message, cause );
	}

	public CardException2( String message )
	{
		super( message );
	}

	public CardException2( Throwable cause )
	{
		super( cause );
	}
}
