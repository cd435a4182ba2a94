package bg.syriren.biss;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The user at the program's windows: finds a showing window by its title or by a node in it,
 * fills its fields and presses its buttons on the JavaFX thread.
 */
public final class Dialogs
{
	private final Stage stage;

	private Dialogs( Stage stage )
	{
		this.stage = stage;
	}

	/**
	 * Waits up to 30 s for a showing window whose title is the text or, for "#id", that holds the
	 * node with that fx:id.
	 */
	public static Dialogs waitFor( String titleOrId ) throws Exception
	{
		for( int i = 0; i < 300; i++ )
		{
			Stage found = null;
			try
			{
				found = find( titleOrId );
			}
			catch( IllegalStateException e )
			{
				// Platform.runLater before the program has started JavaFX
			}
			if( found != null )
			{
				return new Dialogs( found );
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "no window " + titleOrId );
	}

	/** A showing window, or null. */
	public static Stage find( String titleOrId ) throws Exception
	{
		return onFx( () -> {
			for( Window window : Window.getWindows() )
			{
				if( window instanceof Stage stage && stage.isShowing() && stage.getScene() != null
						&& ( titleOrId.equals( stage.getTitle() ) || titleOrId.startsWith( "#" ) && stage.getScene().lookup( titleOrId ) != null ) )
				{
					return stage;
				}
			}
			return null;
		} );
	}

	public Dialogs fill( String id, String text ) throws Exception
	{
		onFx( () -> {
			( (TextInputControl) node( id ) ).setText( text );
			return null;
		} );
		return this;
	}

	public Dialogs select( String listId, int index ) throws Exception
	{
		onFx( () -> {
			( (ListView<?>) node( id( listId ) ) ).getSelectionModel().select( index );
			return null;
		} );
		return this;
	}

	/** Selects the first row of the list whose text contains the given text. */
	public Dialogs select( String listId, String text ) throws Exception
	{
		onFx( () -> {
			ListView<?> list = (ListView<?>) node( id( listId ) );
			list.getSelectionModel().select( list.getItems().indexOf( list.getItems().stream().filter( item -> String.valueOf( item ).contains( text ) ).findFirst().orElseThrow() ) );
			return null;
		} );
		return this;
	}

	/** Presses a button given by its fx:id ("#id") or its text. */
	public Dialogs press( String button ) throws Exception
	{
		onFx( () -> {
			ButtonBase found = button.startsWith( "#" ) ? (ButtonBase) node( button ) : byText( stage.getScene().getRoot(), button );
			if( found == null )
			{
				throw new AssertionError( "no button " + button );
			}
			found.fire();
			return null;
		} );
		return this;
	}

	/** Every text shown by labels and buttons in the window, joined. */
	public String texts() throws Exception
	{
		return onFx( () -> collect( stage.getScene().getRoot(), new StringBuilder() ).toString() );
	}

	public String title()
	{
		return stage.getTitle();
	}

	public void close() throws Exception
	{
		onFx( () -> {
			stage.close();
			return null;
		} );
	}

	private Node node( String id )
	{
		Node node = stage.getScene().lookup( id );
		if( node == null )
		{
			throw new AssertionError( "no node " + id + " in " + stage.getTitle() );
		}
		return node;
	}

	private static String id( String id )
	{
		return id.startsWith( "#" ) ? id : "#" + id;
	}

	private static ButtonBase byText( Parent parent, String text )
	{
		for( Node child : parent.getChildrenUnmodifiable() )
		{
			if( child instanceof ButtonBase button && text.equals( button.getText() ) )
			{
				return button;
			}
			if( child instanceof Parent inner )
			{
				ButtonBase found = byText( inner, text );
				if( found != null )
				{
					return found;
				}
			}
		}
		return null;
	}

	private static StringBuilder collect( Parent parent, StringBuilder texts )
	{
		for( Node child : parent.getChildrenUnmodifiable() )
		{
			if( child instanceof javafx.scene.control.Labeled labeled && labeled.getText() != null )
			{
				texts.append( labeled.getText() ).append( '\n' );
			}
			if( child instanceof ListView<?> list )
			{
				list.getItems().forEach( item -> texts.append( item instanceof javafx.scene.control.Labeled l ? l.getText() : String.valueOf( item ) ).append( '\n' ) );
			}
			if( child instanceof Parent inner )
			{
				collect( inner, texts );
			}
		}
		return texts;
	}

	/**
	 * Answers the file dialog with the title, a native GTK dialog that JavaFX cannot reach, through
	 * xdotool: opens its location field (Ctrl+L), types the path over what the field holds (a save
	 * dialog's file name) and presses Enter, or Escape for a null path, until the dialog closes.
	 */
	public static void chooseFile( String title, Path file ) throws Exception
	{
		String window = TestProgram.run( "timeout", "30", "xdotool", "search", "--sync", "--onlyvisible", "--name", title ).trim().split( "\n" )[ 0 ];
		if( file != null )
		{
			TestProgram.run( "xdotool", "windowfocus", "--sync", window, "sleep", "0.5", "key", "ctrl+l", "sleep", "0.5", "key", "ctrl+a", "type", file.toString() );
		}
		// the dialog takes Enter only once it has looked the path up
		for( int i = 0; i < 10 && new ProcessBuilder( "xdotool", "search", "--onlyvisible", "--name", title ).start().waitFor() == 0; i++ )
		{
			Thread.sleep( 1000 );
			new ProcessBuilder( "xdotool", "windowfocus", window, "key", file == null ? "Escape" : "Return" ).start().waitFor();
		}
	}

	public static <T> T onFx( Callable<T> action ) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater( () -> {
			try
			{
				result.complete( action.call() );
			}
			catch( Throwable t )
			{
				result.completeExceptionally( t );
			}
		} );
		return result.get( 30, TimeUnit.SECONDS );
	}
}
