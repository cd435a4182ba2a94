/*
 * Plain holder for one certificate's details: an id and label, issuer and serial number, validity
 * bounds, and the subject both as a whole name and as separate parts. Every field has its own
 * setter and getter, and nothing is derived or checked.
 */
package bg.syriren.biss.all;

public class CertificateInfo
{	
	private String certId;
	
	private String certLabel;
	
	private String issueName;
	
	/**
	 * Stays 0 until setNotBefore runs, as notAfter does until setNotAfter; the class gives these
	 * longs no unit.
	 */
	private long notBefore;
	
	private long notAfter;

	private String serialNumber;
	
	private String subjectName;
	
	/**
	 * The subject part fields are set one by one and independently of subjectName, so nothing here
	 * keeps them in step with it.
	 */
	private String subjectEmail;
	
	private String subjectCN;
	
	private String subjectGN;
	
	private String subjectSN;
	
	private String subjectSerNumber;
	
	private String subjectC;
	
	/**
	 * Setters accept null and overwrite any earlier value without checks.
	 */
	public void setCertId( String certId )
	{	
		this.certId = certId;
	}

	public void setCertLabel( String certLabel )
	{
		this.certLabel = certLabel;
	}

	public void setSerialNumber( String serialNumber )
	{
	 this.serialNumber = serialNumber;		
	}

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

	public void setSubjectName( String subjectName )
	{
		this.subjectName = subjectName;
	}
	
	public void setSubjectEmail( String subjectEmail )
	{
		this.subjectEmail = subjectEmail;
	}
	
	public void setSubjectCN( String subjectCN )
	{
		this.subjectCN = subjectCN;
	}
	
	public void setSubjectGN( String subjectGN )
	{
		this.subjectGN = subjectGN;
	}
	
	public void setSubjectSN( String subjectSN )
	{
		this.subjectSN = subjectSN;
	}
	
	public void setSubjectSerNumber( String subjectSerNumber )
	{
		this.subjectSerNumber = subjectSerNumber;
	}
	
	public void setSubjectC( String subjectC )
	{
		this.subjectC = subjectC;
	}

	public String getCertId()
	{
		return certId;
	}

	public String getCertLabel()
	{
		return certLabel;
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
	
	public String getSubjectEmail()
	{
		return subjectEmail;
	}
	
	public String getSubjectCN()
	{
		return subjectCN;
	}
	
	public String getSubjectGN()
	{
		return subjectGN;
	}
	
	public String getSubjectSN()
	{
		return subjectSN;
	}

	public String getSubjectSerNumber()
	{
		return subjectSerNumber;
	}
	
	public String getSubjectC()
	{
		return subjectC;
	}
}
