package bg.syriren.biss.all;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("RenewService")
public class RenewService {
    private static final Logger log = LogManager.getLogger(RenewService.class);

    /**
     * /renew: the request's fields arrive encoded (RenewRequest).
     */
    public CertRenewalResponse renew(JwsRequest jwsRequest) {
        log.info("Start renew certificate");
        RenewRequest request = JwsRequestParser.parse(jwsRequest, RenewRequest.class, false);
        request.parseRequest();
        return renewOnCard(request);
    }

    /**
     * /v2/renew: the request's certificates and status arrive as they are (CertRenewalRequest).
     */
    public CertRenewalResponse rekey(JwsRequest jwsRequest) {
        log.info("Start renew certificate v2");
        ApiGuard.checkAllowed(OperationType.REKEY_REQUEST);
        CertRenewalRequest request = JwsRequestParser.parse(jwsRequest, CertRenewalRequest.class, false);
        request.parseRequest();
        return renewOnCard(request);
    }

    /**
     * Works on the card that holds the old certificate. A renew request gets the signed text
     * (PKCS#7) and a PKCS#10 for the key pair the card keeps for that certificate (found by the ID
     * derived from it, made when missing); a rekey request gets a PKCS#10 for a new key pair. In
     * the update states the new certificate replaces the old one (renew) or is written next to its
     * new keys, and the old certificate and keys are removed (rekey). A request without a status
     * is refused before the card is used. The card is released on every path.
     */
    private CertRenewalResponse renewOnCard(RenewRequestBase request) {
        X509Certificate oldCertificate = request.getOldCertificate();
        CertRequestType status = request.getRenewStatus();
        if (status == null) {
            throw new BissException("error.renew.cert-status-unsupported");
        }
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        try {
            cardManager.loadTokenFromModules(cardManager.collectLibraries(), oldCertificate);
            String pin = DialogUtils.promptPinForCertificate(cardManager, oldCertificate);
            long mechanism = cardManager.mechanismForHash("SHA256");
            CertRenewalResponse response = new CertRenewalResponse();
            if (status == CertRequestType.RENEW_REQUEST) {
                response.setPKCS7Data(cardManager.createPkcs7(oldCertificate, request.getStringForSign().getBytes(StandardCharsets.UTF_8), "SHA256", mechanism, pin.toCharArray()));
                response.setPKCS10Data(cardManager.createCsr(oldCertificate, null, mechanism, "SHA256withRSA", pin.toCharArray(), request.getKeySize()));
            } else if (status == CertRequestType.REKEY_REQUEST) {
                response.setPKCS10Data(cardManager.createCsr(null, null, mechanism, "SHA256withRSA", pin.toCharArray(), request.getKeySize()));
            } else if (status == CertRequestType.RENEW_UPDATE) {
                cardManager.renewCertificate(oldCertificate, request.getRenewCertificate(), pin.toCharArray());
            } else {
                cardManager.rekeyCertificate(oldCertificate, request.getRenewCertificate(), pin.toCharArray());
            }
            log.info("Get renew response: " + response.getReasonText());
            return response;
        } finally {
            cardManager.release();
        }
    }
}
