/*
 * Unchecked error that BissApplication.start catches and logs when building the tray menu fails,
 * so no menu is shown.
 */
package bg.syriren.biss.all;

public class SystemTrayException extends BissException
{
	private static final long serialVersionUID = 1L;

	public SystemTrayException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public SystemTrayException( String message )
	{
		super( message );
	}

	public SystemTrayException( Throwable cause )
	{
		super( cause );
	}
}
