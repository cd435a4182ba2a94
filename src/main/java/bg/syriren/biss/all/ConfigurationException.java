/*
 * Unchecked BissException subtype that can be built only from a message.
 */
package bg.syriren.biss.all;

public class ConfigurationException extends BissException
{
	public ConfigurationException( String message )
	{
		super( message );
	}
}
