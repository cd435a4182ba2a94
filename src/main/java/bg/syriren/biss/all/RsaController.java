/*
 * Three POST endpoints, /genRSAPair, /delRSAPair and /delCert, each take a JwsRequest and return
 * the ConfirmResponse of the matching RsaService method: generateRsaPair, deleteRsaPair or
 * deleteCertificate. The controller itself adds no logic.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("RSAController")
public class RsaController {
    @Autowired
    private RsaService rsaService;

    @PostMapping(value = "/genRSAPair")
    public ConfirmResponse genRsaPair(@RequestBody JwsRequest jwsRequest) {
        return rsaService.generateRsaPair(jwsRequest);
    }

    @PostMapping(value = "/delRSAPair")
    public ConfirmResponse delRsaPair(@RequestBody JwsRequest jwsRequest) {
        return rsaService.deleteRsaPair(jwsRequest);
    }

    @PostMapping(value = "/delCert")
    public ConfirmResponse delCert(@RequestBody JwsRequest jwsRequest) {
        return rsaService.deleteCertificate(jwsRequest);
    }

}
