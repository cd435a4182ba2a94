package bg.syriren.biss.all;

/**
 * Unchecked. SmartCardManager.readCardData catches it and only prints it.
 */
public class SmartCardException extends BissException
{
	private static final long serialVersionUID = 1L;

	public SmartCardException( String message )
	{
		super( message );
	}
}
