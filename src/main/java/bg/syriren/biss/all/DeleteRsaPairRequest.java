/*
 * Holds the vendor name, serial number, label and key size that identify an RSA key pair to
 * delete; parseRequest only checks that vendor name and serial number are present, leaving label
 * and key size optional.
 */
package bg.syriren.biss.all;

public class DeleteRsaPairRequest {

    private String vendorName;
    private String serNum;
    private String label;
    private Integer keySize;

    public String getVendorName() {
        return vendorName;
    }

    public String getSerNum() {
        return serNum;
    }

    public String getLabel() {
        return label;
    }

    public Integer getKeySize() {
        return keySize;
    }

    @Override
    public String toString() {
        // Leaves out keySize and puts no separator between fields.
        return "DeleteRSAPairRequest{" +
                "vendorName=" + vendorName +
                "serNum=" + serNum +
                "label=" + label +
                '}';
    }

    public void parseRequest() {
        // Empty means exactly zero characters; a blank string such as a single space passes.
        if (this.serNum == null || this.serNum.equalsIgnoreCase("") || this.vendorName == null || this.vendorName.equalsIgnoreCase("")) {
            throw new RequestValidationException("error.request.mandatory-params");
        }
    }

    public void setVendorName( String vendorName ) {
        this.vendorName = vendorName;
    }

    public void setSerNum( String serNum ) {
        this.serNum = serNum;
    }

    public void setLabel( String label ) {
        this.label = label;
    }

    public void setKeySize( Integer keySize ) {
        this.keySize = keySize;
    }
}
