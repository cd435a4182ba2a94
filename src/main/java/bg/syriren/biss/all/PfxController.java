/*
 * Two POST endpoints that delegate to PfxService: /getPfxKeyPair returns a Pkcs10Response for an
 * optional KeySizeRequest, and /generatePfx takes a JwsRequest.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("PFXController")
public class PfxController {
    @Autowired
    private PfxService pfxService;

    @PostMapping(value = "/getPfxKeyPair")
    public Pkcs10Response getPfxKeyPair(@RequestBody(required = false) KeySizeRequest keySizeRequest) {
        return pfxService.generatePfxKeypair(keySizeRequest);
    }

    @PostMapping(value = "/generatePfx")
    public BaseResponse generatePfx(@RequestBody JwsRequest jwsRequest) {
        return pfxService.generatePfx(jwsRequest);
    }
}
