package bg.syriren.biss.all;

import java.security.cert.X509Certificate;

public interface CertificateValidator {

    /**
     * Проверява валиден ли е сертификатът.
     * @param certificate Сертификатът, който проверяваме
     * @return true или false
     */
    boolean isTrusted(X509Certificate certificate);

}
