/*
 * Unchecked base exception that the other exceptions in this package extend; every constructor
 * only passes its arguments up to RuntimeException.
 */
package bg.syriren.biss.all;

public class BissException extends RuntimeException
{
	private static final long serialVersionUID = 4663590199533831238L;

	/**
	 * These constants are dotted message keys, the same shape as the keys passed to
	 * AppConfiguration.getLocalizedText, not display text.
	 */
	public static final String CERT_CHAIN_NOT_FOUND    = "error.url.cert-chain-not-found";
	public static final String INSUFFICIENT_PRIVILEGES = "error.insufficient-privileges";
	public static final String NO_CARD_FOUND           = "error.no-card-found";
	public static final String OLD_SAC                 = "error.old.sac";
	
	public BissException()
	{
		super();
	}

	public BissException( String message )
	{
		super( message );
	}

	public BissException( Throwable cause )
	{
		super( cause );
	}

	public BissException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public BissException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace )
	{
		super( message, cause, enableSuppression, writableStackTrace );
	}
}
