/*
 * Response carrying new PIN and PUK values alongside the status fields from BaseResponse.
 */
package bg.syriren.biss.all;

public class SetPukPinResponse extends BaseResponse
{
	private String newPIN;
	
	private String newPUK;
	
	@Override
	public String toString()
	{
		// Only the status fields are written; newPIN and newPUK are left out of the text.
		return "SetPUKPINResponse{status='" + getStatus() + "', reasonCode=" + getReasonCode() + ", reasonText='" + getReasonText() + "'}";
	}

	public String getNewPIN()
	{
		return newPIN;
	}

	public void setNewPIN( String newPIN )
	{
		this.newPIN = newPIN;
	}

	public String getNewPUK()
	{
		return newPUK;
	}

	public void setNewPUK( String newPUK )
	{
		this.newPUK = newPUK;
	}
}
