/*
 * Works on a token named keys holding three RSA pairs: kept and gone with certificates, and bare
 * without one, under IDs 21, 22 and 23. Each test posts its job through withPin, which adds this
 * token's vendor and serial and answers the PIN dialog. The test then checks the token's object
 * listing with regular expressions built by count. During the class the reader list shows only
 * this token, and afterwards it returns to the default slot.
 */
package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.syriren.biss.all.AppConfiguration;

import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Card keys and certificates: /genRSAPair, /delRSAPair, /delCert, /writeCertSC, on a token of its
 * own, checked by the token's objects afterwards.
 */
class CardKeysTest
{
	private static final String TOKEN = "keys";
	/**
	 * Keeps each label's key pair so a certificate for bare can later be made from its own public
	 * key.
	 */
	private static final Map<String, KeyPair> KEYS = new HashMap<>();
	private static String serial;

	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
		String slot = TestProgram.newToken( TOKEN );
		String[][] pairs = { { "kept", "21" }, { "gone", "22" }, { "bare", "23" } };
		for( String[] pair : pairs )
		{
			KEYS.put( pair[ 0 ], TestProgram.rsa( 2048 ) );
			// bare gets no certificate, so /writeCertSC has a key pair to attach one to.
			TestProgram.importKeyPair( TOKEN, pair[ 0 ], pair[ 1 ], KEYS.get( pair[ 0 ] ), pair[ 0 ].equals( "bare" ) ? null : certificate( pair[ 0 ], KEYS.get( pair[ 0 ] ) ) );
		}
		serial = TestProgram.serialOf( TOKEN );
		TestProgram.setReaders( Map.of( slot, TestProgram.ATR ) );
	}

	@AfterAll
	static void restoreReaders()
	{
		TestProgram.setReaders( Map.of( TestProgram.slotDescription, TestProgram.ATR ) );
	}

	@Test
	void generatesAPairUnderTheLabelAndKeepsAnExistingOne() throws Exception
	{
		// A 3072-bit pair is made under the label made.
		assertEquals( 200, withPin( "/genRSAPair", Map.of( "label", "made", "keySize", 3072 ) ).statusCode() );
		assertTrue( has( "Public Key Object; RSA 3072 bits", "made" ) && has( "Private Key Object; RSA", "made" ) );

		// Asking again under the same label with 2048 bits still leaves exactly one public key, of
		// 3072 bits, so the existing pair is kept, not replaced or doubled.
		assertEquals( 200, withPin( "/genRSAPair", Map.of( "label", "made", "keySize", 2048 ) ).statusCode() );
		assertEquals( 1, count( "Public Key Object; RSA \\d+ bits", "made" ) );
		assertTrue( has( "Public Key Object; RSA 3072 bits", "made" ) );
	}

	@Test
	void deletesThePairWithTheLabel() throws Exception
	{
		assertEquals( 200, withPin( "/delRSAPair", Map.of( "label", "gone" ) ).statusCode() );
		// The kind .* matches any object header followed by label gone, so zero means its keys and
		// certificate are all removed.
		assertEquals( 0, count( ".*", "gone" ) );
		assertTrue( has( "Private Key Object; RSA", "kept" ) && has( "Public Key Object; RSA 2048 bits", "bare" ) );
	}

	@Test
	void deletesTheCertificateAndKeepsItsKeys() throws Exception
	{
		assertEquals( 200, withPin( "/delCert", Map.of( "label", "kept" ) ).statusCode() );
		// Only the certificate object of kept is gone, and both of its keys remain.
		assertEquals( 0, count( "Certificate Object.*", "kept" ) );
		assertTrue( has( "Public Key Object; RSA 2048 bits", "kept" ) && has( "Private Key Object; RSA", "kept" ) );
	}

	@Test
	void writesACertificateNextToItsKeysOnly() throws Exception
	{
		// The certificate is made for bare's own public key and must appear under label bare with
		// ID 23, the ID of its keys.
		assertEquals( 200, withPin( "/writeCertSC", Map.of( "pemData", pem( certificate( "bare", KEYS.get( "bare" ) ) ) ) ).statusCode() );
		// The optional line between subject and ID allows one extra attribute line in the listing.
		assertTrue( Pattern.compile( "Certificate Object.*\\n\\s+label:\\s+bare\\n\\s+subject:\\s+DN: CN=bare\\n(.*\\n)?\\s+ID:\\s+23\\n" ).matcher( objects() ).find() );

		// A certificate for a fresh key pair that is not on the token is refused with the keypair
		// not-found message.
		HttpResponse<String> refused = withPin( "/writeCertSC", Map.of( "pemData", pem( certificate( "other", TestProgram.rsa( 2048 ) ) ) ) );
		assertEquals( 500, refused.statusCode() );
		assertEquals( AppConfiguration.getBundle().getString( "error.keypair.not-found" ), new Gson().fromJson( refused.body(), JsonObject.class ).get( "reasonText" ).getAsString() );
	}

	/** Sends the job for this token and answers its PIN dialog. */
	private static HttpResponse<String> withPin( String path, Map<String, Object> payload ) throws Exception
	{
		Map<String, Object> request = new HashMap<>( payload );
		// Added after the copy, so vendorName and serNum override any same keys in the payload.
		request.putAll( Map.of( "vendorName", "jcop", "serNum", serial ) );
		CompletableFuture<HttpResponse<String>> pending = TestProgram.postAsync( path, TestProgram.jws( request ) );
		Dialogs.waitFor( "#passwordFld" ).fill( "#passwordFld", TestProgram.PIN ).press( "#getPinBtn" );
		return pending.get();
	}

	private static X509Certificate certificate( String subject, KeyPair keys ) throws Exception
	{
		return TestProgram.certificate( "CN=" + subject, keys, "CN=Test CA", false, TestProgram.caKeys, new Date() );
	}

	private static String pem( X509Certificate certificate ) throws Exception
	{
		StringWriter text = new StringWriter();
		try( JcaPEMWriter writer = new JcaPEMWriter( text ) )
		{
			writer.writeObject( certificate );
		}
		return text.toString();
	}

	private static String objects() throws Exception
	{
		return TestProgram.listObjects( TOKEN, TestProgram.PIN );
	}

	private static boolean has( String kind, String label ) throws Exception
	{
		return count( kind, label ) > 0;
	}

	private static long count( String kind, String label ) throws Exception
	{
		// (?m) lets ^ and $ match at each line, so a hit is a header line starting with kind,
		// followed directly by a label line equal to label; for example kind "Public Key Object;
		// RSA 3072 bits" with label made. Both values are inserted as regex text, unquoted.
		return Pattern.compile( "(?m)^" + kind + "\\s*\\n\\s+label:\\s+" + label + "$" ).matcher( objects() ).results().count();
	}
}
