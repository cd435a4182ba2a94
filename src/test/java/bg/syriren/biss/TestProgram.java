package bg.syriren.biss;

import bg.syriren.biss.all.AcaKeyIdentifier;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Starts the program once in this JVM as its main method does, with a SoftHSM2 token behind the
 * reader stand-in, and gives the tests its HTTP service, signed (JWS) requests and the token's
 * contents. The surefire configuration in pom.xml sets SOFTHSM2_CONF, user.home and the reader
 * stand-in's properties.
 */
public final class TestProgram
{
	public static final String PIN = "1234";
	public static final String SO_PIN = "5678";
	/** A CRYPTOVISION ("jcop") card: its library is <app folder>/p11_libs/libcvP11.so. */
	public static final String ATR = "3BF81300008131FE454A434F5076323431B7";
	public static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
	public static final String RENEW_TEXT = "BISS ENABLE RENEW FUNCTIONS";
	public static final String ADMIN_TEXT = "BISS ENABLE ADMINISTRATIVE FUNCTIONS";

	public static final Path WORK = Path.of( System.getenv( "SOFTHSM2_CONF" ) ).getParent();
	public static final Path APP_FOLDER = WORK.resolve( "app" );

	/** The CA that issued the token's certificates, the signer's key and certificate on the token. */
	public static KeyPair caKeys;
	public static X509Certificate caCert;
	public static KeyPair signerKeys;
	public static X509Certificate signerCert;
	public static String tokenLabel = "card1";
	public static String slotDescription;
	/** The key of the web server certificate that signed the last JWS request. */
	public static KeyPair jwsKeys;

	private static String base;
	private static HttpClient http;

	private TestProgram()
	{
	}

	public static synchronized void start() throws Exception
	{
		if( base != null )
		{
			return;
		}
		run( "rm", "-rf", WORK.toString() );
		Files.createDirectories( APP_FOLDER.resolve( "p11_libs" ) );
		Files.createSymbolicLink( APP_FOLDER.resolve( "p11_libs/libcvP11.so" ), Path.of( SOFTHSM ) );
		run( "bash", "scripts/test-ca.sh", APP_FOLDER.toString() );

		caKeys = rsa( 2048 );
		caCert = certificate( "CN=Test CA", caKeys, "CN=Test CA", true, null, new Date() );
		signerKeys = rsa( 2048 );
		signerCert = certificate( "CN=Test Signer", signerKeys, "CN=Test CA", false, caKeys, new Date() );
		slotDescription = newToken( tokenLabel );
		importKeyPair( tokenLabel, "signer", "01", signerKeys, signerCert );
		importCertificate( tokenLabel, "ca", "02", caCert );
		setReaders( Map.of( slotDescription, ATR ) );

		System.setProperty( "biss.app.folder", APP_FOLDER.toString() );
		// a list of its own (mvn -Dtest.ports=...) lets several test runs share the machine
		System.setProperty( "biss.ports", System.getProperty( "test.ports", "53952,53953,53954" ) );
		System.setProperty( "biss.version-service-url", versionService( "1.0" ) );
		// made after the trust store is set, which the default SSL context reads once
		http = HttpClient.newHttpClient();
		Thread program = new Thread( () -> BissSpringBootApplication.main( new String[ 0 ] ), "program" );
		program.setDaemon( true );
		program.start();

		for( int i = 0; i < 300 && base == null; i++ )
		{
			Thread.sleep( 100 );
			if( BissSpringBootApplication.context != null )
			{
				String port = BissSpringBootApplication.context.getEnvironment().getProperty( "local.server.port" );
				base = port == null ? null : "http://127.0.0.1:" + port;
			}
		}
		Dialogs.waitFor( "BISS" );
	}

	/**
	 * Starts the version service stand-in announcing the version; returns the URL the program is
	 * to be given. The first call makes its key and the trust store the program uses.
	 */
	public static String versionService( String version ) throws Exception
	{
		Path keyStore = WORK.resolve( "version-service.p12" );
		Path trustStore = WORK.resolve( "truststore.p12" );
		if( !Files.exists( keyStore ) )
		{
			run( "keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit" );
			run( "keytool", "-exportcert", "-alias", "localhost", "-keystore", keyStore.toString(), "-storepass", "changeit", "-file", WORK.resolve( "vs.crt" ).toString() );
			run( "keytool", "-importcert", "-noprompt", "-alias", "localhost", "-file", WORK.resolve( "vs.crt" ).toString(), "-storetype", "PKCS12",
					"-keystore", trustStore.toString(), "-storepass", "changeit" );
			System.setProperty( "javax.net.ssl.trustStore", trustStore.toString() );
			System.setProperty( "javax.net.ssl.trustStorePassword", "changeit" );
		}
		int port;
		try( java.net.ServerSocket socket = new java.net.ServerSocket( 0 ) )
		{
			port = socket.getLocalPort();
		}
		// the stand-in is built apart (scripts/build-stubs.sh) and only put on the test class path
		Class.forName( "stubs.version.VersionService" ).getMethod( "main", String[].class ).invoke( null,
				(Object) new String[] { String.valueOf( port ), keyStore.toString(), "changeit", version, "https://127.0.0.1:" + port + "/download" } );
		return "https://127.0.0.1:" + port + "/version/";
	}

