/*
 * POST /writeCertSC binds its body to a JwsRequest and returns the ConfirmResponse from
 * WriteCertService.writeCertSC; the controller adds nothing.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("WriteCertSCController")
public class WriteCertSCController {
    @Autowired
    private WriteCertService writeCertService;

    @PostMapping(value = "/writeCertSC")
    public ConfirmResponse writeCertSC(@RequestBody JwsRequest jwsRequest) {
        return writeCertService.writeCertSC(jwsRequest);
    }
}
