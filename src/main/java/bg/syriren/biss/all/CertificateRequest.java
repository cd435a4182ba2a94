/*
 * Request with an optional certificate selector and a showValidCerts flag, which defaults to true.
 * parseRequest accepts the request unchanged when there is no selector or the selector has no key
 * usages. Otherwise it checks each key usage name against nine allowed names and throws on the
 * first name outside them.
 */
package bg.syriren.biss.all;

import java.util.List;

public class CertificateRequest {
    private CertSelector selector;
    private boolean showValidCerts = true;


    public CertSelector getSelector() {
        return selector;
    }

    public boolean isShowValidCerts() {
        return showValidCerts;
    }

    @Override
    public String toString() {
        return "CertificateRequest{" +
                "selector=" + selector +
                ", showValidCerts=" + showValidCerts +
                '}';
    }

    public void setSelector(CertSelector selector) {
        this.selector = selector;
    }

    public void setShowValidCerts(boolean showValidCerts) {
        this.showValidCerts = showValidCerts;
    }

    public void parseRequest() {
        if(selector == null) {
            return;
        }
        if(selector.getKeyUsages() != null) {
            // The key usages are cast unchecked to List<String>, so an element that is not a
            // String fails with ClassCastException inside the loop. Names are compared ignoring
            // case: "DigitalSignature" passes, while "digital_signature" throws.
            for(String keyUsageFilter : (List<String>) selector.getKeyUsages()) {
                if( !keyUsageFilter.equalsIgnoreCase("digitalSignature") &&
                    !keyUsageFilter.equalsIgnoreCase("nonRepudiation") &&
                    !keyUsageFilter.equalsIgnoreCase("dataEncipherment") &&
                    !keyUsageFilter.equalsIgnoreCase("decipherOnly") &&
                    !keyUsageFilter.equalsIgnoreCase("encipherOnly") &&
                    !keyUsageFilter.equalsIgnoreCase("keyAgreement") &&
                    !keyUsageFilter.equalsIgnoreCase("keyEncipherment") &&
                    !keyUsageFilter.equalsIgnoreCase("keyCertSign") &&
                    !keyUsageFilter.equalsIgnoreCase("crlSign")
                ) {
                    // Throws a PinException with the already localized text, rather than a bare
                    // message key.
                    throw new PinException(AppConfiguration.getLocalizedText("error.request.unsupported-keyusage-filter"));
                }
            }
        }
    }
}
