package bg.syriren.biss.all;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The current user's Windows certificate store (MSCAPI), through the JDK's SunMSCAPI "Windows-MY"
 * key store. Windows itself asks for a key's PIN when it signs. Windows only.
 */
public class MscapiCertificateProvider extends CertificateProvider
{
	/**
	 * The certificates of the store's key entries. An empty result is an error.
	 */
	@Override
	public Set getCertificates( CertSelector criteria, boolean validCerts )
	{
		Set certificates = new HashSet();
		try
		{
			KeyStore store = loadStore();
			for( String alias : Collections.list( store.aliases() ) )
			{
				if( store.isKeyEntry( alias ) )
				{
					certificates.add( store.getCertificate( alias ) );
				}
			}
		}
		catch( GeneralSecurityException | IOException e )
		{
			throw new ProcessException( e );
		}
		if( validCerts )
		{
			certificates = CertificateUtils.filterValidCertificates( certificates );
		}
		certificates = filterCertificates( certificates, criteria );
		if( certificates.isEmpty() )
		{
			throw new ProcessException( "error.no-certs-found" );
		}
		return certificates;
	}

	/**
	 * Signs with the key of the store entry that holds the certificate, hashAlgorithm as in
	 * "SHA256" giving SHA256withRSA.
	 */
	@Override
	public byte[][] sign( byte[][] contents, X509Certificate certificate, String hashAlgorithm )
	{
		try
		{
			KeyStore store = loadStore();
			String alias = store.getCertificateAlias( certificate );
			if( alias == null )
			{
				throw new ProcessException( "error.keypair.not-found" );
			}
			PrivateKey key = (PrivateKey) store.getKey( alias, null );
			byte[][] signatures = new byte[ contents.length ][];
			for( int i = 0; i < contents.length; i++ )
			{
				Signature signature = Signature.getInstance( hashAlgorithm + "withRSA" );
				signature.initSign( key );
				signature.update( contents[ i ] );
				signatures[ i ] = signature.sign();
			}
			return signatures;
		}
		catch( GeneralSecurityException | IOException e )
		{
			throw new ProcessException( e );
		}
	}

	private static KeyStore loadStore() throws GeneralSecurityException, IOException
	{
		KeyStore store = KeyStore.getInstance( "Windows-MY" );
		store.load( null, null );
		return store;
	}
}
