package bg.syriren.biss.all;

/**
 * Holds the PKCS#11 library mode chosen while the current request runs. EndpointInterceptor
 * clears it before every request, so a switch made by one request does not carry over.
 */
public class ClientGuard
{
	private static volatile LibraryMode libraryMode;

	private ClientGuard()
	{
	}

	/**
	 * A new request starts with no library mode chosen.
	 */
	public static void check()
	{
		libraryMode = null;
	}

	public static LibraryMode getLibraryMode()
	{
		return libraryMode;
	}

	public static void setLibraryMode( LibraryMode mode )
	{
		libraryMode = mode;
	}
}
