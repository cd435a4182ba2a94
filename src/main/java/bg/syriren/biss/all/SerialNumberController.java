/*
 * POST /getSerialNumber binds its body to a JwsRequest, passes it to
 * CardSerialNumberService.readSerialNumber and returns the resulting SerialNumberResponse without
 * changing it.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("SerialNumberController")
public class SerialNumberController {
    @Autowired
    private CardSerialNumberService serialNumberService;

    @PostMapping(value = "/getSerialNumber")
    public SerialNumberResponse getSerialNumber(@RequestBody JwsRequest jwsRequest) {
        return serialNumberService.readSerialNumber(jwsRequest);
    }
}
