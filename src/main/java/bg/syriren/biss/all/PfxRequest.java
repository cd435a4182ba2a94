package bg.syriren.biss.all;

import java.security.cert.X509Certificate;

public class PfxRequest {
    private String pfxData;
    // transient: set by parseRequest, never read from the JSON; Gson skips transient fields, and
    // on Java 17 it could not reach into X509Certificate's fields
    private transient X509Certificate newCertificate;

    public PfxRequest() {
    }

    public String getPfxData() {
        return pfxData;
    }

    public X509Certificate getNewCertificate() {
        return newCertificate;
    }

    @Override
    public String toString() {
        return "CertificateRequest{" +
                "pfxData=" + pfxData +
                '}';
    }


    /**
     * Extracts the certificate from pfxData; getNewCertificate returns null until this has run.
     */
    public void parseRequest() {
        newCertificate = CertificateUtils.certificateFromBase64(SystemUtils.extractCertificateBase64(this.getPfxData()));
    }

    public void setPfxData(String pfxData) {
        this.pfxData = pfxData;
    }
}
