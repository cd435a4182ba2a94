package bg.syriren.biss.all;

/**
 * Unchecked. SmartCardManager.readCardData prints it and throws it on.
 */
public class SmartCardException extends BissException
{
	private static final long serialVersionUID = 1L;

	public SmartCardException( String message )
	{
		super( message );
	}
}
