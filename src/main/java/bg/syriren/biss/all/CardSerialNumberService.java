/*
 * Answers a request for a smart card's serial number, its vendor and a key size. readSerialNumber
 * parses the signed request, lists the cards for the requested vendor, and takes the card directly
 * when it is the only one. When there are several, it asks the user to pick one in a JavaFX
 * dialog. The dialog is built and shown inside DialogUtils.runOnFxThreadAndWait, and the chosen
 * index comes back through an AtomicInteger. The key size is then derived from the chosen card's
 * token label or platform. Every listed card is released in a finally block, both on return and
 * when an exception is thrown.
 */
package bg.syriren.biss.all;

import bg.syriren.biss.ui.ChooseCardController;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("SerialNumberService")
public class CardSerialNumberService {
    private static final Logger log = LogManager.getLogger(CardSerialNumberService.class);


    public SerialNumberResponse readSerialNumber(JwsRequest jwsRequest) {
        log.info("Start get cardSerialNumber and vendor");
        SerialNumberRequest request = JwsRequestParser.parse(jwsRequest, SerialNumberRequest.class, false);
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        List<CardInfo> smartCardList = null;
        try {
            smartCardList = cardManager.listCards(request.getVendor());
            // An empty list is reported as error.no-card-found before any dialog is shown. The
            // finally block then has no cards to release.
            if(smartCardList.size() == 0) {
                throw new BissException("error.no-card-found");
            }
            CardInfo smartCard = null;
            if (smartCardList.size() == 1) {
                smartCard = smartCardList.get(0);
            } else {
                // With two or more cards the user chooses. A result of -1 is taken as cancellation
                // and becomes error.user-canceled.
                int indexCard = selectCardIndex(smartCardList);
                if(indexCard == -1) {
                    throw new RequestValidationException("error.user-canceled");
                }
                smartCard = smartCardList.get(indexCard);
            }
            // Default 2048; raised to 3072 when the trimmed token label equals actualKeySizeHolder
            // ignoring case, or the platform is in AtrCardTypes.GEMALTO940C.
            Integer keySize = 2048;
            String serialNumber;
            try {
                serialNumber = smartCard.token.getTokenInfo().getSerialNumber();
                log.info("Selected card serial number {}, token label '{}'", serialNumber, smartCard.token.getTokenInfo().getLabel());
                String actualKeySizeHolder = "B-Trust Card 940B 3072 bits";
                // The label is trimmed and compared ignoring case. For example, "b-trust card 940B
                // 3072 bits  " matches and sets keySize to 3072. The platform check runs only when
                // the label does not match.
                if (actualKeySizeHolder.equalsIgnoreCase(smartCard.token.getTokenInfo().getLabel().trim())) {
                    keySize = 3072;
                    log.info("Detected card '{}', set keySize to {}", actualKeySizeHolder, keySize);
                }
                else if(AtrCardTypes.GEMALTO940C.contains(smartCard.platform)) {
                    keySize = 3072;
                    log.info("Detected card Gemalto 940C, set keySize to {}", keySize);
                }
            } catch (TokenException tex) {
                throw new BissException(tex);
            }
            SerialNumberResponse response = new SerialNumberResponse();
            response.setCardSerialNumber(serialNumber);
            response.setVendor(smartCard.vendor);
            response.setKeySize(keySize);
            log.info("Get serialNumber response: " + response.getReasonText());
            return response;
        } finally {
            // smartCardList stays null when listCards throws, so this check keeps the finally
            // block from raising a NullPointerException over the original error.
            if (smartCardList != null) {
                for(CardInfo smartCard: smartCardList) {
                    smartCard.release();
                }
            }
        }
    }

    /**
     * Loads the ChooseCard window and shows it modally. It returns the index the controller
     * reports, which readSerialNumber treats as -1 on cancel and otherwise as a position in
     * cardList.
     */
    private int selectCardIndex(List<CardInfo> cardList) {
        // Starts at 0. A holder object is needed because a lambda cannot assign to a local int of
        // the enclosing method.
        AtomicInteger selectedIndex = new AtomicInteger();
        DialogUtils.runOnFxThreadAndWait(() -> {
            Stage popup = new AppStage();
            popup.setAlwaysOnTop(true);
            FXMLLoader propertyWindowLoader = new FXMLLoader(this.getClass().getResource("/fxml/ChooseCard.fxml"), AppConfiguration.getBundle());
            GridPane root = null;
            try {
                root = propertyWindowLoader.load();
            } catch (IOException e) {
                // The lambda cannot throw the checked IOException, so a failure to load the FXML
                // is rethrown unchecked.
                throw new RuntimeException(e);
            }
            // The controller gets its own ArrayList, so adding to or removing from its list does
            // not change the caller's list.
            List<CardInfo> cardList2 = new ArrayList<>();
            cardList2.addAll(cardList);

            ChooseCardController controller = propertyWindowLoader.getController();
            controller.setParameters(cardList2, popup);

            popup.setScene(new Scene(root));
            popup.setTitle(AppConfiguration.getLocalizedText("title_choose_card"));
            // showAndWait returns only after the window is closed, so the selected index is read
            // after the user has acted.
            popup.showAndWait();
            selectedIndex.set(controller.getSelectedIndex());
            popup.close();
        });
        return selectedIndex.get();
    }
}
