/*
 * Periodically asks a version service whether a newer release exists and, if one does, shows a
 * tray message and a JavaFX dialog with the download link. Two static flags, shared by the timer
 * thread and the JavaFX thread, keep this class to one dialog at a time and can stop further
 * checks.
 */
package bg.syriren.biss.all;

import bg.syriren.biss.ui.NewVersionController;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateCheckTask extends TimerTask {
    private static final Logger logger = LogManager.getLogger(UpdateCheckTask.class);

    /**
     * volatile because the timer thread reads these flags while the JavaFX thread writes them
     * after the dialog closes.
     */
    private static volatile boolean isDisableUpdate = false;
    private static volatile boolean isOpenDlg = false;

    public static void scheduleUpdateChecks() {
        Timer timer = new Timer();
        // The first check runs after 15,000 ms (15 s), then every 12,000,000 ms, which is 200
        // minutes. new Timer() runs its task on a non-daemon thread.
        timer.scheduleAtFixedRate(new UpdateCheckTask(), 15000, 12000000);
    }

    @Override
    public void run() {
        logger.info(new Date() + "Call version service from Store!!!");
        if (!isOpenDlg && !isDisableUpdate) {
            BissVersionChecker versionChecker = new BissVersionChecker();
            try {
                BissVersionRequest versionRequest = versionChecker.checkForUpdate(SystemUtils.getOperatingSystem());
                if (versionRequest.isNew()) {
                    logger.info("Има по-нова версия на BISS");
                    // Set before the dialog is queued, so later runs skip the check while the
                    // dialog is pending or open. runLater returns at once, so the timer thread
                    // does not wait.
                    isOpenDlg = true;
                    SystemTrayMenu.showTrayMessage(AppConfiguration.getLocalizedText("downldFMsgP"));
                    Platform.runLater(() -> {
                        try {
                            FXMLLoader messageLoader = new FXMLLoader(
                                    this.getClass().getResource("/fxml/NewVersionMsg.fxml"), AppConfiguration.getBundle());
                            VBox messageForm = messageLoader.load();

                            Stage messageStage = new AppStage();
                            messageStage.initStyle(StageStyle.TRANSPARENT);
                            messageStage.setScene(new Scene(messageForm));

                            NewVersionController messageController = messageLoader.getController();
                            messageController.setParameters(versionRequest.getDownloadLink());
                            messageController.setMessage(AppConfiguration.getLocalizedText("downldSecMsg"), AppConfiguration.getLocalizedText("downldFMsgP"), "hash");
                            messageController.setStage(messageStage);
                            messageStage.showAndWait();
                            // After the dialog closes, the controller decides whether checks stop
                            // and whether the dialog still counts as open.
                            isDisableUpdate = messageController.isDisableUpdate();
                            isOpenDlg = messageController.isOpenDlg();
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                            // Cleared so that a later run can try to show the dialog again.
                            isOpenDlg = false;
                        }
                    });
                }
            } catch (ProcessException e) {
                // Once set here, later runs skip the version check entirely.
                isDisableUpdate = true;
                logger.info("Error in version service - connection refused!");
            }
        }
    }

}
