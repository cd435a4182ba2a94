package bg.syriren.biss.all;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of the native CERT_CONTEXT: one certificate of a certificate store, holding its encoded
 * bytes and a pointer to the decoded CERT_INFO. JNA passes this to a function as a pointer (PCCERT_CONTEXT);
 * functions returning PCCERT_CONTEXT are declared with {@link CertContextByReference}. A context obtained
 * from crypt32/cryptui must be released with CertFreeCertificateContext (or handed back to
 * CertFindCertificateInStore as the previous context), and its fields must not be read after that.
 */
public class CertContextStruct extends Structure {

    /**
     * Type of encoding used: X509_ASN_ENCODING (1) and/or PKCS_7_ASN_ENCODING (0x10000).
     */
    public int dwCertEncodingType;

    /**
     * The encoded certificate (native memory owned by the context).
     */
    public Pointer pbCertEncoded;

    /**
     * The number of octets at pbCertEncoded.
     */
    public int cbCertEncoded;

    /**
     * The decoded certificate body (CERT_INFO), read together with this structure.
     */
    public CertInfoByReference pCertInfo;

    /**
     * Handle of the certificate store that contains the context.
     */
    public Pointer hCertStore;

    /**
     * @see Structure#getFieldOrder
     */
    @Override
    protected List<String> getFieldOrder() {
        // The order must follow the native declaration, because JNA computes offsets from it.
        return Arrays.asList("dwCertEncodingType", "pbCertEncoded", "cbCertEncoded", "pCertInfo", "hCertStore");
    }
}
