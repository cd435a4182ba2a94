/*
 * Holds vendor name, serial number and key size for an SPKAC request; parseRequest rejects a null
 * or empty vendor or serial with the mandatory-params error, and toString omits the key size.
 */
package bg.syriren.biss.all;

public class SpkacRequest {
    private String vendorName;
    private String serialNum;
    private Integer keySize;

    public SpkacRequest() {
    }

    public String getVendorName() {
        return this.vendorName;
    }

    public String getSerialNum() {
        return this.serialNum;
    }

    public Integer getKeySize() {
        return this.keySize;
    }

    @Override
    public String toString() {
        return "SPKACRequest{vendorName=" + this.vendorName + ", serialNum=" + this.serialNum + '}';
    }

    public void parseRequest() {
        if (this.vendorName == null || this.vendorName.equalsIgnoreCase("") || this.serialNum == null || this.serialNum.equalsIgnoreCase("")) {
            throw new RequestValidationException("error.request.mandatory-params");
        }
    }
}
