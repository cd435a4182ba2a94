/*
 * POST /signByCertLabel binds its body to a JwsRequest and returns the SignByCertLabelResponse
 * produced by SignByCertLabelService.signByCertLabel, with no processing in the controller.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("SignByCertLabelController")
public class SignByCertLabelController {
    @Autowired
    private SignByCertLabelService signByCertLabelService;

    @PostMapping(value = "/signByCertLabel")
    public SignByCertLabelResponse signByCertLabel(@RequestBody JwsRequest jwsRequest) {
        return signByCertLabelService.signByCertLabel(jwsRequest);
    }
}
