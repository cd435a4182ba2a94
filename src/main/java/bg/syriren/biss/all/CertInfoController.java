/*
 * Serves POST /getCertInfo by binding the body to a JwsRequest and handing it unchanged to
 * CertInfoService.getCertificateInfo; the service's CertInfoResponse is returned as the JSON
 * reply.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("CertInfoController")
public class CertInfoController {
    @Autowired
    private CertInfoService certInfoService;

    @PostMapping(value = "/getCertInfo")
    public CertInfoResponse getCertInfo(@RequestBody JwsRequest jwsRequest) {
        return certInfoService.getCertificateInfo(jwsRequest);
    }
}
