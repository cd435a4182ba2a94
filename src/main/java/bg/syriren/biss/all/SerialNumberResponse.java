/*
 * Response adding a card serial number, vendor and key size to the status fields from
 * BaseResponse.
 */
package bg.syriren.biss.all;

public class SerialNumberResponse extends BaseResponse
{
	private String cardSerialNumber;
	
	private String vendor;
	
	/**
	 * An Integer rather than an int, so it stays null until setKeySize runs.
	 */
	private Integer keySize;

	public void setCardSerialNumber( String cardSerialNumber )
	{
		this.cardSerialNumber = cardSerialNumber;
	}

	public void setVendor( String vendor )
	{
		this.vendor = vendor;
	}

	public void setKeySize( Integer keySize )
	{
		this.keySize = keySize;
	}

	@Override
	public String toString()
	{
		// The key size is not included in this text.
		return "SerialNumberResponse{status='" + getStatus() + "', reasonCode=" + getReasonCode() + ", reasonText='" + getReasonText() + "', " +
			"cardSerialNumber=" + cardSerialNumber + ", vendor=" + vendor + "}";
	}

	public String getCardSerialNumber()
	{
		return cardSerialNumber;
	}

	public String getVendor()
	{
		return vendor;
	}

	public Integer getKeySize()
	{
		return keySize;
	}
}
