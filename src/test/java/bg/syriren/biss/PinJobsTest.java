/*
 * Runs the card PIN endpoints /setPIN, /setPUK, /unblockPIN and /setNewPUKNewPIN, each against a
 * fresh token that card() puts alone in the readers and names by its serial number. Requests that
 * open a PIN dialog are posted asynchronously, answer() fills that dialog from the test thread,
 * and only then is the response future awaited. Outcomes are checked with pkcs11-tool: listObjects
 * logs in with a user PIN and soLogin with a security officer PIN, so a PIN that no longer works
 * makes the check fail. After each test the shared token becomes the only reader again.
 */
package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.syriren.biss.all.AppConfiguration;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The card PIN jobs (issue 6), each on a token of its own in the only reader.
 */
class PinJobsTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
	}

	/**
	 * Each test swaps the readers for a token of its own; this puts back the shared token with its
	 * ATR so later tests, here and in other classes, find it.
	 */
	@AfterEach
	void restoreReaders()
	{
		TestProgram.setReaders( Map.of( TestProgram.slotDescription, TestProgram.ATR ) );
	}

	@Test
	void setPinAsksAgainUntilTheNewPinsMatchAndAWrongPinChangesNothing() throws Exception
	{
		Map<String, String> card = card( "pin-set" );
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/setPIN", TestProgram.jws( card ) );
		// The two new PINs differ, so the dialog is shown again with the confirm_pin text while
		// the request stays open.
		answer( TestProgram.PIN, "4321", "4322" );
		assertTrue( Dialogs.waitFor( "#oldPasswordFld" ).texts().contains( AppConfiguration.getLocalizedText( "confirm_pin" ) ) );
		// A matching pair ends the job; logging in with 4321 afterwards shows the card really took
		// the new PIN.
		answer( TestProgram.PIN, "4321", "4321" );
		assertEquals( 200, response.get().statusCode(), response.get().body() );
		TestProgram.listObjects( "pin-set", "4321" );

		// The current PIN given is the original one, which no longer works, so the job fails with
		// wrong_curr_pin and 4321 still logs in.
		response = TestProgram.postAsync( "/setPIN", TestProgram.jws( card ) );
		answer( TestProgram.PIN, "5555", "5555" );
		assertError( response.get(), "wrong_curr_pin" );
		TestProgram.listObjects( "pin-set", "4321" );

		// a new PIN that the card refuses (too short) is an error too
		response = TestProgram.postAsync( "/setPIN", TestProgram.jws( card ) );
		// The current PIN is right and both new values match, so the 500 comes from the card
		// refusing a two-digit PIN; only the status is checked, not the reason text.
		answer( "4321", "12", "12" );
		assertEquals( 500, response.get().statusCode(), response.get().body() );
		TestProgram.listObjects( "pin-set", "4321" );
	}

	@Test
	void setPukChangesTheSecurityOfficerPin() throws Exception
	{
		Map<String, String> card = card( "pin-puk" );
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/setPUK", TestProgram.jws( card ) );
		// For /setPUK the current field takes the SO PIN and the new SO PIN is typed twice.
		answer( TestProgram.SO_PIN, "87654321", "87654321" );
		assertEquals( 200, response.get().statusCode(), response.get().body() );
		soLogin( "pin-puk", "87654321" );
		// The old SO PIN must now fail the login.
		assertThrows( IOException.class, () -> soLogin( "pin-puk", TestProgram.SO_PIN ) );
	}

	@Test
	void unblockPinSetsANewPinWithThePuk() throws Exception
	{
		Map<String, String> card = card( "pin-unblock" );
		CompletableFuture<HttpResponse<String>> response = TestProgram.postAsync( "/unblockPIN", TestProgram.jws( card ) );
		// Unblocking takes the SO PIN as the current value and sets the user PIN to 2468, which
		// the listing then logs in with.
		answer( TestProgram.SO_PIN, "2468", "2468" );
		assertEquals( 200, response.get().statusCode(), response.get().body() );
		TestProgram.listObjects( "pin-unblock", "2468" );
	}

	@Test
	void newPukAndPinComeBackEncryptedForTheRequestCertificate() throws Exception
	{
		// the card as it leaves the factory: PUK 1111111111, PIN 1234
		Map<String, String> card = card( "pin-new" );
		TestProgram.run( "pkcs11-tool", "--module", TestProgram.SOFTHSM, "--token-label", "pin-new", "--login", "--login-type", "so", "--so-pin",
				TestProgram.SO_PIN, "--change-pin", "--new-pin", "1111111111" );
		// This job shows no dialog, so it is posted synchronously, signed with the admin JWS.
		HttpResponse<String> response = TestProgram.post( "/setNewPUKNewPIN", TestProgram.jwsAdmin( card ) );
		assertEquals( 200, response.statusCode(), response.body() );
		JsonObject body = new Gson().fromJson( response.body(), JsonObject.class );
		// Both values come back RSA-encrypted with the JWS public key and Base64-encoded;
		// decrypt() uses the matching private key.
		String pin = decrypt( body.get( "newPIN" ).getAsString() );
		String puk = decrypt( body.get( "newPUK" ).getAsString() );
		assertTrue( pin.matches( "\\d{4}" ) && puk.matches( "\\d{10}" ), pin + " " + puk );
		// Logging in with the decrypted PIN and, as SO, with the decrypted PUK shows both were
		// written to the token.
		TestProgram.listObjects( "pin-new", pin );
		soLogin( "pin-new", puk );

		// a card whose PIN is no longer the factory one: the error comes back and the PUK stays
		card = card( "pin-changed" );
		TestProgram.run( "pkcs11-tool", "--module", TestProgram.SOFTHSM, "--token-label", "pin-changed", "--login", "--login-type", "so", "--so-pin",
				TestProgram.SO_PIN, "--change-pin", "--new-pin", "1111111111" );
		// The user PIN is moved off its factory value, so the program's change with the factory
		// PIN fails.
		TestProgram.run( "pkcs11-tool", "--module", TestProgram.SOFTHSM, "--token-label", "pin-changed", "--login", "--pin", TestProgram.PIN,
				"--change-pin", "--new-pin", "4321" );
		assertError( TestProgram.post( "/setNewPUKNewPIN", TestProgram.jwsAdmin( card ) ), "wrong_curr_pin" );
		soLogin( "pin-changed", "1111111111" );
	}

	/** A new token alone in the readers; the request naming it by vendor and serial number. */
	private static Map<String, String> card( String label ) throws Exception
	{
		// Creates the labelled token and makes its slot the only reader, so the serial lookup
		// below can only find this card.
		TestProgram.setReaders( Map.of( TestProgram.newToken( label ), TestProgram.ATR ) );
		// The vendor is left empty; the answer's cardSerialNumber is the serial of the only card
		// present.
		HttpResponse<String> serial = TestProgram.post( "/getSerialNumber", TestProgram.jws( Map.of( "vendor", "" ) ) );
		return Map.of( "vendorName", "jcop", "serNum", new Gson().fromJson( serial.body(), JsonObject.class ).get( "cardSerialNumber" ).getAsString() );
	}

	private static void answer( String current, String newPin, String newPin2 ) throws Exception
	{
		// Waits for the PIN-change dialog, fills current, new and repeated PIN in that order, then
		// presses the button that submits it.
		Dialogs.waitFor( "#oldPasswordFld" ).fill( "#oldPasswordFld", current ).fill( "#newPasswordFld", newPin ).fill( "#newPasswordFld2", newPin2 )
				.press( "#getPinBtn" );
	}

	private static void assertError( HttpResponse<String> response, String key )
	{
		// The endpoint reports the error as status 500 with the localized text of key as
		// reasonText.
		assertEquals( 500, response.statusCode() );
		assertEquals( AppConfiguration.getLocalizedText( key ), new Gson().fromJson( response.body(), JsonObject.class ).get( "reasonText" ).getAsString() );
	}

	private static void soLogin( String token, String soPin ) throws Exception
	{
		// A read-write SO session that lists objects; pkcs11-tool fails if the SO PIN is wrong,
		// which run reports as an IOException.
		TestProgram.run( "pkcs11-tool", "--module", TestProgram.SOFTHSM, "--token-label", token, "--session-rw", "--login", "--login-type", "so", "--so-pin",
				soPin, "--list-objects" );
	}

	private static String decrypt( String encrypted ) throws Exception
	{
		// PKCS#1 v1.5 padding; decryption uses the default charset on the result, which suffices
		// for digit strings.
		Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		cipher.init( Cipher.DECRYPT_MODE, TestProgram.jwsKeys.getPrivate() );
		return new String( cipher.doFinal( Base64.getDecoder().decode( encrypted ) ) );
	}
}
