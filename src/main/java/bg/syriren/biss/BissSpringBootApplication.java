/*
 * Starts the BISS process in a fixed order: a single-instance check through a file lock, JVM
 * property setup, the Spring Boot context, and then the JavaFX application. Failures while
 * starting Spring are caught, so Application.launch is still reached. A port failure is handed to
 * BissApplication through its static portUnavailable flag. On Windows the process id goes to a pid
 * file, and on Linux a smart card library path is chosen before the UI starts.
 */
package bg.syriren.biss;

import bg.syriren.biss.all.AppConfiguration;
import bg.syriren.biss.all.BissApplication;
import bg.syriren.biss.all.OperatingSystem;
import bg.syriren.biss.all.PortUnavailableException;
import bg.syriren.biss.all.SystemUtils;
import bg.syriren.biss.all.ThrowableUtils;
import bg.syriren.biss.all.UpdateCheckTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Application;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;

@SpringBootApplication
public class BissSpringBootApplication
{	
	/**
	 * Holds the lock for the life of the process; the operating system releases it when the
	 * process exits.
	 */
	private static FileLock lockFile;	
	private final static Logger logger = LogManager.getLogger( BissSpringBootApplication.class );
	
	/** Spring Boot application context */
	public static ApplicationContext context;

	public static void main( String[] args )
	{
		// A true result means another process holds the lock, so this one exits with status 0
		// before any other setup.
		if( acquireInstanceLock() )
		{
			logger.warn( "BISS is already started! Current instance will stop." );
			System.exit( 0 );			
		}

		System.setProperty( "java.awt.headless", "false" );
		System.setProperty( "file.encoding", "UTF-8" );

		try
		{
			// reset the cached default charset so that it is determined again from file.encoding
			Field charset = Charset.class.getDeclaredField( "defaultCharset" );
			charset.setAccessible( true );
			charset.set( null, null );
		}
		catch( Exception e )
		{			
			// Only logged, so startup goes on with whatever default charset was already cached.
			logger.error( e.getMessage() );
		}

		try
		{		
			context = SpringApplication.run( BissSpringBootApplication.class, args );
			
			// With a first argument of "startup" in any letter case, the process exits right after
			// the Spring context starts unless AppConfiguration.isOsStarted() reports true.
			if( args.length > 0 && args[ 0 ].equalsIgnoreCase( "startup" ) && !AppConfiguration.isOsStarted() )
			{				
				logger.info( "Shutdown BISS on OS startup" );
				
				System.exit( 0 );

				return;
			}
		
			if( SystemUtils.getOperatingSystem() == OperatingSystem.WINDOWS )
			{
				String userFolder = System.getProperty( "user.home" ) + "/AppData/Roaming/BISS";

				File pidFile = new File( userFolder + "/" + "biss.pid" );
				
				// The stream creates or truncates the file before currentProcessId runs, so a
				// failed id lookup leaves it empty and is only logged.
				try( OutputStream fos = new FileOutputStream( pidFile ) )
				{
					fos.write( currentProcessId().getBytes() );
				}
				catch( Exception e )
				{
					logger.error( e.getMessage() );
				}
			}
			else if( SystemUtils.getOperatingSystem() == OperatingSystem.LINUX )
			{
				String pcsc = findPcscLibrary();
				
				if( pcsc != null )
				{
					System.setProperty( "sun.security.smartcardio.library", pcsc );
				}
			}
			
			if( !AppConfiguration.getInstance().getAdmin() )
			{
				// schedule checks for new BISS Package versions
				UpdateCheckTask.scheduleUpdateChecks();
			}
		}
		catch( Throwable t )
		{
			// The cause chain is searched, so a wrapped PortUnavailableException still sets the
			// flag, and BissApplication.start then shows an error alert and exits.
			if( ThrowableUtils.hasCause( t, PortUnavailableException.class ) )
			{				
				BissApplication.portUnavailable = true;				
			}
			else
			{
				logger.error( t.getMessage(), t );
			}
		}			
		
		// Reached after success and after caught failures alike; it blocks until the JavaFX
		// application ends.
		Application.launch( BissApplication.class, args );
	}

	private static String currentProcessId()
	{
		String runtimeBeanName = ManagementFactory.getRuntimeMXBean().getName();
		
		// The runtime bean name has the form pid@host on common JVMs, e.g. "12345@pc" gives
		// "12345"; a name without '@' or with a non-numeric prefix throws.
		return Long.toString( Long.parseLong( runtimeBeanName.substring( 0, runtimeBeanName.indexOf( '@' ) ) ) );
	}
	
	private static String findPcscLibrary()
	{
		logger.info( "Check existence of libpcsclite.so.1" );
		
		List<String> pcscList = List.of( "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1", "/usr/lib64/libpcsclite.so.1", "/usr/lib/pkcs11/libidprimepkcs11.so" );
		
		// Paths are checked in list order and the first existing one wins.
		for( String pcsc : pcscList )
		{
			if( new File( pcsc ).exists() )
			{
				logger.info( "File '" + pcsc + "' is found." );
				
				return pcsc;
			}
		}

		logger.error( "File is NOT found!" );
		
		return null;
	}
	
	/**
	 * @return true if the lock is held by another instance
	 */
	private static boolean acquireInstanceLock()
	{
		String lockFilePath = System.getProperty( "user.home" ) + "/AppData/Roaming/BISS/biss.lock";
		
		try
		{
			Path filePath = Path.of( lockFilePath );		

			if( !Files.exists( filePath ) )
			{
				// create the file
				try
				{
					Files.createFile( filePath );
				}
				catch( IOException ioe )
				{
					// ignored
				}
			}
			
			lockFile = new FileOutputStream( filePath.toFile() ).getChannel().tryLock();

			// tryLock returns null without blocking when another process holds the lock, and that
			// case is reported as true.
			if( lockFile != null )
			{
				return false;
			}
			
			return true;
		}
		catch( Throwable t )
		{
			// Any error, including a missing BISS folder, gives false, so startup continues as if
			// this instance held the lock.
			logger.warn( "Error while locking file '" + lockFilePath + "'! " + t.getMessage() );
		}
		
		return false;
	}
}
