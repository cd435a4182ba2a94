/*
 * Runs the PIN and PUK operations on a smart card for signed JWS requests. setNewPukAndPin has the
 * card create new values and encode them for the certificate taken from the request. changePin,
 * changePuk and unblockPin all go through changeOnCard, which finds the card by vendor name and
 * serial number, gets the values from a JavaFX dialog in askPins and calls the matching CardInfo
 * method. A card that was found is released in a finally block on every path, including a thrown
 * exception.
 */
package bg.syriren.biss.all;

import bg.syriren.biss.ui.ThreeFieldsPINController;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("PINService")
public class PinService {
    private static final Logger log = LogManager.getLogger(PinService.class);

    /**
     * Sets a random PIN and PUK on the card (CardInfo.encodeNewPins) and returns both encrypted
     * for the certificate that signed the request.
     */
    public SetPukPinResponse setNewPukAndPin(JwsRequest jwsRequest) {
        log.info("Start set new PUK and PIN");
        GetPinRequest request = JwsRequestParser.parse(jwsRequest, GetPinRequest.class, true);
        request.parseRequest();
        // The certificate comes from the JWS data itself, not from the parsed request body, so it
        // is the key holder the returned values are encoded for.
        X509Certificate certificate = JwsRequestParser.extractCertificate(jwsRequest.getJwsData());
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        // Starts as null so that finally releases only a card that was found; if findCard throws,
        // there is nothing to release.
        CardInfo smartCard = null;
        try {
            smartCard = cardManager.findCard(request.getVendorName(), request.getSerNum());
            if (smartCard == null) {
                throw new BissException("error.no-card-found");
            }
            // These keys must match what encodeNewPins puts in the map; a missing key leaves that
            // response field null and does not throw.
            Map pins = smartCard.encodeNewPins(certificate);
            SetPukPinResponse response = new SetPukPinResponse();
            response.setNewPIN((String) pins.get("newEncodePIN"));
            response.setNewPUK((String) pins.get("newEncodePUK"));
            log.info("Set new PUK and PIN response: " + response);
            return response;
        } finally {
            if (smartCard != null) {
                smartCard.release();
            }
        }
    }

    public ConfirmResponse changePin(JwsRequest jwsRequest) {
        return changeOnCard(jwsRequest, "setPIN");
    }

    public ConfirmResponse changePuk(JwsRequest jwsRequest) {
        return changeOnCard(jwsRequest, "setPUK");
    }

    public ConfirmResponse unblockPin(JwsRequest jwsRequest) {
        return changeOnCard(jwsRequest, "unblockPIN");
    }

    /**
     * Asks the current value (the PUK for unblockPIN) and the new one twice, then changes the PIN,
     * the PUK (security officer PIN) or sets a new PIN with the PUK. A wrong current value comes
     * back as the card's error; nothing is retried.
     */
    private ConfirmResponse changeOnCard(JwsRequest jwsRequest, String mode) {
        log.info("Start " + mode);
        GetPinRequest request = JwsRequestParser.parse(jwsRequest, GetPinRequest.class, false);
        request.parseRequest();
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        CardInfo smartCard = null;
        try {
            smartCard = cardManager.findCard(request.getVendorName(), request.getSerNum());
            if (smartCard == null) {
                throw new BissException("error.no-card-found");
            }
            String[] pins = askPins(mode);
            // The mode strings come only from the three public methods; any string other than
            // "setPIN" or "setPUK" takes the initPin branch.
            if (mode.equals("setPIN")) {
                smartCard.changePin(pins[0].toCharArray(), pins[1].toCharArray());
            } else if (mode.equals("setPUK")) {
                smartCard.changePuk(pins[0].toCharArray(), pins[1].toCharArray());
            } else {
                // For unblockPIN, pins[0] is the PUK typed into the "current" field and pins[1] is
                // the new PIN.
                smartCard.initPin(pins[0].toCharArray(), pins[1].toCharArray());
            }
            ConfirmResponse response = new ConfirmResponse();
            log.info("Get confirm response: " + response.getReasonText());
            return response;
        } finally {
            if (smartCard != null) {
                smartCard.release();
            }
        }
    }

    /**
     * Shows the three-field dialog until both new values match; returns the current and the new
     * value. Closing the dialog cancels the job.
     */
    private String[] askPins(String mode) {
        // Only the first dialog is opened with true; once the two new values differ, every
        // reopened dialog gets false.
        boolean confirmDone = true;
        while (true) {
            // Copied into a local that is never reassigned, because the lambda below cannot
            // capture the changing confirmDone.
            boolean confirm = confirmDone;
            // Carries the dialog's three values out of the lambda that runs on the FX thread; it
            // is read only after runOnFxThreadAndWait returns.
            AtomicReference<String[]> pins = new AtomicReference<>();
            DialogUtils.runOnFxThreadAndWait(() -> {
                FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/ThreeFieldsPIN.fxml"), AppConfiguration.getBundle());
                GridPane root;
                try {
                    root = loader.load();
                } catch (IOException e) {
                    // Wrapped because the Runnable cannot throw the checked IOException.
                    throw new RuntimeException(e);
                }
                Stage pinStage = new AppStage();
                pinStage.setScene(new Scene(root));
                pinStage.setTitle(AppConfiguration.getLocalizedText("title_card_pin_window"));
                ThreeFieldsPINController controller = loader.getController();
                controller.setParameters(pinStage, true, confirm, mode, 3);
                pinStage.showAndWait();
                pins.set(new String[] {controller.getOldPIN(), controller.getNewPIN(), controller.getNewPIN2()});
            });
            // A null array or a null current value counts as a closed dialog and ends the job with
            // an exception; the card is then released by the caller's finally.
            if (pins.get() == null || pins.get()[0] == null) {
                throw new ProcessException("pin.on.close.event");
            }
            // For example, "1234" and "1234" return at once, while "1234" and "1243" reopen the
            // dialog with empty fields; there is no limit on the number of retries.
            if (pins.get()[1].equals(pins.get()[2])) {
                return pins.get();
            }
            confirmDone = false;
        }
    }
}
