/*
 * Exposes POST /getInfo: the JSON body is bound to a JwsRequest and passed unchanged to
 * CardInfoService.getCardInfo, whose CardInfoResponse becomes the reply with no further processing
 * here.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("CardInfoController")
public class CardInfoController {
    @Autowired
    private CardInfoService cardInfoService;

    @PostMapping(value = "/getInfo")
    public CardInfoResponse getCardInfo(@RequestBody JwsRequest jwsRequest) {
        return cardInfoService.getCardInfo(jwsRequest);
    }
}
