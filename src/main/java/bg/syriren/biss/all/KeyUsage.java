/*
 * Key usage flags, each paired with a camel-case string that getValue returns.
 */
package bg.syriren.biss.all;

public enum KeyUsage {
  DIGITAL_SIGNATURE("digitalSignature"),
  NON_REPUDIATION("nonRepudiation"),
  DATA_ENCIPHERMENT("dataEncipherment"),
  DECIPHER_ONLY("decipherOnly"),
  ENCIPHER_ONLY("encipherOnly"),
  KEY_AGREEMENT("keyAgreement"),
  KEY_ENCIPHERMENT("keyEncipherment"),
  KEY_CERT_SIGN("keyCertSign"),
  CRL_SIGN("crlSign");
  
  private String keyUsage;
  
  private KeyUsage(String usage){
    this.keyUsage = usage;
  }

  public String getValue() {
    return this.keyUsage;
  }
  
  public static boolean contains(String str){
    for (KeyUsage key : KeyUsage.values()) {
      // Matches constant names, not the getValue strings: "digital_signature" gives true,
      // "digitalSignature" gives false, and null gives false.
      if (key.name().equalsIgnoreCase(str)) {
       return true; 
      }
    }
    return false;
  }
}
