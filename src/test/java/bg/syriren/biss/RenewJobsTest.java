/*
 * Drives certificate renewal through /renew and /v2/renew on a token built per test by token(),
 * which imports a known key pair and certificate and then puts that token alone in the readers.
 * Each accepted call opens a PIN dialog that answered() fills before awaiting the response. One
 * test checks the signed declaration and CSR of a renewal for the same key and then the
 * certificate replacement; another checks a rekey that makes a new key pair; a third checks the
 * refusal of an unknown status. Response fields come Base64-encoded twice and are unwrapped by
 * twice(); the token's contents are read back with pkcs11-tool through onlyCertificate and id.
 */
package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.syriren.biss.all.AppConfiguration;
import bg.syriren.biss.all.SmartCardTokenManager;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Certificate renewal on the card (issue 8), each job on a token of its own in the only reader.
 */
class RenewJobsTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
	}

	@AfterEach
	void restoreReaders()
	{
		TestProgram.setReaders( Map.of( TestProgram.slotDescription, TestProgram.ATR ) );
	}

	@Test
	void renewSignsTheDeclarationWithACsrForTheSameKeyThenReplacesTheCertificate() throws Exception
	{
		// the key pair the program keeps for the certificate: CKA_ID and label derived from it
		KeyPair keys = TestProgram.rsa( 2048 );
		X509Certificate old = TestProgram.certificate( "CN=Renew Holder", keys, "CN=Test CA", false, TestProgram.caKeys, new Date() );
		// The program's own label for this certificate; the CKA_ID is the hex of that label's
		// default-charset bytes, so a label "ab" gives 6162.
		String keyId = new SmartCardTokenManager().keyIdForCertificate( old );
		token( "renew", keyId, HexFormat.of().formatHex( keyId.getBytes() ), keys, old );

		Map<String, String> request = renewRequest( old, "WAIT_FOR_RENEW_REQUEST" );
		JsonObject body = answered( TestProgram.postAsync( "/renew", TestProgram.jws( request ) ) );
		// The PKCS#7 is Base64 twice over; its first signer must verify with the old certificate,
		// so it was signed with the card key behind it.
		CMSSignedData pkcs7 = new CMSSignedData( twice( body, "pkcs7Data" ) );
		SignerInformation signer = pkcs7.getSignerInfos().getSigners().iterator().next();
		assertTrue( signer.verify( new JcaSimpleSignerInfoVerifierBuilder().build( old ) ) );
		String declaration = new String( (byte[]) pkcs7.getSignedContent().getContent(), StandardCharsets.UTF_8 );
		// The declaration starts with a fixed header and the holder's CN, carries
		// renew_start_date_lat from getJNLPParams and the restriction flag, and ends with
		// getRenewData's pairs as a map.
		assertTrue( declaration.startsWith( "ИНФОРМАЦИЯ ЗА ЕЛЕКТРОННИЯ ПОДПИС CN=Renew Holder" ), declaration );
		assertTrue( declaration.contains( "01.02.2027" ) && declaration.contains( "ограничен достъп: ДА" ) && declaration.endsWith( "{access_restriction=true, invoice=Test Ltd}" ), declaration );
		// A renewal keeps the key: the CSR holds the same public key as the old certificate.
		assertArrayEquals( keys.getPublic().getEncoded(), csrKey( body ).getEncoded() );

		X509Certificate renewed = TestProgram.certificate( "CN=Renew Holder", keys, "CN=Test CA", false, TestProgram.caKeys, new Date() );
		// The request is a HashMap so these puts replace the earlier values; the certificate goes
		// in Base64 and then through encoded() like the rest.
		request.put( "getRenewCert", encoded( Base64.getEncoder().encodeToString( renewed.getEncoded() ) ) );
		request.put( "getRenewStatus", encoded( "WAIT_FOR_CARD_UPDATE" ) );
		answered( TestProgram.postAsync( "/renew", TestProgram.jws( request ) ) );
		// After the card update the token holds exactly one certificate, the renewed one.
		assertArrayEquals( renewed.getEncoded(), onlyCertificate( "renew" ) );
	}

	@Test
	void rekeyMakesANewKeyPairThenWritesTheCertificateNextToIt() throws Exception
	{
		KeyPair keys = TestProgram.rsa( 2048 );
		X509Certificate old = TestProgram.certificate( "CN=Rekey Holder", keys, "CN=Test CA", false, TestProgram.caKeys, new Date() );
		// Here the key has label signer and ID 01, unlike the renewal test.
		token( "rekey", "signer", "01", keys, old );

		String oldCert = Base64.getEncoder().encodeToString( old.getEncoded() );
		// /v2/renew takes the certificate Base64 once and the status as plain text.
		JsonObject body = answered( TestProgram.postAsync( "/v2/renew", TestProgram.jws( Map.of( "oldCert", oldCert, "status", "REKEY_REQUEST" ) ) ) );
		PublicKey newKey = csrKey( body );
		// A rekey must put a fresh public key in the CSR.
		assertFalse( Arrays.equals( keys.getPublic().getEncoded(), newKey.getEncoded() ) );

		// The test only knows the CSR's public key, so the pair passed has a null private key.
		X509Certificate rekeyed = TestProgram.certificate( "CN=Rekey Holder", new KeyPair( newKey, null ), "CN=Test CA", false, TestProgram.caKeys, new Date() );
		answered( TestProgram.postAsync( "/v2/renew", TestProgram.jws( Map.of( "oldCert", oldCert, "newCert",
				Base64.getEncoder().encodeToString( rekeyed.getEncoded() ), "status", "REKEY_UPDATE" ) ) ) );
		assertArrayEquals( rekeyed.getEncoded(), onlyCertificate( "rekey" ) );
		// the old keys are gone; the certificate has the new key pair's ID
		String objects = TestProgram.listObjects( "rekey", TestProgram.PIN );
		// Splitting on the marker gives one more piece than its occurrences, so one private key
		// object means two pieces.
		assertEquals( 1, objects.split( "Private Key Object" ).length - 1, objects );
		// The certificate must be stored under the new private key's ID.
		assertEquals( id( objects, "Private Key Object" ), id( objects, "Certificate Object" ) );
	}

	@Test
	void anUnsupportedStatusIsRefused() throws Exception
	{
		// REVOKED is refused before any dialog on both endpoints, so plain synchronous posts are
		// used.
		Map<String, String> request = renewRequest( TestProgram.signerCert, "REVOKED" );
		assertUnsupported( TestProgram.post( "/renew", TestProgram.jws( request ) ) );
		assertUnsupported( TestProgram.post( "/v2/renew", TestProgram.jws( Map.of( "oldCert",
				Base64.getEncoder().encodeToString( TestProgram.signerCert.getEncoded() ), "status", "REVOKED" ) ) ) );
	}

	private static void token( String label, String keyLabel, String keyId, KeyPair keys, X509Certificate cert ) throws Exception
	{
		String slot = TestProgram.newToken( label );
		TestProgram.importKeyPair( label, keyLabel, keyId, keys, cert );
		TestProgram.setReaders( Map.of( slot, TestProgram.ATR ) );
	}

	/** A /renew request: its values Base64 text, the certificate Base64 once more. */
	private static Map<String, String> renewRequest( X509Certificate old, String status ) throws Exception
	{
		Map<String, String> request = new HashMap<>();
		// Every value is Base64 of UTF-8 text; getJNLPParams and getRenewData are query strings of
		// key=value pairs.
		request.put( "init_args", encoded( "cert_csp=Test CSP" ) );
		request.put( "getJNLPParams", encoded( "renew=true&rekey=false&renew_start_date_lat=01.02.2027" ) );
		request.put( "getRenewData", encoded( "access_restriction=true&invoice=Test Ltd" ) );
		request.put( "getCertOnCard", encoded( Base64.getEncoder().encodeToString( old.getEncoded() ) ) );
		request.put( "getRenewStatus", encoded( status ) );
		return request;
	}

	/** The user enters the PIN for the certificate; the answer must be OK. */
	private static JsonObject answered( CompletableFuture<HttpResponse<String>> response ) throws Exception
	{
		Dialogs.waitFor( "#passwordFld" ).fill( "#passwordFld", TestProgram.PIN ).press( "#getPinBtn" );
		// The future is already complete here, so get() returning several times costs nothing.
		assertEquals( 200, response.get().statusCode(), response.get().body() );
		return new Gson().fromJson( response.get().body(), JsonObject.class );
	}

	/** The request's public key, after checking the request is signed by its key. */
	private static PublicKey csrKey( JsonObject body ) throws Exception
	{
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest( twice( body, "pkcs10Data" ) );
		// A CSR is signed by its own key, so its own public key must verify it.
		assertTrue( csr.isSignatureValid( new JcaContentVerifierProviderBuilder().build( csr.getSubjectPublicKeyInfo() ) ) );
		return csr.getPublicKey();
	}

	private static byte[] onlyCertificate( String token ) throws Exception
	{
		String objects = TestProgram.listObjects( token, TestProgram.PIN );
		assertEquals( 1, objects.split( "Certificate Object" ).length - 1, objects );
		Path der = Files.createTempFile( TestProgram.WORK, "cert", ".der" );
		// Reads the certificate by the ID from the listing into a temporary DER file under
		// TestProgram.WORK.
		TestProgram.pkcs11Tool( token, "--read-object", "--type", "cert", "--id", id( objects, "Certificate Object" ), "--output-file", der.toString() );
		return Files.readAllBytes( der );
	}

	/** The ID of the first object of the kind in pkcs11-tool's list. */
	private static String id( String objects, String kind )
	{
		// Starts at the first object of the kind and takes the hex after its first ID; given
		// "Certificate Object ... ID: 01 ..." it returns 01. A kind absent from the list makes
		// substring throw.
		return objects.substring( objects.indexOf( kind ) ).replaceAll( "(?s)^.*?ID:\\s+(\\p{XDigit}+).*$", "$1" );
	}

	private static void assertUnsupported( HttpResponse<String> response )
	{
		assertEquals( 500, response.statusCode() );
		assertEquals( AppConfiguration.getLocalizedText( "error.renew.cert-status-unsupported" ),
				new Gson().fromJson( response.body(), JsonObject.class ).get( "reasonText" ).getAsString() );
	}

	private static byte[] twice( JsonObject body, String name )
	{
		// The outer decode yields the Base64 text, the inner one the raw bytes.
		return Base64.getDecoder().decode( Base64.getDecoder().decode( body.get( name ).getAsString() ) );
	}

	private static String encoded( String value )
	{
		return Base64.getEncoder().encodeToString( value.getBytes( StandardCharsets.UTF_8 ) );
	}
}
