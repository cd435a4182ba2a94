/*
 * Carries a version check result: a status, a version string, a download link and a boolean isNew
 * flag.
 */
package bg.syriren.biss.all;

public class BissVersionRequest
{
	private String status;

	private String bissVersion;
	
	private String downloadLink;
	
	private boolean isNew;
	
	public String getStatus()
	{
		return status;
	}
	
	public String getBissVersion()
	{
		return bissVersion;
	}
	
	public String getDownloadLink()
	{
		return downloadLink;
	}
	
	@Override
	public String toString()
	{
		// The status and the isNew flag are left out of this text.
		return "BISSVersionRequest{bissVersion=" + bissVersion + ", downloadLink=" + downloadLink + "}";
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew( boolean isNew )
	{
		this.isNew = isNew;
	}

	public void setBissVersion( String bissVersion )
	{
		this.bissVersion = bissVersion;
	}
}
