/*
 * POST /genSPKAC hands its JwsRequest body to GenerateSpkacService.generateSpkac and returns the
 * service's GenerateSpkacResponse unchanged.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("SPKACController")
public class SpkacController {
    @Autowired
    private GenerateSpkacService spkacService;

    @PostMapping(value = "/genSPKAC")
    public GenerateSpkacResponse genSpkac(@RequestBody JwsRequest jwsRequest) {
        return spkacService.generateSpkac(jwsRequest);
    }
}
