/*
 * Maps an HTTP status code to its hundreds class, from 1 for informational to 5 for server error.
 */
package bg.syriren.biss.all;

public enum HttpStatusClass
{
	/** 1xx Informational */
	INFORMATIONAL( 1 ),

	/** 2xx Success */
	SUCCESSFUL( 2 ),

	/** 3xx Redirection */
	REDIRECTION( 3 ),

	/** 4xx Client error */
	CLIENT_ERROR( 4 ),

	/** 5xx Server error */
	SERVER_ERROR( 5 );

	private final int value;


	private HttpStatusClass( int value )
	{
		this.value = value;
	}


	public int value()
	{
		return value;
	}


	public static HttpStatusClass valueOf( int statusCode )
	{
		// Integer division keeps the hundreds digit, e.g. 404 / 100 = 4 gives CLIENT_ERROR; codes
		// below 100 or from 600 up match nothing and throw IllegalArgumentException.
		int seriesCode = statusCode / 100;

		for( HttpStatusClass seriesStatus : values() )
		{
			if( seriesStatus.value == seriesCode )
			{
				return seriesStatus;
			}
		}

		throw new IllegalArgumentException( "No matching constant for [" + statusCode + "]" );
	}

	public static HttpStatusClass valueOf( ReasonCode reasonCode )
	{
		// Uses the value field of the given ReasonCode, so the same division rule applies.
		return valueOf( reasonCode.value );
	}
}
