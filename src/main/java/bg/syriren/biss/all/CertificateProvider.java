package bg.syriren.biss.all;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

/**
 * Where the certificates to sign with come from, and how they sign: a card (PKCS11), a PFX file
 * (PKCS12) or the Windows certificate store (MSCAPI). ProviderFactory gives the one of the sign API
 * setting.
 */
public abstract class CertificateProvider
{
	/**
	 * The certificates that match the criteria; with validCerts only those valid for signing.
	 */
	public abstract Set getCertificates( CertSelector criteria, boolean validCerts );

	/**
	 * One signature of each content with the certificate's key, in the order of the contents.
	 */
	public abstract byte[][] sign( byte[][] contents, X509Certificate certificate, String hashAlgorithm );

	/**
	 * The certificates that CertificateUtils.matchesCriteria accepts; null criteria keep them all.
	 */
	public Set filterCertificates( Set certificates, CertSelector criteria )
	{
		if( criteria == null )
		{
			return certificates;
		}
		Set filtered = new HashSet();
		for( Object certificate : certificates )
		{
			if( CertificateUtils.matchesCriteria( (X509Certificate) certificate, criteria ) )
			{
				filtered.add( certificate );
			}
		}
		return filtered;
	}
}
