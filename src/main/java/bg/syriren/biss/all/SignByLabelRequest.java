/*
 * Request holding a vendor name, card serial number, label, hash algorithm and the data for
 * signing, with a check that the required fields are present.
 */
package bg.syriren.biss.all;

public class SignByLabelRequest
{

	private String vendorName;

	private String serNum;

	private String label;
	
	private String hashAlg;

	private String dataForSign;

	public String getVendorName()
	{
		return vendorName;
	}

	public String getSerNum()
	{
		return serNum;
	}

	public String getLabel()
	{
		return label;
	}
	
	public String getHashAlg()
	{
		return hashAlg;
	}
	
	public String getDataForSign()
	{
		return dataForSign;
	}

	@Override
	public String toString()
	{
		// The hash algorithm and the data for signing are not included in this text.
		return "SingByLabelRequest{vendorName=" + vendorName + "serNum=" + serNum + "label=" + label + "}";
	}

	public void parseRequest()
	{
		// A null or empty serNum, vendorName, hashAlg or dataForSign fails with
		// error.request.mandatory-params; the label is not checked, and values of only spaces
		// pass.
		if( serNum == null || serNum.equalsIgnoreCase( "" ) ||
			vendorName == null || vendorName.equalsIgnoreCase( "" ) ||
			hashAlg == null || hashAlg.equalsIgnoreCase( "" ) ||
			dataForSign == null || dataForSign.equalsIgnoreCase( "" ) )
		{
			throw new RequestValidationException( "error.request.mandatory-params" );
		}
	}
}
