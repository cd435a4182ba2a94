/*
 * Response holding PKCS#10 data as a string. The @JsonProperty on the getter makes Jackson write
 * the key "PKCS10" instead of the lower-case name it would derive from getPKCS10.
 */
package bg.syriren.biss.all;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Pkcs10Response extends BaseResponse {
    private String PKCS10;

    public Pkcs10Response() {
    }

    public void setPKCS10(String pkcs10) {
        this.PKCS10 = pkcs10;
    }

    @JsonProperty("PKCS10")
    public String getPKCS10() {
        return PKCS10;
    }

    @Override
    public String toString() {
        return "ChainFoundResponse{" +
                "status='" + getStatus() + '\'' +
                ", reasonCode=" + getReasonCode() +
                ", reasonText='" + getReasonText() + '\'' +
                ", pkcs10=" + PKCS10 +
                '}';
    }
}
