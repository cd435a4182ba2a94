package bg.syriren.biss.all;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The body of POST /sign: the signer's certificate, the Base64 contents to sign with the hash
 * algorithm ("SHA256"), the web server's certificate and its Base64 signatures over the contents
 * (one a content, in their order), and the texts the user is to confirm ("hash" shows the first
 * content). parseRequest decodes the certificates and signatures for the getters.
 */
public class SignRequest
{
	@JsonProperty
	private String signerCertificate;

	private String[] contents;

	private String hashAlgorithm;

	@JsonProperty
	private String signedContentsCert;

	@JsonProperty
	private String[] signedContents;

	private String confirmText;

	private String additionalConfirmText;

	private X509Certificate certificate;

	private X509Certificate serverCertificate;

	private List<byte[]> signedContent;

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public String[] getContents()
	{
		return contents;
	}

	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	public X509Certificate getServerCertificate()
	{
		return serverCertificate;
	}

	public List<byte[]> getSignedContent()
	{
		return signedContent;
	}

	public String getConfirmText()
	{
		return confirmText;
	}

	public String getAdditionalConfirmText()
	{
		return additionalConfirmText;
	}

	/**
	 * Contents, hash algorithm and signatures are mandatory; a bad certificate or a missing server
	 * certificate is error.request.cert-not-found. Without a signer's certificate the user chooses
	 * one.
	 */
	public void parseRequest()
	{
		if( contents == null || hashAlgorithm == null || signedContents == null )
		{
			throw new RequestValidationException( "error.request.mandatory-params" );
		}
		try
		{
			certificate = signerCertificate == null ? null : CertificateUtils.certificateFromBase64( signerCertificate );
			serverCertificate = CertificateUtils.certificateFromBase64( signedContentsCert );
		}
		catch( Exception ex )
		{
			throw new PinException( "error.request.cert-not-found" );
		}
		signedContent = new ArrayList<>();
		for( String signature : signedContents )
		{
			signedContent.add( Base64.getDecoder().decode( signature ) );
		}
	}
}
