package bg.syriren.biss.all;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("PfxService")
public class PfxService {
    private static final Logger log = LogManager.getLogger(PfxService.class);

    /**
     * A new RSA key pair for a PFX file: PfxSigner saves the private key where the user chooses
     * and gives the PKCS#10 for it. Without a body the key size is KeySizeRequest's default.
     */
    public Pkcs10Response generatePfxKeypair(KeySizeRequest keySizeRequest) {
        log.info("Start generate PFX key pair: " + keySizeRequest);
        if (keySizeRequest == null) {
            keySizeRequest = new KeySizeRequest();
        }
        Pkcs10Response response = new Pkcs10Response();
        response.setPKCS10(PfxSigner.createCertificateRequest(keySizeRequest));
        return response;
    }

    /**
     * The certificate issued for that PKCS#10 (pfxData of the signed request) goes with the saved
     * private key into a PFX file under a new password; PfxSigner asks the password, the key file
     * and where to save.
     */
    public BaseResponse generatePfx(JwsRequest jwsRequest) {
        log.info("Start generate PFX");
        PfxRequest request = JwsRequestParser.parse(jwsRequest, PfxRequest.class, false);
        request.parseRequest();
        new PfxSigner().protectPrivateKey(SystemUtils.extractCertificateBase64(request.getPfxData()));
        return new BaseResponse();
    }
}
