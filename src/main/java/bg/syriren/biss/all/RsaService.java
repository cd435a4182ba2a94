package bg.syriren.biss.all;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("RSAService")
public class RsaService {
    private static final Logger log = LogManager.getLogger(RsaService.class);

    /**
     * Makes an RSA key pair of the requested size under the requested label, or under a generated
     * one when the label is missing. A pair already under that label is kept.
     */
    public ConfirmResponse generateRsaPair(JwsRequest jwsRequest) {
        log.info("Start generate RSA key pair");
        ApiGuard.checkAllowed(OperationType.GEN_RSA_PAIR);
        return onCard(jwsRequest, (cardManager, smartCard, request, pin) ->
                cardManager.ensureKeyPair(cardManager.keyIdForLabel(request.getLabel()), pin, request.getKeySize()));
    }

    /**
     * Removes the keys and certificates whose label contains the requested one.
     */
    public ConfirmResponse deleteRsaPair(JwsRequest jwsRequest) {
        log.info("Start delete RSA key pair");
        return onCard(jwsRequest, (cardManager, smartCard, request, pin) -> smartCard.deleteObjects(request.getLabel(), pin, false));
    }

    /**
     * Removes only the certificates whose label contains the requested one; their keys stay.
     */
    public ConfirmResponse deleteCertificate(JwsRequest jwsRequest) {
        log.info("Start delete certificate");
        return onCard(jwsRequest, (cardManager, smartCard, request, pin) -> smartCard.deleteObjects(request.getLabel(), pin, true));
    }

    private interface CardJob {
        void run(SmartCardTokenManager cardManager, CardInfo smartCard, DeleteRsaPairRequest request, char[] pin);
    }

    /**
     * Runs the job on the matched card after the user's PIN. The card is released on every path.
     */
    private ConfirmResponse onCard(JwsRequest jwsRequest, CardJob job) {
        DeleteRsaPairRequest request = JwsRequestParser.parse(jwsRequest, DeleteRsaPairRequest.class, false);
        request.parseRequest();
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        CardInfo smartCard = null;
        try {
            smartCard = cardManager.findCard(request.getVendorName(), request.getSerNum());
            if (smartCard == null) {
                throw new BissException("error.no-card-found");
            }
            String pin = DialogUtils.promptPin(cardManager);
            job.run(cardManager, smartCard, request, pin.toCharArray());
            ConfirmResponse response = new ConfirmResponse();
            log.info("Get confirm response: " + response.getReasonText());
            return response;
        } finally {
            if (smartCard != null) {
                smartCard.release();
            }
        }
    }
}
