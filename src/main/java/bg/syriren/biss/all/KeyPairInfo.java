/*
 * Groups a public key descriptor, a private key descriptor and certificate details into one
 * object; each part is set separately and stays null until set.
 */
package bg.syriren.biss.all;

public class KeyPairInfo
{
	private PublicKeyDescriptor publicKeyData;

	private PrivateKeyDescriptor privateKeyData;

	private CertificateInfo certInfo;

	public void setPublicKeyData( PublicKeyDescriptor publicKeyData )
	{
		this.publicKeyData = publicKeyData;
	}

	public void setPrivateKeyData( PrivateKeyDescriptor privateKeyData )
	{
		this.privateKeyData = privateKeyData;
	}

	public void setCertInfo( CertificateInfo certInfo )
	{
		this.certInfo = certInfo;
	}

	public PublicKeyDescriptor getPublicKeyData()
	{
		return publicKeyData;
	}

	public PrivateKeyDescriptor getPrivateKeyData()
	{
		return privateKeyData;
	}

	public CertificateInfo getCertInfo()
	{
		return certInfo;
	}
}
