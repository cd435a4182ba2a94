/*
 * Plain data holder for the capabilities reported to callers: the supported HTTP methods, content
 * types, signature types and hash algorithms as strings, plus whether a certificate selector is
 * available.
 */
package bg.syriren.biss.all;

/**
 * What GET /version tells the web pages: the program's version and what it can sign.
 */
public class HashConfig
{
	private String version;

	private String httpMethods;

	private String contentTypes;

	private String signatureTypes;

	/**
	 * Defaults to false until setSelectorAvailable is called; every String field defaults to null.
	 */
	private boolean selectorAvailable;

	private String hashAlgorithms;

	public String getVersion()
	{
		return version;
	}

	public void setVersion( String version )
	{
		this.version = version;
	}

	public String getHttpMethods()
	{
		return httpMethods;
	}

	public void setHttpMethods( String httpMethods )
	{
		this.httpMethods = httpMethods;
	}

	public String getContentTypes()
	{
		return contentTypes;
	}

	public void setContentTypes( String contentTypes )
	{
		this.contentTypes = contentTypes;
	}

	public String getSignatureTypes()
	{
		return signatureTypes;
	}

	public void setSignatureTypes( String signatureTypes )
	{
		this.signatureTypes = signatureTypes;
	}

	public boolean isSelectorAvailable()
	{
		return selectorAvailable;
	}

	public void setSelectorAvailable( boolean selectorAvailable )
	{
		this.selectorAvailable = selectorAvailable;
	}

	public String getHashAlgorithms()
	{
		return hashAlgorithms;
	}

	public void setHashAlgorithms( String hashAlgorithms )
	{
		this.hashAlgorithms = hashAlgorithms;
	}
}
