/*
 * POST /close starts a ShutdownThread, which calls System.exit(0) on its own thread, so this
 * method can still return its confirmation text.
 */
package bg.syriren.biss.all;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("CloseController")
@RequestMapping(path = "/close", produces = "application/json")
public class CloseController {

    @PostMapping
    public String close() {
        new ShutdownThread(this).start();

        return "Signing service successfully closed!";
    }
}
