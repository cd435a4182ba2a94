/*
 * Tests /getsigner and /sign with the PKCS11 sign API using the shared token's certificates.
 * signRequest plays the web server: it signs the two fixed CONTENTS with a server key and
 * certificate so the program can check the request before signing on the card, and
 * assertSignatures verifies each card signature against the signer certificate in content order.
 * Dialogs for choosing a certificate, confirming text and entering the PIN are answered from the
 * test thread while the response future waits. The server certificate is made lazily because the
 * test ACA that issues it exists only after TestProgram.start().
 */
package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.syriren.biss.all.AppConfiguration;

import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /getsigner and /sign with the sign API PKCS11: the certificates and keys of the card.
 */
class SigningTest
{
	/**
	 * The order of these two contents is the order of the signatures checked in assertSignatures.
	 */
	static final byte[][] CONTENTS = { "first document".getBytes(), "second document".getBytes() };

	/** The web server that signs the contents it sends, with a certificate of the test ACA. */
	static final KeyPair serverKeys;
	private static X509Certificate serverCert;

	static
	{
		try
		{
			// A static initializer cannot throw a checked exception, so a key generation failure
			// is wrapped and fails class loading.
			serverKeys = TestProgram.rsa( 2048 );
		}
		catch( Exception e )
		{
			throw new ExceptionInInitializerError( e );
		}
	}

