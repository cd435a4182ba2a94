/*
 * Holds the vendor name and serial number of a certificate information request. The no-argument
 * constructor leaves both null, so the setters must fill them before parseRequest, which throws
 * RequestValidationException with a message key when a mandatory value is missing.
 */
package bg.syriren.biss.all;

public class CertInfoRequest {
    private String  vendorName;
    private String  serNum;

    public CertInfoRequest() {
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getSerNum() {
        return serNum;
    }

    @Override
    public String toString() {
        return "CertInfoRequest{" +
                "vendorName=" + vendorName +
                "serNum=" + serNum +
                '}';
    }


    /**
     * vendorName only has to be non-null, so an empty vendor passes; serNum must be non-empty.
     */
    public void parseRequest() {
        // equalsIgnoreCase("") matches only the empty string, so a serial made of spaces passes
        // the check.
        if(vendorName == null || serNum == null || serNum.equalsIgnoreCase("")) {
            throw new RequestValidationException("error.request.mandatory-params");
        }
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public void setSerNum(String serNum) {
        this.serNum = serNum;
    }
}
