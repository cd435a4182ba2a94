/*
 * Response carrying PKCS#10 data as a string. setPkcs10Data stores the given string as is, while
 * setPKCS10Data takes raw bytes and stores their Base64 text, so the bytes 1, 2, 3 become "AQID".
 */
package bg.syriren.biss.all;

import java.util.Base64;

public class GenerateSpkacResponse extends BaseResponse {
    private String pkcs10Data;

    public GenerateSpkacResponse() {
    }

    public String getPkcs10Data() {
        return pkcs10Data;
    }

    public void setPkcs10Data(String pkcs10Data) {
        this.pkcs10Data = pkcs10Data;
    }

    public void setPKCS10Data(byte[] data) {
        this.pkcs10Data = Base64.getEncoder().encodeToString(data);
    }

    public String toString() {
        return "GenSPKACResponse{status=" + this.getStatus() + ", reasonCode='" + this.getReasonCode() + '\'' + ", reasonText='" + this.getReasonText() + '\'' + ", pkcs10Data='" + this.pkcs10Data + '}';
    }
}