	/** The reader stand-in lists one reader a slot description, each holding a card with the ATR. */
	public static void setReaders( Map<String, String> readers )
	{
		List<String> entries = new ArrayList<>();
		readers.forEach( ( name, atr ) -> entries.add( name + "=" + atr ) );
		System.setProperty( "stub.readers", String.join( ";", entries ) );
	}

	public static HttpResponse<String> get( String path ) throws Exception
	{
		return send( HttpRequest.newBuilder( uri( path ) ) );
	}

	/** A request to the program, for a path and headers of the test's own. */
	public static HttpResponse<String> send( HttpRequest.Builder request ) throws Exception
	{
		return http.send( request.build(), HttpResponse.BodyHandlers.ofString() );
	}

	public static URI uri( String path )
	{
		return URI.create( base + path );
	}

	public static HttpResponse<String> post( String path, String json ) throws Exception
	{
		return postAsync( path, json ).get( 120, TimeUnit.SECONDS );
	}

	/** For requests that open a dialog: the test answers it while the request waits. */
	public static CompletableFuture<HttpResponse<String>> postAsync( String path, String json )
	{
		HttpRequest request = HttpRequest.newBuilder( uri( path ) ).header( "Content-Type", "application/json" )
				.POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
		return http.sendAsync( request, HttpResponse.BodyHandlers.ofString() );
	}

	/** A JWS request body signed by a key whose certificate carries the given function text. */
	public static String jws( Object payload, String functionOid, String functionText ) throws Exception
	{
		return jws( payload, functionOid, functionText, new Date() );
	}

	/**
	 * A JWS request body signed by a web server whose certificate, valid for a year from notBefore,
	 * the test ACA issued with the function text; a self-signed one without functionOid.
	 */
	public static String jws( Object payload, String functionOid, String functionText, Date notBefore ) throws Exception
	{
		KeyPair keys = jwsKeys = rsa( 2048 );
		X509Certificate cert = functionOid == null ? certificate( "CN=Web Server", keys, "CN=Test ACA", false, null, notBefore )
				: issuedByTestAca( "CN=Web Server", keys.getPublic(), notBefore, functionOid, functionText );
		JWSObject jws = new JWSObject( new JWSHeader.Builder( JWSAlgorithm.RS256 ).x509CertChain( List.of( Base64.encode( cert.getEncoded() ) ) ).build(),
				new Payload( new Gson().toJson( payload ) ) );
		jws.sign( new RSASSASigner( keys.getPrivate() ) );
		return new Gson().toJson( Map.of( "jwsData", jws.serialize() ) );
	}

	/** Signed by a web server allowed the renew functions. */
	public static String jws( Object payload ) throws Exception
	{
		return jws( payload, "1.3.6.1.4.1.15862.100", RENEW_TEXT );
	}

	/** Signed by a web server allowed the administrative functions. */
	public static String jwsAdmin( Object payload ) throws Exception
	{
		return jws( payload, "1.3.6.1.4.1.15862.200", ADMIN_TEXT );
	}

	/**
	 * A certificate for the key that the test operational ACA of scripts/test-ca.sh issued, valid
	 * for a year from notBefore, with the extension functionOid holding functionText when given.
	 */
	public static X509Certificate issuedByTestAca( String subject, PublicKey key, Date notBefore, String functionOid, String functionText )
			throws Exception
	{
		X509v3CertificateBuilder builder = builder( subject, "CN=TEST Operational ACA", key, notBefore );
		builder.addExtension( Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier( HexFormat.of().parseHex( AcaKeyIdentifier.TEST_ACA_SUBJECT_KEY_IDENTIFIER.getValue() ) ) );
		if( functionOid != null )
		{
			builder.addExtension( new ASN1ObjectIdentifier( functionOid ), false, new DERUTF8String( functionText ) );
		}
		KeyStore store = KeyStore.getInstance( "PKCS12" );
		try( InputStream in = Files.newInputStream( APP_FOLDER.resolve( "BTrustCA/TestCA.p12" ) ) )
		{
			store.load( in, "changeit".toCharArray() );
		}
		return new JcaX509CertificateConverter().getCertificate( builder.build( new JcaContentSignerBuilder( "SHA256withRSA" )
				.build( (PrivateKey) store.getKey( "oper", "changeit".toCharArray() ) ) ) );
	}

