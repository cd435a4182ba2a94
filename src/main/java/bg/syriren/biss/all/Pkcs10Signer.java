package bg.syriren.biss.all;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

/**
 * Signs a PKCS#10 request on the token: the bytes written to the stream are signed with the
 * private key in the open, logged-in session, by a mechanism that hashes on the token.
 */
public class Pkcs10Signer implements ContentSigner
{
	private final AlgorithmIdentifier algorithmIdentifier;

	private final Session session;

	private final long mechanism;

	private final PrivateKey privateKey;

	private final ByteArrayOutputStream content = new ByteArrayOutputStream();

	public Pkcs10Signer( SmartCardTokenManager tokenManager, AlgorithmIdentifier algorithmIdentifier, Session session, long mechanism,
			PrivateKey privateKey )
	{
		this.algorithmIdentifier = algorithmIdentifier;
		this.session = session;
		this.mechanism = mechanism;
		this.privateKey = privateKey;
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier()
	{
		return algorithmIdentifier;
	}

	@Override
	public OutputStream getOutputStream()
	{
		return content;
	}

	@Override
	public byte[] getSignature()
	{
		try
		{
			Pkcs11PinFunctions.signInit( session, Mechanism.get( mechanism ), privateKey );

			return session.sign( content.toByteArray() );
		}
		catch( TokenException e )
		{
			throw new CertificateRuntimeException( "error.pkcs10.create-failed", e );
		}
	}
}
