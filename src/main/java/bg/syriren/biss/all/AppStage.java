/*
 * A JavaFX window for the app's dialogs that sets the icon, keeps a fixed size and stays on top of
 * other windows. When shown, it brings itself to the front and asks for focus. On Linux it starts
 * at width 1 and sizes to its scene once shown. On Windows the first window shown in the process
 * gets one synthetic left click. createHiddenStage gives a 1x1 undecorated stage used as the owner
 * of file dialogs.
 */
package bg.syriren.biss.all;

import java.awt.Robot;
import java.awt.event.InputEvent;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/*
 * Наш Stage.
 */
public class AppStage extends Stage {

	/**
	 * Static, so the click happens once per process, not once per window; it is set before the
	 * Robot call, so a failure is not retried.
	 */
	private static boolean clickedOnce = false;
	
	public AppStage() {
		super();
		getIcons().add(new Image(AppStage.class.getResource("/image/BISS.png").toExternalForm()));
		setResizable(false);
		setAlwaysOnTop(true);
		if (SystemUtils.getOperatingSystem() == OperatingSystem.LINUX) {
			setWidth(1.0);
		}

		setOnShown((WindowEvent event) -> {
			toFront();
			requestFocus();
			if (SystemUtils.getOperatingSystem() == OperatingSystem.LINUX) {
				// размерът се взема от сцената едва след показването
				sizeToScene();
			}

			// еднократен клик върху прозореца под Windows
			if (SystemUtils.getOperatingSystem() == OperatingSystem.WINDOWS) {
				if (!clickedOnce) {
					clickedOnce = true;
					try {
						Robot robot = new Robot();
						// Moves the pointer to the window's top-left corner in screen coordinates,
						// truncated to int, then presses and releases the left button there.
						robot.mouseMove((int)getX(), (int)getY());
						robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
						robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
					} catch (Throwable t) {
						; // игнорираме
					}
				}
			}
		});
	}

	/**
	 * Skips all the no-arg setup: no icon, not always on top, no shown handler.
	 */
	public AppStage(StageStyle style) {
		super(style);
	}

	/**
	 * The icon, always-on-top and shown handler come from AppStage(); initStyle is allowed here
	 * only because the stage has not been shown yet.
	 */
	public static Stage createHiddenStage() {
		Stage stage = new AppStage();
		stage.initStyle(StageStyle.UNDECORATED);
		HBox root = new HBox();
		Scene scene = new Scene(root);
		stage.setScene(scene);
		stage.setMaxWidth(1);
		stage.setMaxHeight(1);
		stage.setWidth(1);
		stage.setHeight(1);
		stage.setResizable(false);
		return stage;
	}

}
