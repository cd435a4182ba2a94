/*
 * GET /version reports the version from the AppConfiguration bean qualified "Configuration", along
 * with fixed fields: GET and POST methods, data and digest content types, the signature type,
 * selectorAvailable set to true and the hash algorithms SHA1, SHA256, SHA384 and SHA512.
 */
package bg.syriren.biss.all;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("VersionController")
public class VersionController {
    @Autowired
    @Qualifier("Configuration")
    private AppConfiguration configuration;

    @GetMapping(value = "/version")
    public HashConfig version() {
        final HashConfig versionInfo = new HashConfig();
        versionInfo.setVersion(configuration.getBissVersion());
        versionInfo.setHttpMethods("GET, POST");
        versionInfo.setContentTypes("data, digest");
        versionInfo.setSignatureTypes("signature");
        versionInfo.setSelectorAvailable(true);
        versionInfo.setHashAlgorithms("SHA1, SHA256, SHA384, SHA512");

        return versionInfo;
    }
}
