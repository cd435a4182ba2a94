package bg.syriren.biss.all;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of the native CERT_INFO: the decoded body of a certificate, which CERT_CONTEXT.pCertInfo
 * points to. Names are encoded (CERT_NAME_BLOB) and times are FILETIME values. The extensions are left as a
 * raw pointer to cExtension consecutive CERT_EXTENSION structures.
 */
public class CertInfoStruct extends Structure {

    /**
     * The version number of the certificate (0 for v1 .. 2 for v3).
     */
    public int dwVersion;

    /**
     * The serial number, least significant byte first.
     */
    public DataBlob SerialNumber;

    /**
     * The algorithm the issuer used to sign the certificate.
     */
    public CryptAlgorithmIdentifier SignatureAlgorithm;

    /**
     * The encoded name of the issuer.
     */
    public DataBlob Issuer;

    /**
     * Start of the validity period.
     */
    public FileTime NotBefore;

    /**
     * End of the validity period.
     */
    public FileTime NotAfter;

    /**
     * The encoded name of the subject.
     */
    public DataBlob Subject;

    /**
     * The subject's public key and its algorithm.
     */
    public CryptKeyInfo SubjectPublicKeyInfo;

    /**
     * Optional unique identifier of the issuer.
     */
    public BitBlob IssuerUniqueId;

    /**
     * Optional unique identifier of the subject.
     */
    public BitBlob SubjectUniqueId;

    /**
     * The number of elements at rgExtension.
     */
    public int cExtension;

    /**
     * The CERT_EXTENSION array.
     */
    public Pointer rgExtension;

    /**
     * @see Structure#getFieldOrder
     */
    @Override
    protected List<String> getFieldOrder() {
        // The order must follow the native declaration, because JNA computes offsets from it.
        return Arrays.asList("dwVersion", "SerialNumber", "SignatureAlgorithm", "Issuer", "NotBefore", "NotAfter",
                "Subject", "SubjectPublicKeyInfo", "IssuerUniqueId", "SubjectUniqueId", "cExtension", "rgExtension");
    }
}
