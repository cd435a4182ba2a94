/*
 * Holds the status, numeric reason code and reason text that every response carries; subclasses
 * such as ErrorResponse overwrite these defaults through the setters.
 */
package bg.syriren.biss.all;

/**
 * Status fields shared by every JSON response; a new response reports success.
 */
public class BaseResponse
{
	private String status = "OK";

	private int reasonCode = ReasonCode.OK.value;

	/**
	 * Starts empty, not null.
	 */
	private String reasonText = "";

	public String getStatus()
	{
		return status;
	}

	public void setStatus( String status )
	{
		this.status = status;
	}

	public int getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode( int reasonCode )
	{
		this.reasonCode = reasonCode;
	}

	public String getReasonText()
	{
		return reasonText;
	}

	public void setReasonText( String reasonText )
	{
		this.reasonText = reasonText;
	}
}
