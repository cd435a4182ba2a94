package bg.syriren.biss.all;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Application overriding JavaFX for the BISS application
 */
public class BissApplication extends Application
{
	private static final Logger log = LogManager.getLogger( BissApplication.class.getName() );
	
	public static boolean portUnavailable = false;
	
	@Override
	public void start( Stage stage )
	{
		// Keeps the JavaFX runtime alive after the last window closes, so the tray menu or main
		// window can be reopened.
		Platform.setImplicitExit( false );
		
		if( portUnavailable )
		{
			// Loads the default bundle first, because startup may have failed before any localized
			// texts were available.
			AppConfiguration.loadDefaultBundle();
			
			SystemUtils.showAlert( AppConfiguration.getLocalizedText( "error" ),
					AppConfiguration.getLocalizedText( "error.no-port-available" ), AlertType.ERROR );
			
			System.exit( 0 );
		}
		
		if( SystemUtils.getOperatingSystem() == OperatingSystem.LINUX )
		{
			new MainMenuWindow( stage );
		}
		else
		{
			try
			{
				// On non-Linux systems a tray error during setup is only logged, and start
				// returns with no menu shown.
				new SystemTrayMenu();
			}
			catch( SystemTrayException e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}
}
