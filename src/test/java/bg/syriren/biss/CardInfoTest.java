/*
 * Creates a token named info holding two RSA key pairs, labelled first and second, each with a
 * certificate issued under CN=Test CA. It then lists only that token's slot as a reader, so every
 * request in this class reaches it. /getInfo is posted asynchronously because its answer only
 * comes after the PIN dialog is filled through Dialogs. /getCertInfo and /chainFound are posted
 * synchronously, with no dialog. After all tests the reader list goes back to the default slot.
 */
package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import bg.syriren.biss.all.AppConfiguration;

import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Card information: /getInfo, /getCertInfo and the request checks of /chainFound, on a token of
 * its own holding two key pairs with certificates.
 */
class CardInfoTest
{
	private static final String TOKEN = "info";
	/**
	 * After the setup loop this holds the certificate of the last pair, labelled second, which
	 * certificateInfoBySerialNumber looks up by serial number.
	 */
	private static X509Certificate second;
	private static String serial;

	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
		String slot = TestProgram.newToken( TOKEN );
		for( String label : new String[] { "first", "second" } )
		{
			KeyPair keys = TestProgram.rsa( 2048 );
			second = TestProgram.certificate( "CN=Holder " + label, keys, "CN=Test CA", false, TestProgram.caKeys, new Date() );
			// IDs 11 and 12 keep the two pairs apart on the token; each certificate is stored
			// under the same label as its keys.
			TestProgram.importKeyPair( TOKEN, label, label.equals( "first" ) ? "11" : "12", keys, second );
		}
		serial = TestProgram.serialOf( TOKEN );
		// With only this slot listed, requests find the token without a card choice dialog.
		TestProgram.setReaders( Map.of( slot, TestProgram.ATR ) );
	}

	@AfterAll
	static void restoreReaders()
	{
		// Puts back the default token's slot for the test classes that follow.
		TestProgram.setReaders( Map.of( TestProgram.slotDescription, TestProgram.ATR ) );
	}

	@Test
	void infoOfTheCardAfterItsPin() throws Exception
	{
		// The request is sent without waiting, because the response arrives only after the PIN
		// dialog below is answered.
		CompletableFuture<HttpResponse<String>> pending = TestProgram.postAsync( "/getInfo", TestProgram.jws( Map.of( "vendorName", "jcop", "serNum", serial ) ) );
		Dialogs.waitFor( "#passwordFld" ).fill( "#passwordFld", TestProgram.PIN ).press( "#getPinBtn" );
		HttpResponse<String> response = pending.get();
		assertEquals( 200, response.statusCode(), response.body() );
		JsonObject info = new Gson().fromJson( response.body(), JsonObject.class );
		assertEquals( TOKEN, info.get( "tokenLabel" ).getAsString() );
		assertEquals( serial, info.get( "cardSerialNumber" ).getAsString() );
		assertEquals( "SoftHSM project", info.get( "manufacturerId" ).getAsString() );
		assertEquals( "SoftHSM v2", info.get( "model" ).getAsString() );
		assertNotNull( info.get( "freePrivateMemory" ) );
		JsonArray pairs = info.getAsJsonArray( "cardData" );
		// One entry per imported pair, each carrying private key data next to its certificate
		// info.
		assertEquals( 2, pairs.size() );
		Map<String, String> issuers = new HashMap<>();
		pairs.forEach( pair -> {
			JsonObject cert = pair.getAsJsonObject().getAsJsonObject( "certInfo" );
			assertNotNull( pair.getAsJsonObject().get( "privateKeyData" ) );
			issuers.put( cert.get( "certLabel" ).getAsString(), cert.get( "issueName" ).getAsString() );
		} );
		// Here issueName holds only the common name, while /getCertInfo below returns the full DN,
		// CN=Test CA.
		assertEquals( Map.of( "first", "Test CA", "second", "Test CA" ), issuers );
	}

	@Test
	void certificateInfoBySerialNumber() throws Exception
	{
		// An empty vendorName and the certificate's serial number in decimal are enough to find
		// it, and no PIN is asked.
		HttpResponse<String> response = TestProgram.post( "/getCertInfo",
				TestProgram.jws( Map.of( "vendorName", "", "serNum", second.getSerialNumber().toString() ) ) );
		assertEquals( 200, response.statusCode(), response.body() );
		JsonObject info = new Gson().fromJson( response.body(), JsonObject.class );
		assertEquals( "CN=Holder second", info.get( "subjectName" ).getAsString() );
		assertEquals( "CN=Test CA", info.get( "issueName" ).getAsString() );
		assertEquals( second.getSerialNumber().toString(), info.get( "serialNumber" ).getAsString() );
		// Validity dates are compared as epoch milliseconds.
		assertEquals( second.getNotBefore().getTime(), info.get( "notBefore" ).getAsLong() );
		assertEquals( second.getNotAfter().getTime(), info.get( "notAfter" ).getAsLong() );

		// Leaving out serNum gets the mandatory-params message.
		assertError( TestProgram.post( "/getCertInfo", TestProgram.jws( Map.of( "vendorName", "" ) ) ), "error.request.mandatory-params" );
	}

	@Test
	void chainFoundChecksTheKeyIdentifier() throws Exception
	{
		// These bodies are plain JSON rather than jws; a keyIdentifier of ABCD is refused as a bad
		// type, and a body without it as missing a mandatory parameter.
		assertError( TestProgram.post( "/chainFound", "{\"keyIdentifier\":\"ABCD\",\"store\":\"CA\"}" ), "error.request.bad-type" );
		assertError( TestProgram.post( "/chainFound", "{\"store\":\"CA\"}" ), "error.request.mandatory-params" );
	}

	private static void assertError( HttpResponse<String> response, String key )
	{
		JsonObject error = new Gson().fromJson( response.body(), JsonObject.class );
		// Errors come back as status 500, with the text from the program's resource bundle in
		// reasonText.
		assertEquals( 500, response.statusCode(), response.body() );
		assertEquals( AppConfiguration.getBundle().getString( key ), error.get( "reasonText" ).getAsString() );
	}
}
