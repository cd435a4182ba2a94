/*
 * Shared state for renewal requests: subclasses fill the two certificates and the status in
 * parseRequest from their own raw fields, then supply the text to sign and the provider name.
 */
package bg.syriren.biss.all;

import java.security.cert.X509Certificate;

public abstract class RenewRequestBase {

    // transient: set by parseRequest, never read from the JSON; Gson skips transient fields, and
    // on Java 17 it could not reach into X509Certificate's fields
    private transient X509Certificate renewCertificate;
    private transient X509Certificate oldCertificate;
    /**
     * Unlike the certificates, renewStatus and keySize are not transient, so serialisation
     * includes them; keySize is stored as given, with no snapping as in KeySizeRequest.
     */
    private CertRequestType renewStatus;
    private Integer keySize;

    public abstract void parseRequest();

    public abstract String getStringForSign();

    public abstract String getProvider();

    public X509Certificate getRenewCertificate() {
        return renewCertificate;
    }

    public void setRenewCertificate( X509Certificate renewCertificate ) {
        this.renewCertificate = renewCertificate;
    }

    public X509Certificate getOldCertificate() {
        return oldCertificate;
    }

    public void setOldCertificate( X509Certificate oldCertificate ) {
        this.oldCertificate = oldCertificate;
    }

    public CertRequestType getRenewStatus() {
        return renewStatus;
    }

    public void setRenewStatus( CertRequestType renewStatus ) {
        this.renewStatus = renewStatus;
    }

    public Integer getKeySize() {
        return keySize;
    }

    public void setKeySize( Integer keySize ) {
        this.keySize = keySize;
    }
}
