package bg.syriren.biss.all;

/**
 * Reason codes of the responses; each value is the HTTP status it stands for.
 */
public enum ReasonCode
{
	OK( 200 ), ERROR( 500 );

	public final int value;

	private ReasonCode( int value )
	{
		this.value = value;
	}

	public int value()
	{
		return value;
	}
}
