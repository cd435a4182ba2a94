/*
 * Builds and shows the JavaFX main menu: a single-column grid with the logo above buttons and
 * menus. These open the signing page, choose the key store type, switch language, open the log,
 * check for a new version, show About, restore defaults and exit. Each action reads or writes
 * shared settings through AppConfiguration's static methods, and after a language change
 * refreshTexts relabels the controls for the current language. The constructor does all the work
 * and ends by showing the stage, so it must run on the JavaFX application thread.
 */
package bg.syriren.biss.all;

import bg.syriren.biss.ui.NewVersionController;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainMenuWindow
{
    private static final Logger logger = LogManager.getLogger(MainMenuWindow.class.getName());
    private static final String ICON_PATH = "/image/BISS.png";
    private static final int BUTTON_WIDTH = 228;
    private Button signPageButton;
    private Button logFileButton;
    private Button aboutButton;
    private Button downloadAppButton;
    private Button exitButton;
    private MenuButton signApiMenu;
    private MenuButton languageMenu;
    private MenuItem bulgarianItem;
    private MenuItem englishItem;
    private RadioMenuItem pkcs11Item;
    private RadioMenuItem pkcs12Item;
    private Button defaultButton;

    public MainMenuWindow(Stage stage) {
        stage.setTitle("BISS");
        stage.setResizable(false);
        // Closing the window ends the whole JVM rather than only hiding the stage.
        stage.setOnCloseRequest(we -> System.exit(0));

        // getResource returns null when the icon is not on the classpath, and toString on that
        // null throws NullPointerException, so the constructor fails.
        stage.getIcons().add(new Image(MainMenuWindow.class.getResource(ICON_PATH).toString()));
        BackgroundFill backgroundFill = new BackgroundFill(Color.rgb(73, 73, 73), new CornerRadii(8.0d), new Insets(0.0d, 0.0d, 0.0d, 0.0d));
        GridPane grid = new GridPane();
        grid.setBackground(new Background(backgroundFill));
        grid.setVgap(5.0d);
        Scene scene = new Scene(grid, 260.0d, 290.0d, Color.rgb(73, 73, 73));
        // Clearing the fill passed to the Scene constructor leaves only the grid's rounded
        // background painted.
        scene.setFill(null);
        Image logo = new Image(MainMenuWindow.class.getResource(ICON_PATH).toString());
        ImageView imageView = new ImageView(logo);
        imageView.setFitHeight(40.0d);
        imageView.setFitWidth(40.0d);
        // Every control gets a minimum width of BUTTON_WIDTH, so the column lines up. Inside the
        // 260-wide scene that leaves (260 - 228) / 2 = 16 px on each side.
        this.signPageButton = new Button(AppConfiguration.getLocalizedText("trayicon.button.sign-page"));
        this.signPageButton.setMinWidth(BUTTON_WIDTH);
        this.signPageButton.setOnAction(event -> {
            try {
                // On Linux, Firefox is launched directly with the language code appended to the
                // signing page address; elsewhere the system browser opens the page without it.
                if (SystemUtils.getOperatingSystem() == OperatingSystem.LINUX) {
                    Runtime.getRuntime().exec("/usr/bin/firefox -new-window " + new URI(AppConfiguration.getInstance().getSigningPage() + AppConfiguration.getLanguage()));
                } else {
                    Desktop.getDesktop().browse(new URI(AppConfiguration.getInstance().getSigningPage()));
                }
            } catch (IOException | URISyntaxException e) {
                logger.error(e.getMessage(), e);
            }
        });
        this.downloadAppButton = new Button(AppConfiguration.getLocalizedText("trayicon.button.download_app"));
        this.downloadAppButton.setMinWidth(BUTTON_WIDTH);
        this.downloadAppButton.setOnAction(event -> {
            try {
                // The version check runs synchronously inside the event handler. If it throws
                // ProcessException, only an info line is logged and no dialog appears.
                BissVersionChecker checker = new BissVersionChecker();
                BissVersionRequest req = checker.checkForUpdate(SystemUtils.getOperatingSystem());
                try {
                    // runLater queues the dialog after the current event, and showAndWait holds
                    // that queued task until the user closes the dialog.
                    Platform.runLater(() -> {
                        try {
                            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/NewVersionMsg.fxml"), AppConfiguration.getBundle());
                            VBox vbox = fxmlLoader.load();
                            Stage versionStage = new AppStage();
                            versionStage.initStyle(StageStyle.TRANSPARENT);
                            versionStage.setScene(new Scene(vbox));
                            NewVersionController newVersionController = fxmlLoader.getController();
                            // The controller gets its download link, texts and stage before the
                            // dialog is shown; isNew picks the positive or the negative message
                            // key.
                            newVersionController.setParameters(req.getDownloadLink());
                            newVersionController.setMessage(AppConfiguration.getLocalizedText("downldSecMsg"), AppConfiguration.getLocalizedText(req.isNew() ? "downldFMsgP" : "downldFMsgNeg"), "hash");
                            newVersionController.setStage(versionStage);
                            versionStage.showAndWait();
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                        }
                    });
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            } catch (ProcessException e) {
                logger.info("Error in version service - connection refused!");
            }
        });
        this.logFileButton = new Button(AppConfiguration.getLocalizedText("trayicon.button.log-file"));
        this.logFileButton.setMinWidth(BUTTON_WIDTH);
        this.logFileButton.setOnAction(event -> {
            try {
                if (SystemUtils.getOperatingSystem() == OperatingSystem.LINUX) {
                    // On Linux the log path is handed to xdg-open; elsewhere Desktop.open uses the
                    // system's default program for the file.
                    Runtime.getRuntime().exec("xdg-open " + AppConfiguration.getInstance().getLogPath());
                } else {
                    Desktop.getDesktop().open(new File(AppConfiguration.getInstance().getLogPath()));
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        });
        ToggleGroup group = new ToggleGroup();
        this.pkcs11Item = new RadioMenuItem("PKCS11");
        this.pkcs11Item.setToggleGroup(group);
        this.pkcs12Item = new RadioMenuItem("PKCS12");
        this.pkcs12Item.setToggleGroup(group);
        // The radio group starts from the stored type: a case-insensitive match with PKCS11
        // selects it, and any other value selects PKCS12.
        if (AppConfiguration.getSignApiType().getValue().equalsIgnoreCase(KeyStoreType.PKCS11.getValue())) {
            this.pkcs11Item.setSelected(true);
        } else {
            this.pkcs12Item.setSelected(true);
        }
        this.signApiMenu = new MenuButton(AppConfiguration.getLocalizedText("trayicon.button.sign-api"), null, this.pkcs11Item, this.pkcs12Item);
        this.signApiMenu.setMinWidth(BUTTON_WIDTH);
        this.signApiMenu.setAlignment(Pos.CENTER);
        // Each choice stores the type and also resets that same type's saved path to null.
        this.pkcs11Item.setOnAction(event -> {
            AppConfiguration.setSignApiType(KeyStoreType.PKCS11);
            AppConfiguration.setPkcs11Path(null);
        });
        this.pkcs12Item.setOnAction(event -> {
            AppConfiguration.setSignApiType(KeyStoreType.PKCS12);
            AppConfiguration.setPfxPath(null);
        });
        this.bulgarianItem = new MenuItem("Български");
        this.englishItem = new MenuItem("English");
        this.languageMenu = new MenuButton(AppConfiguration.getLocalizedText("trayicon.button.language-menu"), null, this.bulgarianItem, this.englishItem);
        this.languageMenu.setMinWidth(BUTTON_WIDTH);
        this.languageMenu.setAlignment(Pos.CENTER);
        // setLanguage must come first, since refreshTexts reads every label through
        // getLocalizedText for the current language. The two language items keep their fixed
        // native names.
        this.bulgarianItem.setOnAction(event -> {
            AppConfiguration.setLanguage("bg");
            refreshTexts();
        });
        this.englishItem.setOnAction(event -> {
            AppConfiguration.setLanguage("en");
            refreshTexts();
        });
        this.aboutButton = new Button(AppConfiguration.getLocalizedText("trayicon.button.about"));
        this.aboutButton.setMinWidth(BUTTON_WIDTH);
        this.aboutButton.setOnAction(event -> {
            Platform.runLater(() -> {
                // The about text carries a {} placeholder that is replaced with the BISS version
                // from the configuration.
                SystemUtils.showAlert(AppConfiguration.getLocalizedText("trayicon.button.about"), AppConfiguration.getLocalizedText("trayicon.button.about-info").replace("{}", AppConfiguration.getInstance().getBissVersion()), Alert.AlertType.INFORMATION);
            });
        });
        this.defaultButton = new Button(AppConfiguration.getLocalizedText("trayicon.button.default"));
        this.defaultButton.setMinWidth(BUTTON_WIDTH);
        // Restores defaults: empty key store paths, Bulgarian, PKCS11 with its radio item selected
        // to match, and start with OS on. It then relabels everything for the new language.
        this.defaultButton.setOnAction(event -> {
            AppConfiguration.setPfxPath("");
            AppConfiguration.setPkcs11Path("");
            AppConfiguration.setLanguage("bg");
            AppConfiguration.setSignApiType(KeyStoreType.PKCS11);
            this.pkcs11Item.setSelected(true);
            AppConfiguration.setOsStarted(true);
            refreshTexts();
        });
        this.exitButton = new Button(AppConfiguration.getLocalizedText("trayicon.button.exit"));
        this.exitButton.setMinWidth(BUTTON_WIDTH);
        // System.exit follows Platform.exit so that any remaining non-daemon threads also stop.
        this.exitButton.setOnAction(event -> {
            stage.hide();
            Platform.exit();
            System.exit(0);
        });
        grid.add(imageView, 0, 0);
        grid.add(this.signPageButton, 0, 1);
        grid.add(this.signApiMenu, 0, 2);
        grid.add(this.languageMenu, 0, 3);
        grid.add(this.logFileButton, 0, 4);
        // Administrators get no download button, and row 5 is then simply left empty.
        if (!AppConfiguration.getInstance().getAdmin()) {
            grid.add(this.downloadAppButton, 0, 5);
        }
        grid.add(this.aboutButton, 0, 6);
        grid.add(this.defaultButton, 0, 7);
        grid.add(this.exitButton, 0, 8);
        grid.setAlignment(Pos.CENTER);
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Relabels the buttons and the two menu buttons for the current language. The download button
     * is relabeled even when it is not in the grid, and the menu item texts stay as built.
     */
    private void refreshTexts() {
        this.aboutButton.setText(AppConfiguration.getLocalizedText("trayicon.button.about"));
        this.signPageButton.setText(AppConfiguration.getLocalizedText("trayicon.button.sign-page"));
        this.downloadAppButton.setText(AppConfiguration.getLocalizedText("trayicon.button.download_app"));
        this.logFileButton.setText(AppConfiguration.getLocalizedText("trayicon.button.log-file"));
        this.signApiMenu.setText(AppConfiguration.getLocalizedText("trayicon.button.sign-api"));
        this.languageMenu.setText(AppConfiguration.getLocalizedText("trayicon.button.language-menu"));
        this.exitButton.setText(AppConfiguration.getLocalizedText("trayicon.button.exit"));
        this.defaultButton.setText(AppConfiguration.getLocalizedText("trayicon.button.default"));
    }
}
