/*
 * Answers a card information request. The signed request is parsed, the card is looked up by
 * vendor and serial number, and the user is asked for the PIN. The response then gets the token's
 * label, serial number, manufacturer, model and memory figures, plus the card data read with that
 * PIN. The token manager, the card and the PIN all stay local to one call.
 */
package bg.syriren.biss.all;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("CardInfoService")
public class CardInfoService {
    private static final Logger log = LogManager.getLogger(CardInfoService.class);

    /**
     * Reports the token details of the matched card and its key pairs with their certificates,
     * read after the user's PIN. The card is released on every path.
     */
    public CardInfoResponse getCardInfo(JwsRequest jwsRequest) {
        log.info("Start get card info");
        CardSerialRequest request = JwsRequestParser.parse(jwsRequest, CardSerialRequest.class, false);
        request.parseRequest();
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        CardInfo smartCard = null;
        try {
            smartCard = cardManager.findCard(request.getVendorName(), request.getSerNum());
            // A missing card ends the request with a BissException carrying a message key;
            // smartCard is still null, so finally has nothing to release.
            if (smartCard == null) {
                throw new BissException("error.no-card-found");
            }
            String pin = DialogUtils.promptPin(cardManager);
            TokenInfo tokenInfo = smartCard.token.getTokenInfo();
            CardInfoResponse response = new CardInfoResponse();
            // PKCS#11 token fields are fixed length and padded with blanks, hence the trim on
            // label, manufacturer and model; the serial number is passed as it comes.
            response.setTokenLabel(tokenInfo.getLabel().trim());
            response.setCardSerialNumber(tokenInfo.getSerialNumber());
            response.setManufacturerId(tokenInfo.getManufacturerID().trim());
            response.setProducer(smartCard.vendor);
            response.setModel(tokenInfo.getModel().trim());
            response.setFreePrivateMemory(String.valueOf(tokenInfo.getFreePrivateMemory()));
            response.setFreePublicMemory(String.valueOf(tokenInfo.getFreePublicMemory()));
            response.setTotalPrivateMemory(String.valueOf(tokenInfo.getTotalPrivateMemory()));
            response.setTotalPublicMemory(String.valueOf(tokenInfo.getTotalPublicMemory()));
            response.setCardData(smartCard.readCardData(pin.toCharArray()));
            log.info("Get card info response: " + response);
            return response;
        } catch (TokenException tex) {
            throw new BissException(tex);
        } finally {
            // Runs on success and on every exception thrown after the card was found.
            if (smartCard != null) {
                smartCard.release();
            }
        }
    }
}
