/*
 * Checks the program as a whole: the plain HTTP endpoints and their cross-origin headers, the
 * error body format, the main window titled BISS with its menus and buttons, the update check, and
 * starting and ending the process. Most tests share the instance from TestProgram.start() and its
 * settings file under the user home. The process tests each start a separate program with a home
 * directory of its own beside the shared one, so they can exit without stopping it. Helpers poll
 * the log file and the process list with bounded retries.
 */
package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.syriren.biss.all.AppConfiguration;
import bg.syriren.biss.all.UpdateCheckTask;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import javafx.scene.control.MenuButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's start, its basic HTTP jobs and its main window.
 */
class ProgramTest
{
	private static final Path HOME = Path.of( System.getProperty( "user.home" ) );
	/**
	 * The shared instance's settings file, read back as UTF-16 text by settings().
	 */
	private static final Path SETTINGS = HOME.resolve( "AppData/Roaming/BISS/Settings.xml" );

	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
	}

	@Test
	void statusAndVersion() throws Exception
	{
		HttpResponse<String> status = TestProgram.get( "/status" );
		assertEquals( 200, status.statusCode() );
		// The status body is an empty JSON string literal, quotes included.
		assertEquals( "\"\"", status.body() );

		JsonObject version = new Gson().fromJson( TestProgram.get( "/version" ).body(), JsonObject.class );
		assertEquals( "1.0", version.get( "version" ).getAsString() );
		assertEquals( "SHA1, SHA256, SHA384, SHA512", version.get( "hashAlgorithms" ).getAsString() );
	}

	@Test
	void pagesOfAnotherOriginMayCallTheService() throws Exception
	{
		// A CORS preflight from another origin; the answer must allow any origin, GET and POST,
		// and echo the requested header.
		HttpResponse<String> preflight = TestProgram.send( HttpRequest.newBuilder( TestProgram.uri( "/getSerialNumber" ) )
				.method( "OPTIONS", HttpRequest.BodyPublishers.noBody() ).header( "Origin", "http://localhost:8000" )
				.header( "Access-Control-Request-Method", "POST" ).header( "Access-Control-Request-Headers", "content-type" ) );
		assertEquals( 200, preflight.statusCode() );
		assertEquals( "*", preflight.headers().firstValue( "Access-Control-Allow-Origin" ).orElse( null ) );
		assertEquals( "GET,POST", preflight.headers().firstValue( "Access-Control-Allow-Methods" ).orElse( null ) );
		assertEquals( "content-type", preflight.headers().firstValue( "Access-Control-Allow-Headers" ).orElse( null ) );

		// A plain request carrying an Origin header gets the allow-origin header too.
		HttpResponse<String> status = TestProgram.send( HttpRequest.newBuilder( TestProgram.uri( "/status" ) ).header( "Origin", "http://localhost:8000" ) );
		assertEquals( "\"\"", status.body() );
		assertEquals( "*", status.headers().firstValue( "Access-Control-Allow-Origin" ).orElse( null ) );
	}

	@Test
	void errorsAnswerWithLocalizedText() throws Exception
	{
		// An empty jwsData; the test expects this failure to carry the cert-status-unsupported
		// text, with status ERROR and reason code 500.
		HttpResponse<String> response = TestProgram.post( "/getSerialNumber", "{\"jwsData\":\"\"}" );
		JsonObject error = new Gson().fromJson( response.body(), JsonObject.class );
		assertEquals( 500, response.statusCode() );
		assertEquals( "ERROR", error.get( "status" ).getAsString() );
		assertEquals( 500, error.get( "reasonCode" ).getAsInt() );
		assertEquals( AppConfiguration.getBundle().getString( "error.renew.cert-status-unsupported" ), error.get( "reasonText" ).getAsString() );
	}

	@Test
	void mainWindowSettingsAndLanguage() throws Exception
	{
		Dialogs window = Dialogs.waitFor( "BISS" );
		// A PFX path is set first so the check below shows that switching the sign API clears it.
		AppConfiguration.setPfxPath( "/old/file.pfx" );
		chooseMenuItem( 2, 1 );
		assertTrue( settings().contains( "<entry key=\"signAPI\">PKCS12</entry>" ) );
		assertNull( AppConfiguration.getPfxPath() );

		// Item 1 of the language menu switches to English, seen in the window's English button
		// text and in the stored language.
		chooseMenuItem( 3, 1 );
		assertTrue( window.texts().contains( "Restore defaults" ) );
		assertTrue( settings().contains( "<entry key=\"language\">en</entry>" ) );

		// Restoring defaults brings back PKCS11, Bulgarian and the localized button text.
		window.press( "Restore defaults" );
		assertTrue( window.texts().contains( AppConfiguration.getBundle().getString( "trayicon.button.default" ) ) );
		assertTrue( settings().contains( "<entry key=\"signAPI\">PKCS11</entry>" ) );
		assertTrue( settings().contains( "<entry key=\"language\">bg</entry>" ) );
	}

	@Test
	void aboutShowsTheVersion() throws Exception
	{
		Dialogs.waitFor( "BISS" ).press( AppConfiguration.getLocalizedText( "trayicon.button.about" ) );
		Dialogs about = Dialogs.waitFor( AppConfiguration.getLocalizedText( "trayicon.button.about" ) );
		assertTrue( about.texts().contains( "1.0" ) );
		about.press( "OK" );
	}

	@Test
	void signingPageAndLogFileOpen() throws Exception
	{
		Dialogs window = Dialogs.waitFor( "BISS" );
		window.press( AppConfiguration.getLocalizedText( "trayicon.button.sign-page" ) );
		// The sign-page button must launch a browser on the signing page with lang=bg, found
		// through pgrep.
		assertTrue( waitForProcess( "firefox.*signing-page/index.html\\?lang=bg" ) );

		window.press( AppConfiguration.getLocalizedText( "trayicon.button.log-file" ) );
		// The log may be opened by xdg-open or directly in the browser; either process counts.
		assertTrue( waitForProcess( "xdg-open .*BISS/BISS.log" ) || waitForProcess( "firefox.*BISS.log" ) );
		// Ends the browser processes the button presses started.
		TestProgram.run( "pkill", "-f", "firefox" );
	}

	@Test
	void updateCheckAgainstTheVersionService() throws Exception
	{
		// the service announces this version: no message
		new UpdateCheckTask().run();
		assertNull( Dialogs.find( "#dontDisturb" ) );

		// the download button asks and says there is nothing newer
		Dialogs.waitFor( "BISS" ).press( AppConfiguration.getLocalizedText( "trayicon.button.download_app" ) );
		Dialogs message = Dialogs.waitFor( "#dontDisturb" );
		assertTrue( message.texts().contains( AppConfiguration.getLocalizedText( "downldFMsgNeg" ) ) );
		message.press( "#cancelBtn" );

		// a newer version, of three parts: the timed check shows the message
		String current = AppConfiguration.getInstance().getVersionServiceUrl();
		// Points the check at a service announcing 1.0.1, so a three-part version compares as
		// newer than 1.0.
		AppConfiguration.getInstance().setVersionServiceUrl( TestProgram.versionService( "1.0.1" ) );
		try
		{
			new UpdateCheckTask().run();
			message = Dialogs.waitFor( "#dontDisturb" );
			assertTrue( message.texts().contains( AppConfiguration.getLocalizedText( "downldFMsgP" ) ) );
			message.press( "#cancelBtn" );
		}
		finally
		{
			// the program's own timed check must not find the newer version while other tests run
			AppConfiguration.getInstance().setVersionServiceUrl( current );
		}
	}

	@Test
	void closeEndsTheProcessAndASecondStartExits() throws Exception
	{
		// A home beside the shared one, so this program's settings and out.log are its own.
		Path home = HOME.resolveSibling( "home-close" );
		Process first = TestProgram.startProcess( home, BissSpringBootApplication.class );
		String port = waitForPort( home );

		// A second start with the same home must end by itself with exit code 0 within 60 seconds
		// while the first keeps running.
		Process second = TestProgram.startProcess( home, BissSpringBootApplication.class );
		assertTrue( second.waitFor( 60, TimeUnit.SECONDS ) );
		assertEquals( 0, second.exitValue() );
		assertTrue( first.isAlive() );

		// Closes the first program through its own port; it must then end within 30 seconds.
		HttpResponse<String> closed = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/close" ) )
				.POST( HttpRequest.BodyPublishers.noBody() ).build(), HttpResponse.BodyHandlers.ofString() );
		assertEquals( "Signing service successfully closed!", closed.body() );
		assertTrue( first.waitFor( 30, TimeUnit.SECONDS ) );
	}

	@Test
	void exitButtonEndsTheProcess() throws Exception
	{
		// PressExit runs as the main class of a separate process, whose exit code must be 0.
		Process process = TestProgram.startProcess( HOME.resolveSibling( "home-exit" ), PressExit.class );
		assertTrue( process.waitFor( 90, TimeUnit.SECONDS ) );
		assertEquals( 0, process.exitValue() );
	}

	/** Runs in a process of its own: starts the program and presses the main window's exit button. */
	public static class PressExit
	{
		public static void main( String[] args ) throws Exception
		{
			// The program is started on another thread so this one can wait for its window and
			// press exit.
			new Thread( () -> BissSpringBootApplication.main( args ) ).start();
			Dialogs.waitFor( "BISS" ).press( AppConfiguration.getLocalizedText( "trayicon.button.exit" ) );
		}
	}

	@Test
	void osStartupWhenNotWantedExitsBeforeAnyWindow() throws Exception
	{
		Path home = HOME.resolveSibling( "home-startup" );
		Path settings = home.resolve( "AppData/Roaming/BISS/Settings.xml" );
		Files.createDirectories( settings.getParent() );
		// Settings saying the program is not wanted at OS startup, given before the process starts
		// with the startup argument.
		Files.writeString( settings, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"osStarted\">false</entry><entry key=\"language\">bg</entry><entry key=\"signAPI\">PKCS11</entry></properties>\n" );
		Process process = TestProgram.startProcess( home, BissSpringBootApplication.class, "startup" );
		assertTrue( process.waitFor( 90, TimeUnit.SECONDS ) );
		assertEquals( 0, process.exitValue() );
		String out = Files.readString( home.resolve( "out.log" ) );
		// The log must show the startup shutdown and never mention JavaFX, meaning it left before
		// any window.
		assertTrue( out.contains( "Shutdown BISS on OS startup" ) );
		assertTrue( !out.contains( "JavaFX" ) );
	}

	/** Chooses an item of a menu of the main window: the sign API menu is row 2, the language menu row 3. */
	private static void chooseMenuItem( int row, int item ) throws Exception
	{
		// Row is the index among the window root's children, which must be a MenuButton; item is
		// the index in its menu, fired on the FX thread through onFx.
		javafx.stage.Stage window = Dialogs.find( "BISS" );
		Dialogs.onFx( () -> {
			( (MenuButton) window.getScene().getRoot().getChildrenUnmodifiable().get( row ) ).getItems().get( item ).fire();
			return null;
		} );
	}

	private static String settings() throws Exception
	{
		// The settings XML is stored as UTF-16, so reading it with another charset would fail the
		// contains checks.
		return new String( Files.readAllBytes( SETTINGS ), StandardCharsets.UTF_16 );
	}

	private static String waitForPort( Path home ) throws Exception
	{
		// Up to 600 reads 100 ms apart, about 60 seconds, before giving up.
		for( int i = 0; i < 600; i++ )
		{
			String out = Files.readString( home.resolve( "out.log" ) );
			if( out.contains( "Tomcat started on port(s): " ) )
			{
				// With (?s) the pattern spans lines and keeps only the number; for "Tomcat started
				// on port(s): 8443 (http)" it returns 8443.
				return out.replaceAll( "(?s).*Tomcat started on port\\(s\\): (\\d+).*", "$1" );
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "the program did not start" );
	}

	private static boolean waitForProcess( String pattern ) throws Exception
	{
		// pgrep exits 0 once a command line matches; 100 tries 100 ms apart give about 10 seconds.
		for( int i = 0; i < 100; i++ )
		{
			if( new ProcessBuilder( "pgrep", "-f", pattern ).start().waitFor() == 0 )
			{
				return true;
			}
			Thread.sleep( 100 );
		}
		return false;
	}
}
