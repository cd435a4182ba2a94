/*
 * Checks trust through the Windows CryptoAPI over JNA. It wraps the certificate's DER encoding in
 * a CryptoAPI context and has CertificateUtils build a chain from it. It then frees the context
 * and calls the certificate trusted when the chain's last element is self-signed. A null chain
 * gives false.
 */
package bg.syriren.biss.all;

import com.sun.jna.platform.win32.WinCrypt;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * {@link CertificateValidator} чиято реализация е чрез wincrypt.h.
 */
public class WindowsCertificateValidator implements CertificateValidator {

	private static final Logger LOGGER = LogManager.getLogger(WindowsCertificateValidator.class.getName());

	@Override
	public boolean isTrusted(X509Certificate certificate) {
		boolean valid = false;
		try {
			CertContextByReference certificateContext = Crypt32.INST.CertCreateCertificateContext(
					WinCrypt.X509_ASN_ENCODING,
					certificate.getEncoded(),
					certificate.getEncoded().length);
			List certificateChain = CertificateUtils.buildChain(certificateContext);
			if (certificateChain == null) {
				return false;
			}
			if (certificateContext != null) {
				Crypt32.INST.CertFreeCertificateContext(certificateContext);
			}
			// check the last certificate in the chain
			X509Certificate lastCertificate = (X509Certificate) certificateChain.get(certificateChain.size() - 1);
			// The result depends only on whether the chain ends at a self-signed certificate; a
			// chain that stops at an intermediate gives false.
			valid = CertificateUtils.isSelfSigned(lastCertificate);
		} catch (CertificateEncodingException | ProcessException e) {
			LOGGER.error(e.getMessage());
			throw new CryptoException(e);
		}

		return valid;
	}
	
}
