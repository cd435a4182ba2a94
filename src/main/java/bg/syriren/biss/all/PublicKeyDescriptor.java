/*
 * Holds the publicKeyLabel, publicKeyId, publicKeyModul and publicKeyLength of a public key, all
 * as strings. They are filled through setters and read through getters, with no checks or
 * conversion, so the length is kept as text, not as a number.
 */
package bg.syriren.biss.all;

public class PublicKeyDescriptor {
    private String publicKeyLabel;
    private String publicKeyId;
    private String publicKeyModul;
    private String publicKeyLength;

    public PublicKeyDescriptor() {
    }

    public void setPublicKeyLabel(String publicKeyLabel) {
        this.publicKeyLabel = publicKeyLabel;
    }

    public void setPublicKeyId(String publicKeyId) {
        this.publicKeyId = publicKeyId;
    }

    public void setPublicKeyModul(String publicKeyModul) {
        this.publicKeyModul = publicKeyModul;
    }

    public void setPublicKeyLength(String publicKeyLength) {
        this.publicKeyLength = publicKeyLength;
    }

    public String getPublicKeyLabel() {
        return publicKeyLabel;
    }

    public String getPublicKeyId() {
        return publicKeyId;
    }

    public String getPublicKeyModul() {
        return publicKeyModul;
    }

    public String getPublicKeyLength() {
        return publicKeyLength;
    }
}