	public static KeyPair rsa( int bits ) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
		generator.initialize( bits );
		return generator.generateKeyPair();
	}

	/** Signed by issuerKeys, or self-signed with subjectKeys when issuerKeys is null. */
	public static X509Certificate certificate( String subject, KeyPair subjectKeys, String issuer, boolean ca,
			KeyPair issuerKeys, Date notBefore ) throws Exception
	{
		X509v3CertificateBuilder builder = builder( subject, issuer, subjectKeys.getPublic(), notBefore );
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		builder.addExtension( Extension.basicConstraints, true, new BasicConstraints( ca ) );
		builder.addExtension( Extension.keyUsage, true, new KeyUsage( ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment ) );
		builder.addExtension( Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier( subjectKeys.getPublic() ) );
		KeyPair signing = issuerKeys == null ? subjectKeys : issuerKeys;
		builder.addExtension( Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier( signing.getPublic() ) );
		return new JcaX509CertificateConverter().getCertificate( builder.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( signing.getPrivate() ) ) );
	}

	private static X509v3CertificateBuilder builder( String subject, String issuer, java.security.PublicKey key, Date notBefore )
	{
		return new JcaX509v3CertificateBuilder( new X500Name( issuer ), BigInteger.valueOf( System.nanoTime() ), new Date( notBefore.getTime() - 60000 ),
				new Date( notBefore.getTime() + 365L * 86400000 ), new X500Name( subject ), key );
	}

	/** Initialises a new token in a free SoftHSM2 slot; returns its slot description (the reader's name). */
	public static String newToken( String label ) throws Exception
	{
		Path conf = Path.of( System.getenv( "SOFTHSM2_CONF" ) );
		if( !Files.exists( conf ) )
		{
			Files.createDirectories( WORK.resolve( "tokens" ) );
			Files.writeString( conf, "directories.tokendir = " + WORK.resolve( "tokens" ) + "\nobjectstore.backend = file\nlog.level = ERROR\n" );
		}
		String out = run( "softhsm2-util", "--init-token", "--free", "--label", label, "--pin", PIN, "--so-pin", SO_PIN );
		long slot = Long.parseLong( out.replaceAll( "(?s).*reassigned to slot (\\d+).*", "$1" ) );
		return "SoftHSM slot ID 0x" + Long.toHexString( slot );
	}

	/** The serial number of the token with that label, as softhsm2-util shows it. */
	public static String serialOf( String label ) throws Exception
	{
		return run( "softhsm2-util", "--show-slots" ).replaceAll( "(?s).*Serial number:\\s+(\\S+)\\s+Initialized:\\s+yes\\s+User PIN init.:\\s+yes\\s+Label:\\s+" + label + "\\s.*", "$1" );
	}

	public static void importKeyPair( String token, String label, String id, KeyPair keys, X509Certificate cert ) throws Exception
	{
		Path pem = Files.createTempFile( WORK, "key", ".pem" );
		try( JcaPEMWriter writer = new JcaPEMWriter( Files.newBufferedWriter( pem ) ) )
		{
			writer.writeObject( new org.bouncycastle.openssl.jcajce.JcaPKCS8Generator( keys.getPrivate(), null ) );
		}
		run( "softhsm2-util", "--import", pem.toString(), "--token", token, "--label", label, "--id", id, "--pin", PIN );
		if( cert != null )
		{
			importCertificate( token, label, id, cert );
		}
	}

	public static void importCertificate( String token, String label, String id, X509Certificate cert ) throws Exception
	{
		Path der = Files.createTempFile( WORK, "cert", ".der" );
		Files.write( der, cert.getEncoded() );
		pkcs11Tool( token, "--write-object", der.toString(), "--type", "cert", "--id", id, "--label", label );
	}

	/** The token's objects as pkcs11-tool lists them after logging in. */
	public static String listObjects( String token, String pin ) throws Exception
	{
		return run( "pkcs11-tool", "--module", SOFTHSM, "--token-label", token, "--login", "--pin", pin, "--list-objects" );
	}

	public static String pkcs11Tool( String token, String... args ) throws Exception
	{
		List<String> command = new ArrayList<>( List.of( "pkcs11-tool", "--module", SOFTHSM, "--token-label", token, "--login", "--pin", PIN ) );
		command.addAll( List.of( args ) );
		return run( command.toArray( new String[ 0 ] ) );
	}

	/**
	 * Starts the program in a process of its own, with this JVM's options and class path but its
	 * own home folder, for the jobs that end the process.
	 */
	public static Process startProcess( Path home, Class<?> main, String... args ) throws IOException
	{
		List<String> command = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString() ) );
		java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
				.filter( option -> !option.startsWith( "-Duser.home=" ) ).forEach( command::add );
		command.addAll( List.of( "-Duser.home=" + home, "-Dbiss.app.folder=" + APP_FOLDER, "-cp", System.getProperty( "java.class.path" ),
				main.getName() ) );
		command.addAll( List.of( args ) );
		Files.createDirectories( home );
		return new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( home.resolve( "out.log" ).toFile() ).start();
	}

	/** Runs a command to its end; a non-zero exit fails with its output. */
	public static String run( String... command ) throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder( command ).redirectErrorStream( true ).start();
		String out = new String( process.getInputStream().readAllBytes() );
		if( process.waitFor() != 0 )
		{
			throw new IOException( String.join( " ", command ) + " failed: " + out );
		}
		return out;
	}
}
