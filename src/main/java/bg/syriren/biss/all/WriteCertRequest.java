/*
 * Holds the PEM text of a certificate to write to a card, and parseRequest checks that the text is
 * present.
 */
package bg.syriren.biss.all;

public class WriteCertRequest
{
	private String pemData;

	public String getPemData()
	{
		return pemData;
	}

	@Override
	public String toString()
	{
		return "CertInfoRequest{pemData=" + pemData + "}";
	}
	
	/**
	 * Rejects null or empty pemData. A whitespace-only value passes.
	 */
	public void parseRequest()
	{
		// Ignoring case makes no difference when comparing with the empty string.
		if( pemData == null || pemData.equalsIgnoreCase( "" ) )
		{
			throw new RequestValidationException( "error.request.mandatory-params" );
		}
	}

	public void setPemData( String pemData )
	{
		this.pemData = pemData;
	}
}
