/*
 * Renewal request whose certificates arrive as base64 strings and whose status arrives as a
 * CertRequestType constant name. parseRequest converts them into the base-class fields, and
 * dataForSign and csp are handed back unchanged as the text to sign and the provider.
 */
package bg.syriren.biss.all;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertRenewalRequest extends RenewRequestBase {

    private static final Logger LOGGER = LogManager.getLogger(CertRenewalRequest.class);

    private String dataForSign;
    private String oldCert;
    private String newCert;
    private String status;
    private String csp;

    @Override
    public void parseRequest() {
        try {
            // A null certificate string leaves that certificate null; the steps run in order, so a
            // failure skips the later ones, is only logged, and leaves their fields untouched.
            setOldCertificate(oldCert != null ? CertificateUtils.certificateFromBase64(oldCert) : null);
            setRenewCertificate(newCert != null ? CertificateUtils.certificateFromBase64(newCert) : null);
            setRenewStatus(CertRequestType.valueOf(status));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public String getStringForSign() {
        return dataForSign;
    }

    @Override
    public String getProvider() {
        return csp;
    }

    public String getDataForSign() {
        return dataForSign;
    }

    public void setDataForSign( String dataForSign ) {
        this.dataForSign = dataForSign;
    }

    public String getOldCert() {
        return oldCert;
    }

    public void setOldCert( String oldCert ) {
        this.oldCert = oldCert;
    }

    public String getNewCert() {
        return newCert;
    }

    public void setNewCert( String newCert ) {
        this.newCert = newCert;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus( String status ) {
        this.status = status;
    }

    public String getCsp() {
        return csp;
    }

    public void setCsp( String csp ) {
        this.csp = csp;
    }
}
