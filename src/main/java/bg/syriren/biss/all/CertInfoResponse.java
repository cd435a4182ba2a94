/*
 * Response carrying one certificate's issuer name, validity bounds, serial number and subject name
 * on top of the status, reason code and reason text from BaseResponse.
 */
package bg.syriren.biss.all;

public class CertInfoResponse extends BaseResponse
{
	private String issueName;
	
	/**
	 * Both validity bounds are longs that stay 0 until their setters run; nothing here gives them
	 * a unit.
	 */
	private long notBefore;
	
	private long notAfter;

	private String serialNumber;
	
	private String subjectName;

	public void setIssueName( String issueName )
	{
		this.issueName = issueName;
	}

	public void setNotBefore( long notBefore )
	{
		this.notBefore = notBefore;
	}

	public void setNotAfter( long notAfter )
	{
		this.notAfter = notAfter;
	}

	public void setSerialNumber( String serialNumber )
	{
		this.serialNumber = serialNumber;
	}

	public void setSubjectName( String subjectName )
	{
		this.subjectName = subjectName;
	}
	
	@Override
	public String toString()
	{
		// The status, reason code and reason text come from the BaseResponse getters and appear
		// first.
		return "CertInfoResponse{status='" + getStatus() + "', reasonCode=" + getReasonCode() + ", reasonText='" + getReasonText() + "', " + "issueName=" + issueName +  "notBefore='" + notBefore + 
			"', notAfter=" + notAfter + ", serialNumber='" + serialNumber + "', subjectName=" + subjectName + "}";
	}

	public String getIssueName()
	{
		return issueName;
	}

	public long getNotBefore()
	{
		return notBefore;
	}

	public long getNotAfter()
	{
		return notAfter;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public String getSubjectName()
	{
		return subjectName;
	}
}
