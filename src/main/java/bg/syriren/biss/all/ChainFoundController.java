/*
 * Serves POST /chainFound, but unlike the JwsRequest endpoints its body is bound to a
 * KeyInfoRequest; ChainFoundService.checkChainFound alone decides the ChainFoundResponse returned.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("ChainFoundController")
public class ChainFoundController {
    @Autowired
    private ChainFoundService chainFoundService;

    @PostMapping(value = "/chainFound")
    public ChainFoundResponse chainFound(@RequestBody KeyInfoRequest keyInfoRequest) {
        return chainFoundService.checkChainFound(keyInfoRequest);
    }
}
