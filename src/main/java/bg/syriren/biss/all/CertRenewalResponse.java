/*
 * Carries the outcome of a certificate renewal along with the new serial number and the PKCS#7,
 * PKCS#10 and key pair values. Each setter turns raw bytes into Base64 text on the way in, so no
 * bytes are kept, and the getters and toString hand back only strings.
 */
package bg.syriren.biss.all;

import java.util.Base64;

public class CertRenewalResponse extends BaseResponse {
    private String serialNumber;
    private String pkcs7Data;
    private String pkcs10Data;
    private String keyPairData;
    private String keyPairModule;

    /**
     * The serial number and keyPairData are Base64-encoded once. A null array throws
     * NullPointerException from the encoder.
     */
    public void setSerialNumber( byte[] serialNumber ) {
        this.serialNumber = Base64.getEncoder().encodeToString(serialNumber);
    }

    public void setPKCS7Data( byte[] data ) {
        // PKCS#7, PKCS#10 and module data are Base64-encoded twice, so the receiver must decode
        // twice. The byte 0x01 becomes "AQ==", which in turn becomes "QVE9PQ==".
        this.pkcs7Data = Base64.getEncoder().encodeToString(Base64.getEncoder().encode(data));
    }

    public void setPKCS10Data( byte[] data ) {
        // Encoded twice, the same as setPKCS7Data, so the receiver decodes it the same way.
        this.pkcs10Data = Base64.getEncoder().encodeToString(Base64.getEncoder().encode(data));
    }

    public void setKeyPairData( byte[] keyPairData ) {
        this.keyPairData = Base64.getEncoder().encodeToString(keyPairData);
    }

    public void setKeyPairModule( byte[] keyPairModule ) {
        // A null array fails with NullPointerException in the inner encode call.
        this.keyPairModule = Base64.getEncoder().encodeToString(Base64.getEncoder().encode(keyPairModule));
    }

    @Override
    public String toString() {
        // The label reads RenewResponse rather than the class name, and all five encoded values
        // are printed in full after the three status fields from BaseResponse.
        return "RenewResponse{" +
                "status=" + getStatus() +
                ", reasonCode='" + getReasonCode() + '\'' +
                ", reasonText='" + getReasonText() + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", pkcs7Data='" + pkcs7Data + '\'' +
                ", pkcs10Data='" + pkcs10Data + '\'' +
                ", keyPairData='" + keyPairData + '\'' +
                ", keyPairModule='" + keyPairModule + '\'' +
                '}';
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getPkcs7Data() {
        return pkcs7Data;
    }

    public String getPkcs10Data() {
        return pkcs10Data;
    }

    public String getKeyPairData() {
        return keyPairData;
    }

    public String getKeyPairModule() {
        return keyPairModule;
    }
}
