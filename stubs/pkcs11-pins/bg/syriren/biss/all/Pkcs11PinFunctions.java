package bg.syriren.biss.all;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sun.security.pkcs11.wrapper.CK_MECHANISM;

/**
 * Stand-in for the three PKCS#11 calls that the served wrapper fork lacks (Session.setPIN,
 * Session.initPIN, Token.closeAllSessions). It calls C_SetPIN, C_InitPIN and C_CloseAllSessions
 * through JNA in the same library the token's module has loaded, with that session's handle or
 * slot id, and reports a failing return value as the wrapper does, by its CKR_ name. It also
 * stands in for the original wrapper's Module.initialize, which called C_Initialize every time: the
 * fork's calls it only when the JDK first loads the library, so after a finalize the library stayed
 * uninitialised. And for Session.generateKeyPair and Session.signInit, which the fork builds with a
 * CK_MECHANISM constructor that the JDK 17 class no longer has.
 */
public final class Pkcs11PinFunctions
{
	/** The functions of a PKCS#11 library that are called here. */
	public interface Cryptoki extends Library
	{
		NativeLong C_SetPIN( NativeLong session, byte[] oldPin, NativeLong oldLen, byte[] newPin, NativeLong newLen );

		NativeLong C_InitPIN( NativeLong session, byte[] pin, NativeLong pinLen );

		NativeLong C_CloseAllSessions( NativeLong slotId );

		NativeLong C_Initialize( Pointer initArgs );
	}

	private static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;

	private static final Map<String, Cryptoki> LIBRARIES = new ConcurrentHashMap<>();

	private Pkcs11PinFunctions()
	{
	}

	public static void setPIN( Session session, char[] oldPin, char[] newPin ) throws TokenException
	{
		byte[] oldBytes = bytes( oldPin );
		byte[] newBytes = bytes( newPin );

		check( library( session.getModule() ).C_SetPIN( new NativeLong( session.getSessionHandle() ), oldBytes, length( oldBytes ),
				newBytes, length( newBytes ) ) );
	}

	public static void initPIN( Session session, char[] pin ) throws TokenException
	{
		byte[] pinBytes = bytes( pin );

		check( library( session.getModule() ).C_InitPIN( new NativeLong( session.getSessionHandle() ), pinBytes, length( pinBytes ) ) );
	}

	public static void closeAllSessions( Token token ) throws TokenException
	{
		check( library( token.getSlot().getModule() ).C_CloseAllSessions( new NativeLong( token.getTokenID() ) ) );
	}

	/** Module.initialize, then C_Initialize, which a library that is still initialised answers with CKR_CRYPTOKI_ALREADY_INITIALIZED. */
	public static void initialize( Module module ) throws TokenException
	{
		module.initialize( null );
		NativeLong rv = library( module ).C_Initialize( null );
		if( rv.longValue() != CKR_CRYPTOKI_ALREADY_INITIALIZED )
		{
			check( rv );
		}
	}

	/** The fork's Session.generateKeyPair, with CK_MECHANISM(long): the mechanism's parameters are not passed. */
	public static KeyPair generateKeyPair( Session session, Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
			iaik.pkcs.pkcs11.objects.Object privateKeyTemplate ) throws TokenException
	{
		try
		{
			long[] handles = session.getModule().getPKCS11Module().C_GenerateKeyPair( session.getSessionHandle(), new CK_MECHANISM( mechanism.getMechanismCode() ),
					iaik.pkcs.pkcs11.objects.Object.getSetAttributes( publicKeyTemplate ), iaik.pkcs.pkcs11.objects.Object.getSetAttributes( privateKeyTemplate ) );
			return new KeyPair( (PublicKey) iaik.pkcs.pkcs11.objects.Object.getInstance( session, handles[ 0 ] ),
					(PrivateKey) iaik.pkcs.pkcs11.objects.Object.getInstance( session, handles[ 1 ] ) );
		}
		catch( sun.security.pkcs11.wrapper.PKCS11Exception e )
		{
			throw new PKCS11Exception( e );
		}
	}

	/** The fork's Session.signInit, with CK_MECHANISM(long): the mechanism's parameters are not passed. */
	public static void signInit( Session session, Mechanism mechanism, Key key ) throws TokenException
	{
		try
		{
			session.getModule().getPKCS11Module().C_SignInit( session.getSessionHandle(), new CK_MECHANISM( mechanism.getMechanismCode() ), key.getObjectHandle() );
		}
		catch( sun.security.pkcs11.wrapper.PKCS11Exception e )
		{
			throw new PKCS11Exception( e );
		}
	}

	/** A null PIN (protected authentication path) is passed as NULL with length 0. */
	private static byte[] bytes( char[] pin )
	{
		return pin == null ? null : new String( pin ).getBytes( StandardCharsets.UTF_8 );
	}

	private static NativeLong length( byte[] pin )
	{
		return new NativeLong( pin == null ? 0 : pin.length );
	}

	private static void check( NativeLong rv ) throws TokenException
	{
		if( rv.longValue() != 0 )
		{
			throw new PKCS11Exception( rv.longValue() );
		}
	}

	/** The library file the module was loaded from; loading it again gives the same instance. */
	private static Cryptoki library( Module module ) throws TokenException
	{
		try
		{
			Field name = Module.class.getDeclaredField( "pkcs11ModuleName_" );
			name.setAccessible( true );

			return LIBRARIES.computeIfAbsent( (String) name.get( module ), path -> Native.load( path, Cryptoki.class ) );
		}
		catch( ReflectiveOperationException e )
		{
			throw new TokenException( e );
		}
	}
}
