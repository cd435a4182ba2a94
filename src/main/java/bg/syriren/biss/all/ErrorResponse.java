package bg.syriren.biss.all;

/**
 * The body of every failed request, filled by GlobalExceptionHandler.
 */
public class ErrorResponse extends BaseResponse
{
	public ErrorResponse()
	{
		setStatus( "ERROR" );
		setReasonCode( ReasonCode.ERROR.value );
	}
}
