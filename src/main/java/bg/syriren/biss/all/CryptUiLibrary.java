package bg.syriren.biss.all;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The functions of the Windows cryptui.dll that show certificate dialogs. Their strings are wide (LPCWSTR),
 * so the library is loaded with the Unicode options. Loading works only on Windows: the first use of
 * {@link #INST} elsewhere fails.
 */
public interface CryptUiLibrary extends StdCallLibrary {

    CryptUiLibrary INST = Native.load("cryptui", CryptUiLibrary.class, W32APIOptions.UNICODE_OPTIONS);

    /**
     * Shows the standard dialog describing a certificate.
     *
     * @param dwContextType CERT_STORE_CERTIFICATE_CONTEXT (1)
     * @param pvContext the certificate
     * @param hwnd the owner window, may be null
     * @param pwszTitle the dialog title, may be null
     * @param dwFlags must be 0
     * @param pvReserved must be null
     * @return false on failure
     */
    boolean CryptUIDlgViewContext(int dwContextType, CertContextStruct pvContext, HWND hwnd, String pwszTitle,
            int dwFlags, Pointer pvReserved);

    /**
     * Shows the standard dialog for choosing a certificate of a store.
     *
     * @param hCertStore the store whose certificates are listed
     * @param hwnd the owner window, may be null
     * @param pwszTitle the dialog title, may be null
     * @param pwszDisplayString the text above the list, may be null
     * @param dwDontUseColumn CRYPTUI_SELECT_*_COLUMN flags of columns to hide
     * @param dwFlags must be 0
     * @param pvReserved must be null
     * @return the chosen certificate, to be freed with CertFreeCertificateContext; null on cancel or failure
     */
    CertContextByReference CryptUIDlgSelectCertificateFromStore(Pointer hCertStore, HWND hwnd, String pwszTitle,
            String pwszDisplayString, int dwDontUseColumn, int dwFlags, Pointer pvReserved);
}
