/*
 * Holds a vendor name and a card serial number. parseRequest throws error.request.mandatory-params
 * when either one is null or empty.
 */
package bg.syriren.biss.all;

public class GetPinRequest {
    private String vendorName;
    private String serNum;

    public String getVendorName() {
        return vendorName;
    }

    public String getSerNum() {
        return serNum;
    }

    @Override
    public String toString() {
        return "GetPINRequest{" +
                "vendorName=" + vendorName +
                ", serNum=" + serNum +
                '}';
    }

    public void parseRequest() {
        if(vendorName == null || vendorName.equalsIgnoreCase("") || serNum == null || serNum.equalsIgnoreCase("")) {
            throw new RequestValidationException("error.request.mandatory-params");
        }
    }
}
