/*
 * Runs in declared order because the second test uses the PKCS#10 request that the first keeps in
 * csr. The first test saves a private key through the native save dialog for /getPfxKeyPair and
 * checks that the returned request carries the same modulus. It also tries a cancelled dialog and
 * an unwritable path. The second has the test operational CA issue a certificate for that request
 * and posts it to /generatePfx. It answers the password and file dialogs, opens the resulting
 * PKCS12 to compare key and chain, and then checks a mismatched certificate and three failed
 * password confirmations.
 */
package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.syriren.biss.all.AppConfiguration;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * /getPfxKeyPair and then /generatePfx for its PKCS#10, with a certificate of the test CA
 * (scripts/test-ca.sh).
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class PfxJobsTest
{
	/**
	 * The title chooseFile searches for to answer the key save dialog.
	 */
	static final String SAVE_KEY = "Изберете файл, в който ще запазите PRIVATE KEY";
	/**
	 * Written by the first test and read back by savedKey and by the second test's key file
	 * dialog.
	 */
	static final Path KEY_FILE = TestProgram.WORK.resolve( "pfx-key.bin" );
	/**
	 * Folder of the test CA's certificate files, read by caCert to compare the PFX chain.
	 */
	static final Path CA = TestProgram.APP_FOLDER.resolve( "BTrustCA" );

	static PKCS10CertificationRequest csr;

	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
	}

	@Test
	@Order( 1 )
	void keyPairSavesThePrivateKeyAndGivesAPkcs10ForIt() throws Exception
	{
		// keySize 1024 is sent, yet the asserts below expect a 2048-bit key.
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/getPfxKeyPair", "{\"keySize\":1024}" );
		Dialogs.chooseFile( SAVE_KEY, KEY_FILE );
		csr = new PKCS10CertificationRequest( Base64.getDecoder().decode( SigningTest.json( response.get() ).get( "PKCS10" ).getAsString() ) );
		assertTrue( csr.isSignatureValid( new JcaContentVerifierProviderBuilder().build( csr.getSubjectPublicKeyInfo() ) ) );
		RSAPublicKey publicKey = (RSAPublicKey) new JcaPKCS10CertificationRequest( csr ).getPublicKey();
		assertEquals( 2048, publicKey.getModulus().bitLength() );
		// The saved private key has the same modulus as the public key in the request, so the two
		// form a pair.
		assertEquals( publicKey.getModulus(), ( (RSAPrivateCrtKey) savedKey() ).getModulus() );

		// An empty body with Escape in the save dialog ends the job with user-canceled.
		response = TestProgram.postAsync( "/getPfxKeyPair", "" );
		Dialogs.chooseFile( SAVE_KEY, null );
		SigningTest.assertError( "error.user-canceled", response.get() );

		// a file that cannot be written: no PKCS#10 for a key that is lost
		response = TestProgram.postAsync( "/getPfxKeyPair", "" );
		// Files cannot be created under /proc, so saving fails and the job answers 500.
		Dialogs.chooseFile( SAVE_KEY, Path.of( "/proc/pfx-key.bin" ) );
		assertEquals( 500, response.get().statusCode(), response.get().body() );
	}

	@Test
	@Order( 2 )
	void pfxWithTheKeyTheCertificateAndTheChainUnderANewPassword() throws Exception
	{
		X509Certificate issued = issue( new JcaPKCS10CertificationRequest( csr ).getPublicKey() );
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/generatePfx", TestProgram.jws( Map.of( "pfxData", pem( issued ) ) ) );
		// Two different passwords make the dialog come back showing the confirm_pin text, and the
		// job goes on.
		newPassword( "first", "second" );
		Thread.sleep( 500 );
		assertTrue( Dialogs.waitFor( "#newPasswordFld" ).texts().contains( AppConfiguration.getLocalizedText( "confirm_pin" ) ) );
		newPassword( "pfx-pass", "pfx-pass" );
		// The key file saved by the first test is opened, then the PFX is saved as new.pfx under
		// WORK.
		Dialogs.chooseFile( "Изберете файл съдържащ PRIVATE KEY", KEY_FILE );
		Path pfx = TestProgram.WORK.resolve( "new.pfx" );
		Dialogs.chooseFile( "Изберете къде да се запише сертификата!", pfx );
		assertEquals( 200, response.get().statusCode(), response.get().body() );

		KeyStore store = KeyStore.getInstance( "PKCS12" );
		try( InputStream in = Files.newInputStream( pfx ) )
		{
			store.load( in, "pfx-pass".toCharArray() );
		}
		String alias = store.aliases().nextElement();
		Certificate[] chain = store.getCertificateChain( alias );
		// Chain order is the issued certificate, then the operational CA, then the root.
		assertEquals( issued, chain[ 0 ] );
		assertEquals( caCert( "oper/TestOperACA.cer" ), chain[ 1 ] );
		assertEquals( caCert( "root/TestRootACA.cer" ), chain[ 2 ] );
		// The private exponent stored in the PFX equals the one in the saved key file.
		assertEquals( ( (RSAPrivateCrtKey) savedKey() ).getPrivateExponent(), ( (RSAPrivateCrtKey) store.getKey( alias, "pfx-pass".toCharArray() ) ).getPrivateExponent() );

		// A certificate for an unrelated public key does not match the saved private key, so the
		// job fails with wrong_pair after the key file is chosen.
		response = TestProgram.postAsync( "/generatePfx", TestProgram.jws( Map.of( "pfxData", pem( issue( TestProgram.rsa( 2048 ).getPublic() ) ) ) ) );
		newPassword( "pfx-pass", "pfx-pass" );
		Dialogs.chooseFile( "Изберете файл съдържащ PRIVATE KEY", KEY_FILE );
		SigningTest.assertError( "wrong_pair", response.get() );

		// three pairs that do not match end the job
		response = TestProgram.postAsync( "/generatePfx", TestProgram.jws( Map.of( "pfxData", pem( issued ) ) ) );
		// Three mismatched confirmations in a row; the response then arrives within 30 seconds
		// with the confirm_pin text, and no file dialog is answered.
		for( int i = 0; i < 3; i++ )
		{
			newPassword( "pfx-pass", "pfx-pass" + i );
			Thread.sleep( 500 );
		}
		SigningTest.assertError( "confirm_pin", response.get( 30, TimeUnit.SECONDS ) );
	}

	private static void newPassword( String password, String again ) throws Exception
	{
		Dialogs.waitFor( "#newPasswordFld" ).fill( "#newPasswordFld", password ).fill( "#newPasswordFld2", again ).press( "#getPinBtn" );
	}

	/** The key file: Base64 of the PKCS#8 private key. */
	private static PrivateKey savedKey() throws Exception
	{
		// trim drops whitespace such as a trailing newline before the Base64 text is decoded.
		return KeyFactory.getInstance( "RSA" ).generatePrivate( new PKCS8EncodedKeySpec( Base64.getDecoder().decode( Files.readString( KEY_FILE ).trim() ) ) );
	}

	/** A certificate of the test operational CA for the key. */
	private static X509Certificate issue( PublicKey key ) throws Exception
	{
		// Keeps the subject of the first test's request and takes the key as given, so the
		// certificate matches the saved key or, for an unrelated key, does not.
		return TestProgram.issuedByTestAca( csr.getSubject().toString(), key, new Date(), null, null );
	}

	private static X509Certificate caCert( String file ) throws Exception
	{
		// Certificates are read from CA's oper and root subfolders, as named by the callers.
		try( InputStream in = Files.newInputStream( CA.resolve( file ) ) )
		{
			return (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( in );
		}
	}

	private static String pem( X509Certificate certificate ) throws Exception
	{
		java.io.StringWriter text = new java.io.StringWriter();
		try( JcaPEMWriter writer = new JcaPEMWriter( text ) )
		{
			writer.writeObject( certificate );
		}
		return text.toString();
	}
}
