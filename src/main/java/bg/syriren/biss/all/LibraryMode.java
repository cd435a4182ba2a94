package bg.syriren.biss.all;

/**
 * Which PKCS#11 library serves the card: the one embedded with the program or one installed on
 * the system.
 */
public enum LibraryMode
{
	INTERNAL_PKCS11_LIB, EXTERNAL_PKCS11_LIB;
}
