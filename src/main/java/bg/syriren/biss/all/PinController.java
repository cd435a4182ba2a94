/*
 * Four POST endpoints, each binding its body to a JwsRequest and returning what PinService
 * produces: /setNewPUKNewPIN calls setNewPukAndPin, /setPIN calls changePin, /setPUK calls
 * changePuk and /unblockPIN calls unblockPin. The controller adds no checks or mapping of its own.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("PINController")
public class PinController {
    @Autowired
    private PinService pinService;

    @PostMapping(value = "/setNewPUKNewPIN")
    public SetPukPinResponse setNewPukNewPin(@RequestBody JwsRequest jwsRequest) {
        return pinService.setNewPukAndPin(jwsRequest);
    }

    @PostMapping(value = "/setPIN")
    public ConfirmResponse setPin(@RequestBody JwsRequest jwsRequest) {
        return pinService.changePin(jwsRequest);
    }

    @PostMapping(value = "/setPUK")
    public ConfirmResponse setPuk(@RequestBody JwsRequest jwsRequest) {
        return pinService.changePuk(jwsRequest);
    }

    @PostMapping(value = "/unblockPIN")
    public ConfirmResponse unblockPin(@RequestBody JwsRequest jwsRequest) {
        return pinService.unblockPin(jwsRequest);
    }
}
