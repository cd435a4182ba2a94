/*
 * GET /status always returns two double-quote characters, a valid JSON empty string that fits the
 * declared application/json type.
 */
package bg.syriren.biss.all;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("StatusController")
@RequestMapping(path = "/status", produces = "application/json")
public class StatusController {

    @GetMapping
    public String status() {
        return "\"\"";
    }
}
