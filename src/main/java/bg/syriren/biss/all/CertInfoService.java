/*
 * Looks up one certificate by serial number across the cards of a vendor. It reports the
 * certificate's issuer and subject names, its serial number and its validity bounds in
 * milliseconds. The request is parsed from its signed form, and the listed cards are searched in
 * order. The first matching certificate wins.
 */
package bg.syriren.biss.all;

import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("CertInfoService")
public class CertInfoService {
    private static final Logger log = LogManager.getLogger(CertInfoService.class);

    /**
     * Reports the certificate whose serial number, in the decimal form getInfo gives, is serNum,
     * looked up on the cards of the vendor (every card for an empty vendor). All cards are
     * released in finally.
     */
    public CertInfoResponse getCertificateInfo(JwsRequest jwsRequest) {
        log.info("Start get certificate info");
        CertInfoRequest request = JwsRequestParser.parse(jwsRequest, CertInfoRequest.class, false);
        request.parseRequest();
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        List<CardInfo> smartCardList = null;
        try {
            smartCardList = cardManager.listCards(request.getVendorName());
            for (CardInfo smartCard : smartCardList) {
                for (X509Certificate certificate : (List<X509Certificate>) smartCard.getCertificates()) {
                    // BigInteger.toString gives the decimal form, so the requested serial must be
                    // decimal too: a certificate with serial 0x0A matches "10" but never "0A".
                    if (certificate.getSerialNumber().toString().equals(request.getSerNum())) {
                        CertInfoResponse response = new CertInfoResponse();
                        response.setIssueName(certificate.getIssuerX500Principal().getName());
                        response.setSubjectName(certificate.getSubjectX500Principal().getName());
                        response.setSerialNumber(certificate.getSerialNumber().toString());
                        // Date.getTime gives milliseconds since the epoch, for both validity
                        // bounds.
                        response.setNotBefore(certificate.getNotBefore().getTime());
                        response.setNotAfter(certificate.getNotAfter().getTime());
                        log.info("Get certificate info response: " + response);
                        return response;
                    }
                }
            }
            // Reached only when no card holds a matching certificate, including when the vendor
            // has no cards at all.
            throw new BissException("error.request.cert-not-found");
        } finally {
            // The list stays null if listCards itself threw.
            if (smartCardList != null) {
                for (CardInfo smartCard : smartCardList) {
                    smartCard.release();
                }
            }
        }
    }
}
