/*
 * Request with a vendor and a pattern; it has getters only and, unlike the other requests, no
 * parseRequest check.
 */
package bg.syriren.biss.all;

public class SerialNumberRequest
{
	private String vendor;
	
	private String pattern;

	public String getVendor()
	{	
		return vendor;
	}

	public String getPattern()
	{
		return pattern;
	}

	@Override
	public String toString()
	{
		return "SerialNumberRequest{vendor="+ vendor + ", pattern=" + pattern + "}";
	}
}
