/*
 * Puts the application icon into the operating system tray with an AWT popup menu. The menu offers
 * the main window's actions plus an MSCAPI choice on Windows and a start-with-OS toggle. The
 * constructor reads AppConfiguration to set each item's initial state, then attaches listeners
 * that write changes back and keep the AWT checkbox items mutually exclusive by hand. The icon is
 * held in a static field, so showTrayMessage can post notifications from anywhere once a menu has
 * been built, and does nothing before that. Actions that show JavaFX windows move to the FX thread
 * with Platform.runLater, because AWT listeners run on the AWT event thread.
 */
package bg.syriren.biss.all;

import bg.syriren.biss.ui.NewVersionController;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemTrayMenu
{
    /**
     * Shared with showTrayMessage; each new SystemTrayMenu replaces it.
     */
    private static TrayIcon trayIcon;
    /**
     * The language items are created with their native names and are never relabeled.
     */
    private final CheckboxMenuItem bulgarianCheck = new CheckboxMenuItem("Български");
    private final CheckboxMenuItem englishCheck = new CheckboxMenuItem("English");
    private static final String ABOUT_KEY = "trayicon.button.about";
    private static final Logger logger = LogManager.getLogger(SystemTrayMenu.class.getName());
    private MenuItem aboutItem;
    private MenuItem signPageItem;
    private MenuItem downloadAppItem;
    private MenuItem logFileItem;
    private MenuItem exitItem;
    private MenuItem defaultItem;
    private CheckboxMenuItem mscapiItem;
    private CheckboxMenuItem pkcs11Item;
    private CheckboxMenuItem pkcs12Item;
    private CheckboxMenuItem startupItem;
    private Menu languageMenu;
    private Menu signApiMenu;

    public SystemTrayMenu() {
        // Without tray support the constructor throws before any menu object is created.
        if (!SystemTray.isSupported()) {
            throw new SystemTrayException("SystemTray is not supported");
        }
        URL imageURL = SystemTrayMenu.class.getResource("/image/BISS.png");
        // The image comes from the classpath, and setImageAutoSize later scales it to the tray's
        // slot.
        Image image = new ImageIcon(imageURL, "tray icon").getImage();
        trayIcon = new TrayIcon(image);
        SystemTray tray = SystemTray.getSystemTray();
        this.signPageItem = new MenuItem(AppConfiguration.getLocalizedText("trayicon.button.sign-page"));
        this.downloadAppItem = new MenuItem(AppConfiguration.getLocalizedText("trayicon.button.download_app"));
        this.signApiMenu = new Menu(AppConfiguration.getLocalizedText("trayicon.button.sign-api"));
        this.mscapiItem = new CheckboxMenuItem(AppConfiguration.getLocalizedText("javafx.button.mscapi"));
        this.pkcs11Item = new CheckboxMenuItem(AppConfiguration.getLocalizedText("javafx.button.pkcs11"));
        this.pkcs12Item = new CheckboxMenuItem(AppConfiguration.getLocalizedText("javafx.button.pkcs12"));
        // The MSCAPI item is built on every system but added to the menu only on Windows; the
        // switch, the listeners and refreshLabels still use it on all systems.
        if (SystemUtils.getOperatingSystem() == OperatingSystem.WINDOWS) {
            this.signApiMenu.add(this.mscapiItem);
        }
        this.signApiMenu.add(this.pkcs11Item);
        this.signApiMenu.add(this.pkcs12Item);
        this.startupItem = new CheckboxMenuItem(AppConfiguration.getLocalizedText("trayicon.button.os-startup"));
        this.languageMenu = new Menu(AppConfiguration.getLocalizedText("trayicon.button.language-menu"));
        this.languageMenu.add(this.bulgarianCheck);
        this.languageMenu.add(this.englishCheck);
        this.logFileItem = new MenuItem(AppConfiguration.getLocalizedText("trayicon.button.log-file"));
        this.aboutItem = new MenuItem(AppConfiguration.getLocalizedText(ABOUT_KEY));
        this.exitItem = new MenuItem(AppConfiguration.getLocalizedText("trayicon.button.exit"));
        this.defaultItem = new MenuItem(AppConfiguration.getLocalizedText("trayicon.button.default"));
        PopupMenu popup = new PopupMenu();
        popup.add(this.signPageItem);
        popup.add(this.logFileItem);
        popup.addSeparator();
        popup.add(this.signApiMenu);
        popup.add(this.startupItem);
        popup.add(this.languageMenu);
        popup.add(this.defaultItem);
        popup.addSeparator();
        // Administrators get no download entry.
        if (!AppConfiguration.getInstance().getAdmin()) {
            popup.add(this.downloadAppItem);
        }
        popup.add(this.aboutItem);
        popup.addSeparator();
        popup.add(this.exitItem);
        trayIcon.setPopupMenu(popup);
        trayIcon.setImageAutoSize(true);
        trayIcon.setToolTip(AppConfiguration.getLocalizedText("tray_name"));
        try {
            // Listeners are attached only after the icon is added. If add throws AWTException, the
            // error is logged and nothing further is set up.
            tray.add(trayIcon);
            if (SystemUtils.getOperatingSystem() != OperatingSystem.MAC) {
                // No greeting balloon is shown on macOS, and showTrayMessage skips macOS too.
                trayIcon.displayMessage("B-Trust", AppConfiguration.getLocalizedText("tray_greeting"), TrayIcon.MessageType.INFO);
            }
            this.startupItem.setState(AppConfiguration.isOsStarted());
            // Language codes other than bg and en leave both language items unchecked.
            if (AppConfiguration.getLanguage().equalsIgnoreCase("bg")) {
                this.bulgarianCheck.setState(true);
            } else if (AppConfiguration.getLanguage().equalsIgnoreCase("en")) {
                this.englishCheck.setState(true);
            }
            this.signPageItem.addActionListener(e -> {
                Desktop desktop = Desktop.getDesktop();
                try {
                    // The language code is appended to the signing page address to form the URL.
                    desktop.browse(new URI(AppConfiguration.getInstance().getSigningPage() + AppConfiguration.getLanguage()));
                } catch (IOException | URISyntaxException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            });
            this.downloadAppItem.addActionListener(event -> {
                try {
                    BissVersionChecker checker = new BissVersionChecker();
                    // The version check runs on the AWT event thread. When a newer version exists,
                    // a tray notification appears before the dialog is queued.
                    BissVersionRequest req = checker.checkForUpdate(SystemUtils.getOperatingSystem());
                    if (req.isNew()) {
                        showTrayMessage(AppConfiguration.getLocalizedText("downldFMsgP"));
                    }
                    try {
                        // The FXML dialog must be built on the JavaFX thread, hence runLater;
                        // showAndWait then blocks that task until the dialog closes.
                        Platform.runLater(() -> {
                            try {
                                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/NewVersionMsg.fxml"), AppConfiguration.getBundle());
                                VBox vbox = fxmlLoader.load();
                                Stage stage = new AppStage();
                                stage.initStyle(StageStyle.TRANSPARENT);
                                stage.setScene(new Scene(vbox));
                                NewVersionController newVersionController = fxmlLoader.getController();
                                newVersionController.setParameters(req.getDownloadLink());
                                newVersionController.setMessage(AppConfiguration.getLocalizedText("downldSecMsg"), AppConfiguration.getLocalizedText(req.isNew() ? "downldFMsgP" : "downldFMsgNeg"), "hash");
                                newVersionController.setStage(stage);
                                stage.showAndWait();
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
            this.logFileItem.addActionListener(event -> {
                Desktop desktop = Desktop.getDesktop();
                try {
                    // Desktop.open opens the log with the system's default program; failures are
                    // only logged.
                    desktop.open(new File(AppConfiguration.getInstance().getLogPath()));
                } catch (IOException ex) {
                    logger.error("Log file could not be opened : ", ex);
                }
            });
            // The stored type decides which item starts checked; any other value leaves all three
            // unchecked.
            switch (AppConfiguration.getSignApiType()) {
                case MSCAPI:
                    this.mscapiItem.setState(true);
                    break;
                case PKCS11:
                    this.pkcs11Item.setState(true);
                    break;
                case PKCS12:
                    this.pkcs12Item.setState(true);
                    break;
                default:
                    break;
            }
            // AWT CheckboxMenuItem has no toggle group, so each listener sets all three states
            // itself to act like radio buttons. setState fires no ItemEvent, so the listeners never
            // call each other.
            this.mscapiItem.addItemListener(event -> {
                // A fresh selection of MSCAPI stores the type after unchecking the other two items
                // by hand.
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    this.mscapiItem.setState(true);
                    this.pkcs11Item.setState(false);
                    this.pkcs12Item.setState(false);
                    AppConfiguration.setSignApiType(KeyStoreType.MSCAPI);
                    return;
                }
                // Clicking an already checked item fires DESELECTED. This branch checks it again,
                // so one item always stays selected, and the stored type is left unchanged.
                this.mscapiItem.setState(true);
                this.pkcs11Item.setState(false);
                this.pkcs12Item.setState(false);
            });
            this.pkcs11Item.addItemListener(event -> {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    this.mscapiItem.setState(false);
                    this.pkcs11Item.setState(true);
                    this.pkcs12Item.setState(false);
                    AppConfiguration.setSignApiType(KeyStoreType.PKCS11);
                    return;
                }
                // Example: with PKCS11 checked, clicking it again raises DESELECTED, the item is
                // re-checked and the saved PKCS11 path is set to null; switching to PKCS11 from
                // PKCS12 leaves that path as it was.
                this.mscapiItem.setState(false);
                this.pkcs11Item.setState(true);
                this.pkcs12Item.setState(false);
                AppConfiguration.setPkcs11Path(null);
            });
            this.pkcs12Item.addItemListener(event -> {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    this.mscapiItem.setState(false);
                    this.pkcs11Item.setState(false);
                    this.pkcs12Item.setState(true);
                    AppConfiguration.setSignApiType(KeyStoreType.PKCS12);
                    return;
                }
                // Same for PKCS12: re-clicking it keeps the type and clears the saved PFX path.
                this.mscapiItem.setState(false);
                this.pkcs11Item.setState(false);
                this.pkcs12Item.setState(true);
                AppConfiguration.setPfxPath(null);
            });
            // The startup toggle writes its new state straight to the configuration.
            this.startupItem.addItemListener(event -> {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    AppConfiguration.setOsStarted(true);
                } else {
                    AppConfiguration.setOsStarted(false);
                }
            });
            if (AppConfiguration.getLanguage().equalsIgnoreCase("en")) {
                this.englishCheck.setState(true);
            } else if (AppConfiguration.getLanguage().equalsIgnoreCase("bg")) {
                this.bulgarianCheck.setState(true);
            }
            // The language items use the same manual exclusivity. Only a real selection changes
            // the language and relabels the menu.
            this.bulgarianCheck.addItemListener(event -> {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    this.bulgarianCheck.setState(true);
                    this.englishCheck.setState(false);
                    AppConfiguration.setLanguage("bg");
                    refreshLabels();
                    return;
                }
                this.bulgarianCheck.setState(true);
                this.englishCheck.setState(false);
            });
            this.englishCheck.addItemListener(event -> {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    this.englishCheck.setState(true);
                    this.bulgarianCheck.setState(false);
                    AppConfiguration.setLanguage("en");
                    refreshLabels();
                    return;
                }
                this.englishCheck.setState(true);
                this.bulgarianCheck.setState(false);
            });
            this.aboutItem.addActionListener(event -> {
                Platform.runLater(() -> {
                    SystemUtils.showAlert(AppConfiguration.getLocalizedText(ABOUT_KEY), AppConfiguration.getLocalizedText("trayicon.button.about-info").replace("{}", AppConfiguration.getInstance().getBissVersion()), Alert.AlertType.INFORMATION);
                });
            });
            // Resets the paths to empty strings and sets Bulgarian, PKCS11, start with OS on and a
            // new SAC required. It then sets every checkbox state by hand to match and relabels
            // the menu for Bulgarian.
            this.defaultItem.addActionListener(event -> {
                AppConfiguration.setPfxPath("");
                AppConfiguration.setPkcs11Path("");
                AppConfiguration.setLanguage("bg");
                AppConfiguration.setSignApiType(KeyStoreType.PKCS11);
                AppConfiguration.setOsStarted(true);
                AppConfiguration.setNewSacRequired(true);
                this.bulgarianCheck.setState(true);
                this.englishCheck.setState(false);
                this.mscapiItem.setState(false);
                this.pkcs11Item.setState(true);
                this.pkcs12Item.setState(false);
                this.startupItem.setState(true);
                refreshLabels();
            });
            this.exitItem.addActionListener(event -> {
                // Deletes biss.dat under the Windows roaming application data folder in the user's
                // home if it exists, ignoring the delete result. It then removes the icon and ends
                // the JVM.
                File file = new File(System.getProperty("user.home") + "/AppData/Roaming/BISS/biss.dat");
                if (file.exists()) {
                    file.delete();
                }
                tray.remove(trayIcon);
                System.exit(0);
            });
        } catch (AWTException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Does nothing on macOS or while no tray icon has been created.
     */
    public static void showTrayMessage(String message) {
        if (SystemUtils.getOperatingSystem() != OperatingSystem.MAC && trayIcon != null) {
            trayIcon.displayMessage("B-Trust", message, TrayIcon.MessageType.INFO);
        }
    }

    /**
     * Relabels every item and the tooltip for the current language; the two language item names
     * stay fixed.
     */
    private void refreshLabels() {
        this.aboutItem.setLabel(AppConfiguration.getLocalizedText(ABOUT_KEY));
        this.signPageItem.setLabel(AppConfiguration.getLocalizedText("trayicon.button.sign-page"));
        this.downloadAppItem.setLabel(AppConfiguration.getLocalizedText("trayicon.button.download_app"));
        this.logFileItem.setLabel(AppConfiguration.getLocalizedText("trayicon.button.log-file"));
        this.signApiMenu.setLabel(AppConfiguration.getLocalizedText("trayicon.button.sign-api"));
        this.mscapiItem.setLabel(AppConfiguration.getLocalizedText("javafx.button.mscapi"));
        this.pkcs11Item.setLabel(AppConfiguration.getLocalizedText("javafx.button.pkcs11"));
        this.pkcs12Item.setLabel(AppConfiguration.getLocalizedText("javafx.button.pkcs12"));
        this.startupItem.setLabel(AppConfiguration.getLocalizedText("trayicon.button.os-startup"));
        this.languageMenu.setLabel(AppConfiguration.getLocalizedText("trayicon.button.language-menu"));
        this.exitItem.setLabel(AppConfiguration.getLocalizedText("trayicon.button.exit"));
        trayIcon.setToolTip(AppConfiguration.getLocalizedText("tray_name"));
        this.defaultItem.setLabel(AppConfiguration.getLocalizedText("trayicon.button.default"));
    }
}
