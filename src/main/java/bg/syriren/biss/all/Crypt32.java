package bg.syriren.biss.all;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The functions of the Windows crypt32.dll that the certificate-store code calls. All strings passed here are
 * ANSI (LPCSTR), so the library is loaded with the ASCII options. Store handles (HCERTSTORE) are plain
 * pointers; certificate contexts go in as {@link CertContextStruct} and come back as
 * {@link CertContextByReference}, null when the function fails or finds nothing. Loading works only on
 * Windows: the first use of {@link #INST} elsewhere fails.
 */
public interface Crypt32 extends StdCallLibrary {

    Crypt32 INST = Native.load("crypt32", Crypt32.class, W32APIOptions.ASCII_OPTIONS);

    /**
     * Creates a certificate context from an encoded certificate. The context is a copy of the bytes and must
     * be freed with CertFreeCertificateContext.
     *
     * @param dwCertEncodingType X509_ASN_ENCODING (1)
     * @param pbCertEncoded the DER encoded certificate
     * @param cbCertEncoded the number of bytes in pbCertEncoded
     */
    CertContextByReference CertCreateCertificateContext(int dwCertEncodingType, byte[] pbCertEncoded,
            int cbCertEncoded);

    /**
     * Frees a certificate context (decrements its reference count). Always returns true.
     */
    boolean CertFreeCertificateContext(CertContextStruct pCertContext);

    /**
     * Opens a system store of the current user, such as "CA", "ROOT" or "MY".
     *
     * @param hProv must be null
     * @param szSubsystemProtocol the store name
     * @return the store handle, null on failure
     */
    Pointer CertOpenSystemStoreA(Pointer hProv, String szSubsystemProtocol);

    /**
     * Opens a certificate store of the given provider.
     *
     * @param lpszStoreProvider the provider name, such as "Memory" (sz_CERT_STORE_PROV_MEMORY)
     * @param dwEncodingType the encoding type, 0 when the provider does not need it
     * @param hCryptProv must be null
     * @param dwFlags CERT_STORE_* flags
     * @param pvPara provider specific, null for a memory store
     * @return the store handle, null on failure
     */
    Pointer CertOpenStore(String lpszStoreProvider, int dwEncodingType, Pointer hCryptProv, int dwFlags,
            Pointer pvPara);

    /**
     * Closes a store handle.
     *
     * @param dwFlags 0 leaves the store open while contexts taken from it are still in use
     */
    boolean CertCloseStore(Pointer hCertStore, int dwFlags);

    /**
     * Finds the first or next certificate in a store matching a blob criterion: CERT_FIND_SHA1_HASH (0x10000)
     * or CERT_FIND_KEY_IDENTIFIER (0xF0000), where pvFindPara is the hash or key identifier (a
     * CRYPT_HASH_BLOB; the trailing cUnusedBits of {@link BitBlob} is not read). pPrevCertContext, when not
     * null, is freed by the call.
     */
    CertContextByReference CertFindCertificateInStore(Pointer hCertStore, int dwCertEncodingType,
            int dwFindFlags, int dwFindType, BitBlob pvFindPara, CertContextStruct pPrevCertContext);

    /**
     * Finds the first or next certificate in a store matching a string criterion, such as
     * CERT_FIND_SUBJECT_STR_A (0x70007), where pvFindPara is an ANSI string. pPrevCertContext, when not null,
     * is freed by the call.
     */
    CertContextByReference CertFindCertificateInStore(Pointer hCertStore, int dwCertEncodingType,
            int dwFindFlags, int dwFindType, String pvFindPara, CertContextStruct pPrevCertContext);

    /**
     * Adds a copy of a certificate context to a store.
     *
     * @param dwAddDisposition a CERT_STORE_ADD_* value, such as CERT_STORE_ADD_NEWER (6)
     * @param ppStoreContext receives the added context when not null
     */
    boolean CertAddCertificateContextToStore(Pointer hCertStore, CertContextStruct pCertContext,
            int dwAddDisposition, PointerByReference ppStoreContext);

    /**
     * Finds in a store the issuer of a certificate.
     *
     * @param pPrevIssuerContext null for the first issuer
     * @param pdwFlags in: the CERT_STORE_*_FLAG checks to make; out: the checks that failed
     */
    CertContextByReference CertGetIssuerCertificateFromStore(Pointer hCertStore, CertContextStruct pSubjectContext,
            CertContextStruct pPrevIssuerContext, IntByReference pdwFlags);
}
