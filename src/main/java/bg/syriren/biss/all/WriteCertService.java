package bg.syriren.biss.all;

import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("WriteCertService")
public class WriteCertService {
    private static final Logger log = LogManager.getLogger(WriteCertService.class);

    /**
     * Writes the PEM certificate of the request to the matched card under the label and id of its
     * key pair there, in place of an older certificate under that label. The card is named by
     * vendorName and serNum of the same payload. The card is released on every path.
     */
    public ConfirmResponse writeCertSC(JwsRequest jwsRequest) {
        log.info("Start write certificate to smart card");
        CardSerialRequest cardRequest = JwsRequestParser.parse(jwsRequest, CardSerialRequest.class, false);
        cardRequest.parseRequest();
        WriteCertRequest request = JwsRequestParser.parse(jwsRequest, WriteCertRequest.class, false);
        request.parseRequest();
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        CardInfo smartCard = null;
        try {
            smartCard = cardManager.findCard(cardRequest.getVendorName(), cardRequest.getSerNum());
            if (smartCard == null) {
                throw new BissException("error.no-card-found");
            }
            String pin = DialogUtils.promptPin(cardManager);
            X509Certificate certificate = CertificateUtils.certificateFromBytes(request.getPemData().getBytes());
            smartCard.importCertificate(pin.toCharArray(), certificate);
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
