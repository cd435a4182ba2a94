/*
 * Keystore kinds, each carrying a string value equal to its constant name.
 */
package bg.syriren.biss.all;

public enum KeyStoreType
{
	MSCAPI( "MSCAPI" ), PKCS11( "PKCS11" ), PKCS12( "PKCS12" );
	
	public String getValue()
	{
		return value;
	}

	private String value;
	
	private KeyStoreType( String type )
	{
		value = type;
	}
}
