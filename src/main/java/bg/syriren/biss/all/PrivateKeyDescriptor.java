/*
 * Holds the privateKeyLabel, privateKeyId and privateKeyModul of a private key as strings. They
 * are filled through setters and read through getters, and no setter checks or converts its value.
 */
package bg.syriren.biss.all;

public class PrivateKeyDescriptor {
    private String privateKeyLabel;
    private String privateKeyId;
    private String privateKeyModul;

    public PrivateKeyDescriptor() {
    }

    public void setPrivateKeyLabel(String privateKeyLabel) {
        this.privateKeyLabel = privateKeyLabel;
    }

    public void setPrivateKeyId(String privateKeyId) {
        this.privateKeyId = privateKeyId;
    }

    public void setPrivateKeyModul(String privateKeyModul) {
        this.privateKeyModul = privateKeyModul;
    }

    public String getPrivateKeyLabel() {
        return privateKeyLabel;
    }

    public String getPrivateKeyId() {
        return privateKeyId;
    }

    public String getPrivateKeyModul() {
        return privateKeyModul;
    }
}
