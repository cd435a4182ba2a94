/*
 * Request holding a vendor name and a card serial number, with a check that both are present.
 */
package bg.syriren.biss.all;

public class CardSerialRequest
{
	private String vendorName;
	
	private String serNum;

	public String getVendorName()
	{
		return vendorName;
	}

	public String getSerNum()
	{
		return serNum;
	}

	@Override
	public String toString()
	{
		return "CertInfoRequest{vendorName=" + vendorName + "serNum=" + serNum + "}";
	}
	
	public void parseRequest()
	{
		// Only null and empty values fail; a value of spaces passes, and the error carries the key
		// error.request.mandatory-params.
		if( serNum == null || serNum.equalsIgnoreCase( "" ) ||
				vendorName == null || vendorName.equalsIgnoreCase( "" ) )
		{
			throw new RequestValidationException( "error.request.mandatory-params" );
		}
	}
}
