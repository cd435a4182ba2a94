/*
 * Two renewal endpoints over the same JwsRequest body that return a CertRenewalResponse: /renew
 * calls RenewService.renew, while /v2/renew calls RenewService.rekey, a different service method,
 * not the same one under a new path.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("RenewController")
public class RenewController {
    @Autowired
    private RenewService renewService;

    @PostMapping(value = "/renew")
    public CertRenewalResponse renew(@RequestBody JwsRequest jwsRequest) {
        return renewService.renew(jwsRequest);
    }

    @PostMapping(value = "/v2/renew")
    public CertRenewalResponse renewV2(@RequestBody JwsRequest jwsRequest) {
        return renewService.rekey(jwsRequest);
    }
}
