/*
 * Signs caller data with a key on a smart card. The card is found by vendor name and serial
 * number, and the certificate by label. signByCertLabel parses the signed request with the flag
 * true, validates it, finds the card, and asks for the PIN. It then looks up the certificate and
 * has the card manager sign the data with the requested hash algorithm. The signature bytes go
 * into the response, and the card is released in finally whether signing succeeds or throws.
 */
package bg.syriren.biss.all;

import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("SignByCertLabelService")
public class SignByCertLabelService {
    private static final Logger log = LogManager.getLogger(SignByCertLabelService.class);

    public SignByCertLabelService() {
    }

    public SignByCertLabelResponse signByCertLabel(JwsRequest jwsRequest) {
        log.info("Start sign with certificate");
        SignByLabelRequest request = JwsRequestParser.parse(jwsRequest, SignByLabelRequest.class, true);
        request.parseRequest();
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        CardInfo smartCard = null;
        try {
            smartCard = cardManager.findCard(request.getVendorName(), request.getSerNum());
            // A missing card here raises a RequestValidationException, not a BissException.
            if (smartCard == null) {
                throw new RequestValidationException("error.no-card-found");
            }
            String pin = DialogUtils.promptPin(cardManager);
            X509Certificate certificate = smartCard.findCertificate(request.getLabel());
            // getBytes() encodes the data with the platform default charset, so for non-ASCII text
            // the signed bytes depend on that charset.
            byte[] signature = cardManager.sign(request.getDataForSign().getBytes(), certificate, request.getHashAlg(), pin.toCharArray());
            SignByCertLabelResponse response = new SignByCertLabelResponse();
            response.setPkcs1Signature(signature);
            log.info("Get confirm response: " + response.getReasonText());
            return response;
        } finally {
            if (smartCard != null) {
                smartCard.release();
            }
        }
    }
}