	/** Issued once the program has started, which makes the test ACA. */
	static synchronized X509Certificate serverCert() throws Exception
	{
		// Synchronized so concurrent callers issue only one certificate; the first call must come
		// after the program has started.
		if( serverCert == null )
		{
			serverCert = TestProgram.issuedByTestAca( "CN=Web Server", serverKeys.getPublic(), new Date(), null, null );
		}
		return serverCert;
	}

	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
	}

	@Test
	void getSignerListsTheValidCertificatesOfTheCardAndGivesTheChosenChain() throws Exception
	{
		// Filtering by issuer Test CA lists the signer certificate but not the CA certificate
		// itself.
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/getsigner", "{\"selector\":{\"issuers\":[\"Test CA\"]}}" );
		Dialogs choose = Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_choose_cert" ) );
		assertTrue( choose.texts().contains( "] Test Signer [" ), choose.texts() );
		assertFalse( choose.texts().contains( "] Test CA [" ) );
		choose.select( "#listView", "Test Signer" ).press( "#selectBtn" );
		JsonObject body = json( response.get() );
		// The chain returned is the chosen certificate alone, Base64 DER.
		assertEquals( List.of( encode( TestProgram.signerCert.getEncoded() ) ), new Gson().fromJson( body.get( "chain" ), List.class ) );

		response = TestProgram.postAsync( "/getsigner", "{}" );
		// Closing the chooser without a choice ends the request with user-canceled.
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_choose_cert" ) ).close();
		assertError( "error.user-canceled", response.get() );

		// another job's dialog, answered first, leaves this one waiting for its user
		response = TestProgram.postAsync( "/getsigner", "{}" );
		choose = Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_choose_cert" ) );
		// A second job, signing by label as admin, opens its PIN dialog while the chooser is still
		// open.
		CompletableFuture<HttpResponse<String>> other = TestProgram.postAsync( "/signByCertLabel", TestProgram.jwsAdmin( Map.of( "vendorName", "jcop",
				"serNum", TestProgram.serialOf( TestProgram.tokenLabel ), "label", "signer", "hashAlg", "SHA256", "dataForSign", "data" ) ) );
		Dialogs.waitFor( "#passwordFld" ).fill( "#passwordFld", TestProgram.PIN ).press( "#getPinBtn" );
		assertEquals( 200, other.get().statusCode(), other.get().body() );
		// Half a second lets a wrongly completed first request show up as done before the check.
		Thread.sleep( 500 );
		assertFalse( response.isDone() );
		choose.select( "#listView", "Test Signer" ).press( "#selectBtn" );
		assertEquals( 200, response.get().statusCode(), response.get().body() );
	}

	@Test
	void theSelectorFiltersTheCertificates() throws Exception
	{
		// An unknown issuer, an AKI of 0102 and keyCertSign match no card certificate, while
		// signing is refused as an unknown key usage name.
		assertError( "error.no-certs-found", TestProgram.post( "/getsigner", "{\"selector\":{\"issuers\":[\"Other CA\"]}}" ) );
		assertError( "error.no-certs-found", TestProgram.post( "/getsigner", "{\"selector\":{\"akis\":[\"0102\"]}}" ) );
		assertError( "error.no-certs-found", TestProgram.post( "/getsigner", "{\"selector\":{\"keyUsages\":[\"keyCertSign\"]}}" ) );
		assertError( "error.request.unsupported-keyusage-filter", TestProgram.post( "/getsigner", "{\"selector\":{\"keyUsages\":[\"signing\"]}}" ) );
	}

	@Test
	void signConfirmsAsksThePinAndSignsEveryContent() throws Exception
	{
		// With a confirm text the program first shows it for approval and only then asks for the
		// PIN.
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/sign", signRequest( TestProgram.signerCert, serverKeys.getPrivate(), "Contract 42" ) );
		Dialogs confirm = Dialogs.waitFor( AppConfiguration.getLocalizedText( "confirm_text_title" ) );
		assertTrue( confirm.texts().contains( "Contract 42" ) );
		confirm.press( "#okBtn" );
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_pin_window" ) ).fill( "#passwordFld", TestProgram.PIN ).press( "#getPinBtn" );
		assertSignatures( json( response.get() ), TestProgram.signerCert );

		// the contents signed by the server with SHA384withRSA, signed on the card with SHA384
		response = TestProgram.postAsync( "/sign", signRequest( TestProgram.signerCert, serverCert(), serverKeys.getPrivate(), null, "SHA384" ) );
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_pin_window" ) ).fill( "#passwordFld", TestProgram.PIN ).press( "#getPinBtn" );
		assertSignatures( json( response.get() ), TestProgram.signerCert, "SHA384" );

		// no signer's certificate in the request: the user chooses one
		response = TestProgram.postAsync( "/sign", signRequest( null, serverKeys.getPrivate(), null ) );
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_choose_cert" ) ).select( "#listView", "Test Signer" ).press( "#selectBtn" );
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_pin_window" ) ).fill( "#passwordFld", TestProgram.PIN ).press( "#getPinBtn" );
		assertSignatures( json( response.get() ), TestProgram.signerCert );
	}

	@Test
	void signRefusesForgedContentsAnUnconfirmedTextAndAnExpiredCertificate() throws Exception
	{
		// Contents signed by an unrelated key fail against the server certificate.
		assertError( "error.request.signature-not-valid", TestProgram.post( "/sign", signRequest( TestProgram.signerCert, TestProgram.rsa( 2048 ).getPrivate(), null ) ) );
		// A self-signed server certificate, not issued by the test ACA, is refused.
		X509Certificate selfSigned = TestProgram.certificate( "CN=Web Server", serverKeys, "CN=Web Server", false, null, new Date() );
		assertError( "error.request.certificate-not-valid",
				TestProgram.post( "/sign", signRequest( TestProgram.signerCert, selfSigned, serverKeys.getPrivate(), null, "SHA256" ) ) );

		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/sign", signRequest( TestProgram.signerCert, serverKeys.getPrivate(), "Contract 43" ) );
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "confirm_text_title" ) ).press( "#cancelBtn" );
		assertError( "error.hash-not-confirmed", response.get() );

		// The long literal keeps the product, 63072000000 ms, from overflowing int; the
		// certificate is dated two years back and the test expects it refused as not valid.
		X509Certificate expired = TestProgram.certificate( "CN=Test Signer", TestProgram.signerKeys, "CN=Test CA", false, TestProgram.caKeys,
				new Date( System.currentTimeMillis() - 2 * 365L * 86400000 ) );
		assertError( "valid.cert.msg", TestProgram.post( "/sign", signRequest( expired, serverKeys.getPrivate(), null ) ) );
	}

	/** A /sign body for CONTENTS, signed (SHA256withRSA) by serverKey as serverCert; no signer leaves the choice to the user. */
	static String signRequest( X509Certificate signer, PrivateKey serverKey, String confirmText ) throws Exception
	{
		return signRequest( signer, serverCert(), serverKey, confirmText, "SHA256" );
	}

	/** A /sign body for CONTENTS with the hash algorithm hash, signed by serverKey as server with it. */
	static String signRequest( X509Certificate signer, X509Certificate server, PrivateKey serverKey, String confirmText, String hash ) throws Exception
	{
		Map<String, Object> request = new HashMap<>();
		// A null signer is put as a null value in the map.
		request.put( "signerCertificate", signer == null ? null : encode( signer.getEncoded() ) );
		request.put( "contents", List.of( encode( CONTENTS[ 0 ] ), encode( CONTENTS[ 1 ] ) ) );
		request.put( "hashAlgorithm", hash );
		request.put( "signedContentsCert", encode( server.getEncoded() ) );
		// One server signature per content, in the same order, with hash+"withRSA", so SHA256
		// gives SHA256withRSA.
		request.put( "signedContents", List.of( encode( sign( serverKey, CONTENTS[ 0 ], hash ) ), encode( sign( serverKey, CONTENTS[ 1 ], hash ) ) ) );
		request.put( "confirmText", confirmText );
		return new Gson().toJson( request );
	}

	static void assertSignatures( JsonObject body, X509Certificate signer ) throws Exception
	{
		assertSignatures( body, signer, "SHA256" );
	}

	static void assertSignatures( JsonObject body, X509Certificate signer, String hash ) throws Exception
	{
		JsonArray signatures = body.getAsJsonArray( "signatures" );
		// The program must return exactly one signature per content.
		assertEquals( CONTENTS.length, signatures.size(), body.toString() );
		for( int i = 0; i < CONTENTS.length; i++ )
		{
			Signature verifier = Signature.getInstance( hash + "withRSA" );
			// Verification uses the public key of the signer certificate, with the same algorithm
			// name the request used.
			verifier.initVerify( signer );
			verifier.update( CONTENTS[ i ] );
			assertTrue( verifier.verify( Base64.getDecoder().decode( signatures.get( i ).getAsString() ) ) );
		}
	}

	static void assertError( String key, HttpResponse<String> response )
	{
		assertEquals( 500, response.statusCode(), response.body() );
		assertEquals( AppConfiguration.getLocalizedText( key ), json( response ).get( "reasonText" ).getAsString() );
	}

	static JsonObject json( HttpResponse<String> response )
	{
		return new Gson().fromJson( response.body(), JsonObject.class );
	}

	private static byte[] sign( PrivateKey key, byte[] content, String hash ) throws Exception
	{
		Signature signature = Signature.getInstance( hash + "withRSA" );
		signature.initSign( key );
		signature.update( content );
		return signature.sign();
	}

	private static String encode( byte[] bytes )
	{
		return Base64.getEncoder().encodeToString( bytes );
	}
}
