package bg.syriren.biss.all;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("ChainFoundService")
public class ChainFoundService {
    private static final Logger log = LogManager.getLogger(ChainFoundService.class);

    /**
     * Tells whether the named system store holds a certificate with the key identifier. The store
     * is a Windows one (crypt32), so elsewhere only the request checks can succeed.
     */
    public ChainFoundResponse checkChainFound(KeyInfoRequest request) {
        log.info("Start chain found: " + request);
        request.parseRequest();
        ChainFoundResponse response = new ChainFoundResponse();
        response.setChainFound(CertificateUtils.hasCertInSystemStore(request.getKeyIdentifier(), request.getStore()));
        log.info("Get chain found response: " + response);
        return response;
    }
}
