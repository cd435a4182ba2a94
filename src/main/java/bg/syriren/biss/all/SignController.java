/*
 * Signing endpoints: POST /getsigner passes a CertificateRequest to
 * SigningService.getCertificateChain, and POST /sign passes a SignRequest to SigningService.sign.
 * Neither body is a JwsRequest, and each result is returned unchanged.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("SignController")
public class SignController {
    @Autowired
    private SigningService signService;

    @PostMapping(value = "/getsigner")
    public CertificateResponse getSigner(@RequestBody CertificateRequest certificateRequest) {
        return signService.getCertificateChain(certificateRequest);
    }

    @PostMapping(value = "/sign")
    public SignaturesResponse sign(@RequestBody SignRequest signRequest) {
        return signService.sign(signRequest);
    }
}
