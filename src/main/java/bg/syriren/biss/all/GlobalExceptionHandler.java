/*
 * Turns every BissException thrown by a controller into an ErrorResponse with a matching HTTP
 * status. The reason text comes from SystemUtils.getErrorMessage applied to the exception message,
 * and that message is then compared with BissException constants to pick a special case; any other
 * message stays a 500. For OLD_SAC it also runs a pair of JavaFX dialogs through
 * DialogUtils.runOnFxThreadAndWait before building the response.
 */
package bg.syriren.biss.all;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;

@ControllerAdvice
@Component("ExceptionHandlerConfig")
public class GlobalExceptionHandler {
    private static final Logger LOGGER = LogManager.getLogger(GlobalExceptionHandler.class);

    @Value("${biss.software.download.url}")
    private String softwareDownloadUrl;

    @ExceptionHandler(BissException.class)
    public ResponseEntity handleServiceException(BissException exception, WebRequest request) {
        ErrorResponse response = new ErrorResponse();
        // These are the defaults for every case: translated text, reason code 500 and status 500.
        // Branches below overwrite only what they need, so body code and HTTP status are set
        // separately.
        response.setReasonText(SystemUtils.getErrorMessage(exception.getMessage()));
        response.setReasonCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;

        // Cases are matched by the exact message string, so a message that only contains one of
        // these constants falls through to the default 500.
        if (BissException.CERT_CHAIN_NOT_FOUND.equals(exception.getMessage())) {
            // Only the body's reason code changes here; the HTTP status stays 500.
            response.setReasonCode(441);
        } else if (BissException.INSUFFICIENT_PRIVILEGES.equals(exception.getMessage())) {
            response.setReasonText("Insufficient privileges");
            response.setReasonCode(HttpStatus.FORBIDDEN.value());
            status = HttpStatus.FORBIDDEN;
        } else if (BissException.NO_CARD_FOUND.equals(exception.getMessage())) {
            // This is the only branch that sets the body's status field.
            response.setStatus("NOT FOUND");
            response.setReasonCode(HttpStatus.NOT_FOUND.value());
            status = HttpStatus.NOT_FOUND;
        } else if (BissException.OLD_SAC.equals(exception.getMessage())) {
            DialogUtils.runOnFxThreadAndWait(() -> {
                // An invisible owner stage is shown first so the window-modal alerts have
                // something to attach to; it is closed after the dialogs, whichever button was
                // pressed.
                Stage hiddenStage = AppStage.createHiddenStage();
                hiddenStage.show();

                Alert alert = new Alert(AlertType.INFORMATION, AppConfiguration.getLocalizedText("downldSACMsg"),
                        ButtonType.OK, ButtonType.CANCEL);
                alert.initOwner(hiddenStage);
                alert.initModality(Modality.WINDOW_MODAL);
                alert.setHeaderText("");
                alert.setTitle(AppConfiguration.getLocalizedText("information"));
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent()) {
                    Alert alert2 = new Alert(AlertType.INFORMATION);
                    alert2.initOwner(hiddenStage);
                    alert2.initModality(Modality.WINDOW_MODAL);
                    alert2.setHeaderText("");
                    alert2.setTitle(AppConfiguration.getLocalizedText("information"));
                    // OK shows the install-and-retry text; any other button shows the plain retry
                    // text and also clears the flag through
                    // AppConfiguration.setNewSacRequired(false). An empty result shows no second
                    // alert.
                    if (result.get().getButtonData() == ButtonData.OK_DONE) {
                        alert2.setContentText(AppConfiguration.getLocalizedText("error.no.sac.installAndRetry"));
                    } else {
                        alert2.setContentText(AppConfiguration.getLocalizedText("error.no.sac.retry"));
                        AppConfiguration.setNewSacRequired(false);
                    }
                    alert2.showAndWait();
                }
                hiddenStage.close();
            });
        }
        LOGGER.warn("Handled request error: {} ", response.getReasonText());
        LOGGER.debug("Handled request error detail", exception);

        // The status picked above is the HTTP status; in the 441 case it is still 500.
        return new ResponseEntity(response, status);
    }
}
