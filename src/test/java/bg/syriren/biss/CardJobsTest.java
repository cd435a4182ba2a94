/*
 * Runs the card jobs against the default token. They cover reading the serial number, choosing
 * between two cards or cancelling the choice, and generating a key pair with its PKCS#10 request
 * after first a wrong and then a right PIN. They also cover signing by certificate label. Jobs
 * that wait for the user are posted asynchronously and completed by answering the program's
 * windows through Dialogs. The last test sends altered, incomplete, dated or non-admin requests
 * and a serial with no card, and checks the error text of each.
 */
package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import bg.syriren.biss.all.AppConfiguration;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The card jobs of the card layer, on the SoftHSM2 token behind the reader stand-in.
 */
class CardJobsTest
{
	private static String serial;

	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
		// The serial number is read once through the program itself, so later requests can name
		// this card.
		serial = body( TestProgram.post( "/getSerialNumber", TestProgram.jws( Map.of( "vendor", "" ) ) ) ).get( "cardSerialNumber" ).getAsString();
	}

	@Test
	void serialNumberOfTheOnlyCard() throws Exception
	{
		HttpResponse<String> response = TestProgram.post( "/getSerialNumber", TestProgram.jws( Map.of( "vendor", "" ) ) );
		JsonObject body = new Gson().fromJson( response.body(), JsonObject.class );
		assertEquals( 200, response.statusCode(), response.body() );
		// The default token is reported as vendor jcop with a 2048-bit key size.
		assertEquals( "jcop", body.get( "vendor" ).getAsString() );
		assertEquals( 2048, body.get( "keySize" ).getAsInt() );
		assertEquals( TestProgram.serialOf( TestProgram.tokenLabel ), body.get( "cardSerialNumber" ).getAsString() );
	}

	@Test
	void twoCardsTheUserChoosesOneOrCancels() throws Exception
	{
		String second = TestProgram.newToken( "card2" );
		// Two readers with the same ATR make the program show a card chooser; the finally block
		// restores the single default reader even when an assertion fails.
		TestProgram.setReaders( Map.of( TestProgram.slotDescription, TestProgram.ATR, second, TestProgram.ATR ) );
		try
		{
			CompletableFuture<HttpResponse<String>> chosen = TestProgram.postAsync( "/getSerialNumber", TestProgram.jws( Map.of( "vendor", "jcop" ) ) );
			// The row is found by text containing the slot description followed by the token
			// label.
			Dialogs.waitFor( "#listView" ).select( "#listView", second + " card2" ).press( "#selectBtn" );
			String serial2 = body( chosen.get() ).get( "cardSerialNumber" ).getAsString();
			assertEquals( TestProgram.serialOf( "card2" ), serial2 );

			CompletableFuture<HttpResponse<String>> cancelled = TestProgram.postAsync( "/getSerialNumber", TestProgram.jws( Map.of( "vendor", "jcop" ) ) );
			// Closing the chooser window instead of pressing select ends the job with the
			// user-canceled error.
			Dialogs.waitFor( "#listView" ).close();
			assertError( cancelled.get(), "error.user-canceled" );
		}
		finally
		{
			TestProgram.setReaders( Map.of( TestProgram.slotDescription, TestProgram.ATR ) );
		}
	}

	@Test
	void spkacAsksThePinUntilRightAndGivesAVerifiedRequest() throws Exception
	{
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/genSPKAC",
				TestProgram.jws( Map.of( "vendorName", "jcop", "serialNum", serial, "keySize", 2048 ) ) );
		// A wrong PIN first; the pause lets the answered dialog close, so the next waitFor finds
		// the dialog shown again with the wrong-PIN text.
		Dialogs.waitFor( "#passwordFld" ).fill( "#passwordFld", "0000" ).press( "#getPinBtn" );
		Thread.sleep( 500 );
		Dialogs again = Dialogs.waitFor( "#passwordFld" );
		assertTrue( again.texts().contains( AppConfiguration.getLocalizedText( "wrong_pin_text" ) ) );
		again.fill( "#passwordFld", TestProgram.PIN ).press( "#getPinBtn" );

		// The returned request's signature is checked with the public key it carries.
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest( Base64.getDecoder().decode( body( response.get() ).get( "pkcs10Data" ).getAsString() ) );
		assertTrue( csr.isSignatureValid( new JcaContentVerifierProviderBuilder().build( csr.getSubjectPublicKeyInfo() ) ) );
		// Splitting on the header gives one more part than there are private key objects, so more
		// than two parts means at least two keys and the new key sits next to the existing one.
		assertTrue( TestProgram.listObjects( TestProgram.tokenLabel, TestProgram.PIN ).split( "Private Key Object" ).length > 2 );
	}

	@Test
	void signByCertificateLabel() throws Exception
	{
		// The admin form of jws is needed here, since a plain jws for the same job is refused with
		// insufficient privileges below.
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/signByCertLabel", TestProgram.jwsAdmin(
				Map.of( "vendorName", "jcop", "serNum", serial, "label", "signer", "hashAlg", "SHA256", "dataForSign", "data to sign" ) ) );
		Dialogs.waitFor( "#passwordFld" ).fill( "#passwordFld", TestProgram.PIN ).press( "#getPinBtn" );

		// The signature must verify with TestProgram.signerCert, so the key under label signer on
		// the token is that certificate's key.
		Signature verifier = Signature.getInstance( "SHA256withRSA" );
		verifier.initVerify( TestProgram.signerCert );
		verifier.update( "data to sign".getBytes() );
		assertTrue( verifier.verify( Base64.getDecoder().decode( body( response.get() ).get( "pkcs1Signature" ).getAsString() ) ) );
	}

	@Test
	void requestsThatDoNotCheckOutAreRefused() throws Exception
	{
		Map<String, Object> request = Map.of( "vendorName", "jcop", "serNum", serial, "label", "signer", "hashAlg", "SHA256", "dataForSign", "x" );
		// Replaces the eight characters after the first dot, so the text no longer matches what
		// was signed.
		String forged = TestProgram.jwsAdmin( request ).replaceFirst( "\\.([A-Za-z0-9_-]{8})", ".AAAAAAAA" );
		assertError( TestProgram.post( "/signByCertLabel", forged ), "error.request.mandatory-params" );
		// Built with null for both extra arguments; it is refused with the same mandatory-params
		// text.
		assertError( TestProgram.post( "/signByCertLabel", TestProgram.jws( request, null, null ) ), "error.request.mandatory-params" );
		// Two years in milliseconds: 2 × 365 × 86,400,000 = 63,072,000,000, and the long literal
		// keeps the product from overflowing int.
		Date twoYearsAgo = new Date( System.currentTimeMillis() - 2 * 365L * 86400000 );
		assertError( TestProgram.post( "/signByCertLabel", TestProgram.jws( request, "1.3.6.1.4.1.15862.200", TestProgram.ADMIN_TEXT, twoYearsAgo ) ),
				"error.request.mandatory-params" );
		// The same request in plain jws form passes these checks but lacks the admin rights the
		// job needs.
		assertError( TestProgram.post( "/signByCertLabel", TestProgram.jws( request ) ), "error.insufficient-privileges" );
		// A serial number of 0000 matches no card.
		assertError( TestProgram.post( "/genSPKAC", TestProgram.jws( Map.of( "vendorName", "jcop", "serialNum", "0000" ) ) ), "error.no-card-found" );
	}

	private static JsonObject body( HttpResponse<String> response )
	{
		assertEquals( 200, response.statusCode(), response.body() );
		return new Gson().fromJson( response.body(), JsonObject.class );
	}

	private static void assertError( HttpResponse<String> response, String key )
	{
		JsonObject error = new Gson().fromJson( response.body(), JsonObject.class );
		// The insufficient-privileges text is compared as a fixed English string rather than a
		// localized one.
		String text = "error.insufficient-privileges".equals( key ) ? "Insufficient privileges" : AppConfiguration.getLocalizedText( key );
		assertEquals( text, error.get( "reasonText" ).getAsString(), response.body() );
	}
}
