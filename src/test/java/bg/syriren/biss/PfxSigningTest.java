/*
 * Switches the program's sign API to PKCS12 and writes a PFX holding the test signer's key with
 * its certificate and the CA certificate. It then drives /getsigner and /sign through the file
 * chooser, the PFX password dialog and the certificate chooser. The configured PFX path is shared
 * program state. Each test sets the path it needs: null makes /getsigner open a file chooser
 * first, and a set path skips it. At the end the class clears the path and switches the sign API
 * back to PKCS11.
 */
package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.syriren.biss.all.AppConfiguration;
import bg.syriren.biss.all.KeyStoreType;

import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /getsigner and /sign with the sign API PKCS12: the signer's key and certificate in a PFX file.
 */
class PfxSigningTest
{
	static final String PASSWORD = "pfx-password";
	static final Path PFX = TestProgram.WORK.resolve( "signer.pfx" );

	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
		KeyStore store = KeyStore.getInstance( "PKCS12" );
		store.load( null, null );
		// The chain holds the signer certificate then the CA certificate, and the key entry uses
		// the same password as the store.
		store.setKeyEntry( "signer", TestProgram.signerKeys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { TestProgram.signerCert, TestProgram.caCert } );
		try( OutputStream out = Files.newOutputStream( PFX ) )
		{
			store.store( out, PASSWORD.toCharArray() );
		}
		// Later jobs read keys and certificates from a PFX file instead of the card.
		AppConfiguration.setSignApiType( KeyStoreType.PKCS12 );
	}

	@AfterAll
	static void restore()
	{
		AppConfiguration.setPfxPath( null );
		AppConfiguration.setSignApiType( KeyStoreType.PKCS11 );
	}

	@Test
	void getSignerOpensTheChosenPfxFileWithItsPassword() throws Exception
	{
		// With no stored path, /getsigner opens the file chooser first.
		AppConfiguration.setPfxPath( null );
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/getsigner", "{}" );
		Dialogs.chooseFile( AppConfiguration.getLocalizedText( "select_pfx_file" ), PFX );
		// A wrong password brings the PFX dialog back with the wrong-PIN text.
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_pfx_window" ) ).fill( "#passwordFld", "wrong" ).press( "#getPinBtn" );
		Thread.sleep( 500 );
		Dialogs again = Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_pfx_window" ) );
		assertTrue( again.texts().contains( AppConfiguration.getLocalizedText( "wrong_pin_text" ) ) );
		again.fill( "#passwordFld", PASSWORD ).press( "#getPinBtn" );
		// The signer's row is picked from the chooser by text.
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_choose_cert" ) ).select( "#listView", "Test Signer" ).press( "#selectBtn" );

		// Only the signer certificate comes back in chain, Base64-encoded, although the file also
		// stores the CA certificate.
		assertEquals( List.of( Base64.getEncoder().encodeToString( TestProgram.signerCert.getEncoded() ) ),
				new Gson().fromJson( SigningTest.json( response.get() ).get( "chain" ), List.class ) );
		Path settings = Path.of( AppConfiguration.getInstance().getSettingsPath() );
		// The chosen file is saved as a pfxPath entry in the settings file, which is read here as
		// UTF-16.
		assertTrue( new String( Files.readAllBytes( settings ), StandardCharsets.UTF_16 ).contains( "<entry key=\"pfxPath\">" + PFX + "</entry>" ) );
	}

	@Test
	void aPfxWithOpenCertificatesListsEachAndSignsWithTheChosenOne() throws Exception
	{
		// another signer's entry first; the certificates readable without the password
		KeyPair otherKeys = TestProgram.rsa( 2048 );
		KeyStore store = KeyStore.getInstance( "PKCS12" );
		store.load( null, null );
		store.setKeyEntry( "other", otherKeys.getPrivate(), PASSWORD.toCharArray(),
				new Certificate[] { TestProgram.certificate( "CN=Other Signer", otherKeys, "CN=Test CA", false, TestProgram.caKeys, new Date() ) } );
		store.setKeyEntry( "signer", TestProgram.signerKeys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { TestProgram.signerCert, TestProgram.caCert } );
		Path pfx = TestProgram.WORK.resolve( "two-signers.pfx" );
		// With certificate protection set to NONE the certificates can be read without the
		// password, so the chooser appears before any password dialog; finally clears the property
		// so later stores in this JVM use their default.
		System.setProperty( "keystore.pkcs12.certProtectionAlgorithm", "NONE" );
		try( OutputStream out = Files.newOutputStream( pfx ) )
		{
			store.store( out, PASSWORD.toCharArray() );
		}
		finally
		{
			System.clearProperty( "keystore.pkcs12.certProtectionAlgorithm" );
		}
		AppConfiguration.setPfxPath( pfx.toString() );

		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/getsigner", "{}" );
		Dialogs choose = Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_choose_cert" ) );
		// The window text is passed as the failure message to show what was listed.
		assertTrue( choose.texts().contains( "Other Signer" ) && choose.texts().contains( "Test Signer" ), choose.texts() );
		choose.select( "#listView", "Test Signer" ).press( "#selectBtn" );
		assertEquals( 200, response.get().statusCode(), response.get().body() );

		// Signing with the chosen certificate asks for the PFX password only now, and every
		// signature is checked against the signer certificate.
		response = TestProgram.postAsync( "/sign", SigningTest.signRequest( TestProgram.signerCert, SigningTest.serverKeys.getPrivate(), null ) );
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_pfx_window" ) ).fill( "#passwordFld", PASSWORD ).press( "#getPinBtn" );
		SigningTest.assertSignatures( SigningTest.json( response.get() ), TestProgram.signerCert );
	}

	@Test
	void signAsksThePfxPasswordAndSignsEveryContent() throws Exception
	{
		// the file chosen before
		AppConfiguration.setPfxPath( PFX.toString() );
		// With the path already set, /sign goes straight to the password dialog and no file
		// chooser is answered.
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/sign", SigningTest.signRequest( TestProgram.signerCert, SigningTest.serverKeys.getPrivate(), null ) );
		Dialogs.waitFor( AppConfiguration.getLocalizedText( "title_pfx_window" ) ).fill( "#passwordFld", PASSWORD ).press( "#getPinBtn" );
		SigningTest.assertSignatures( SigningTest.json( response.get() ), TestProgram.signerCert );
	}
}
