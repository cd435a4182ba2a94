/*
 * Response that does not extend BaseResponse and holds its own status, reason code and reason
 * text. setReasonCode stores the int from ReasonCode.value(). setSerialNumber and setPKCS7Data
 * take raw bytes and store their Base64 text, so the bytes 1, 2, 3 become "AQID".
 */
package bg.syriren.biss.all;

import java.util.Base64;

public class RenewResponse {
    private String status;
    private int reasonCode;
    private String reasonText;
    private String serialNumber;
    private String pkcs7Data;

    public RenewResponse() {
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode.value();
    }

    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }

    public void setSerialNumber(byte[] data) {
        this.serialNumber = Base64.getEncoder().encodeToString(data);
    }

    public void setPKCS7Data(byte[] data) {
        this.pkcs7Data = Base64.getEncoder().encodeToString(data);
    }

    public String toString() {
        return "RenewResponse{status=" + this.status + ", reasonCode='" + this.reasonCode + '\'' + ", reasonText='" + this.reasonText + '\'' + ", serialNumber='" + this.serialNumber + '\'' + ", pkcs7Data='" + this.pkcs7Data + '\'' + '}';
    }
}
