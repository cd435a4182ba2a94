package bg.syriren.biss.all;

/**
 * Gives the certificate provider of a sign API.
 */
public class ProviderFactory
{
	/**
	 * PKCS11 signs with a card, MSCAPI with the Windows store; PKCS12, and an unknown (null) type,
	 * with a PFX file, whose chooser PfxSigner opens for a null type.
	 */
	public CertificateProvider getProvider( KeyStoreType type )
	{
		if( type == KeyStoreType.PKCS11 )
		{
			return new Pkcs11CertificateProvider();
		}
		if( type == KeyStoreType.MSCAPI )
		{
			return new MscapiCertificateProvider();
		}
		return new PfxSigner();
	}
}
