package bg.syriren.biss.all;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

/**
 * Helpers shared by the whole program: the operating system, hex, digest and renew request
 * codecs, localized error texts and alerts.
 */
public class SystemUtils
{
	private SystemUtils()
	{
	}

	/**
	 * Any system that is neither Windows nor macOS counts as Linux.
	 */
	public static OperatingSystem getOperatingSystem()
	{
		String osName = System.getProperty( "os.name" ).toLowerCase();

		if( osName.startsWith( "windows" ) )
		{
			return OperatingSystem.WINDOWS;
		}

		if( osName.startsWith( "mac" ) )
		{
			return OperatingSystem.MAC;
		}

		return OperatingSystem.LINUX;
	}

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String bytesToHex( byte[] bytes )
	{
		return HexFormat.of().formatHex( bytes );
	}

	public static String toHex( byte[] bytes )
	{
		return bytesToHex( bytes );
	}

	public static byte[] hexToBytes( String hex )
	{
		return HexFormat.of().parseHex( hex );
	}

	public static byte[] digest( byte[] data, String algorithm )
	{
		try
		{
			return MessageDigest.getInstance( algorithm ).digest( data );
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new CryptoException( e );
		}
	}

	/**
	 * A value of a renew request: Base64 of UTF-8 text.
	 */
	public static String decodeValue( String value )
	{
		return new String( Base64.getDecoder().decode( value ), StandardCharsets.UTF_8 );
	}

	/**
	 * name=value pairs joined by '&', in the order given; a pair without '=' gets an empty value.
	 */
	public static Map<String, String> parseParams( String params )
	{
		Map<String, String> map = new LinkedHashMap<>();

		for( String pair : params.split( "&" ) )
		{
			String[] nameValue = pair.split( "=", 2 );
			map.put( nameValue[ 0 ], nameValue.length > 1 ? nameValue[ 1 ] : "" );
		}

		return map;
	}

	/**
	 * The Base64 of a certificate given as PEM or as Base64 alone: without the BEGIN and END
	 * CERTIFICATE lines and without line breaks or other blanks.
	 */
	public static String extractCertificateBase64( String certificate )
	{
		return certificate.replaceAll( "-----(BEGIN|END) CERTIFICATE-----", "" ).replaceAll( "\\s", "" );
	}

	/**
	 * A message that is a key of the locale bundle gives its text; any other message is returned
	 * as it is.
	 */
	public static String getErrorMessage( String message )
	{
		String text = message == null ? "" : AppConfiguration.getLocalizedText( message );

		return text.isEmpty() ? message : text;
	}

	/**
	 * Vendor names as the web pages send them; an unknown name gives null.
	 */
	public static CardManufacturer getManufacturer( String vendorName )
	{
		return switch( String.valueOf( vendorName ) )
		{
			case "gemalto" -> CardManufacturer.GEMALTO;
			case "siemens" -> CardManufacturer.SIEMENS;
			case "jcop" -> CardManufacturer.CRYPTOVISION;
			case "bit4id" -> CardManufacturer.BIT4ID;
			case "idemia" -> CardManufacturer.IDEMIA;
			default -> null;
		};
	}

	/**
	 * Must run on the JavaFX thread; waits until the user closes the alert.
	 */
	public static void showAlert( String title, String text, AlertType type )
	{
		Alert alert = new Alert( type, text );
		alert.setTitle( title );
		alert.setHeaderText( null );
		alert.showAndWait();
	}
}
