/*
 * Response carrying a certificate chain as a raw List next to the inherited status, reason code
 * and reason text. toString prints all four for logging.
 */
package bg.syriren.biss.all;

import java.util.List;

public class CertificateResponse extends BaseResponse {
    private List chain;

    public CertificateResponse() {
    }

    public List getChain() {
        return chain;
    }

    public void setChain(List chain) {
        this.chain = chain;
    }

    @Override
    public String toString() {
        return "CertificateResponse{" +
                "status='" + getStatus() + '\'' +
                ", reasonCode=" + getReasonCode() +
                ", reasonText='" + getReasonText() + '\'' +
                ", chain=" + chain +
                '}';
    }
}
