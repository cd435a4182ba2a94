/*
 * Renewal request built from encoded string fields. parseRequest decodes them with SystemUtils and
 * parses the init arguments, launch parameters and optional renewal data into maps. It then loads
 * the current certificate and, in the update state, the renewed one, and derives the request type
 * from the status together with the renew and rekey flags. getStringForSign turns the parsed data
 * into a Bulgarian-language declaration to be signed, so parseRequest must succeed first.
 */
package bg.syriren.biss.all;

import java.util.Map;

import lombok.Lombok;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RenewRequest extends RenewRequestBase {
    private static final Logger LOGGER = LogManager.getLogger(RenewRequest.class.getName());

    /**
     * Raw encoded values as received; the parsed maps below are filled only by parseRequest.
     */
    private String init_args;
    private String getJNLPParams;
    private String getRenewData;
    private String getRenewCert;
    private String getCertOnCard;
    private String getRenewStatus;
    private String getServerTime;
    private Map initArgs;
    private Map jnlpParams;
    private Map renewData;

    @Override
    public void parseRequest() {
        try {
            // Init arguments and launch parameters are mandatory: a failure here ends parsing and
            // reaches the caller.
            initArgs = SystemUtils.parseParams(SystemUtils.decodeValue(init_args));
            jnlpParams = SystemUtils.parseParams(SystemUtils.decodeValue(getJNLPParams));
            // Renewal data is optional; a missing value or a parse failure leaves renewData null
            // and is logged at info level only.
            try {
                if (getRenewData != null)
                    renewData = SystemUtils.parseParams(SystemUtils.decodeValue(getRenewData));
            } catch (Exception e) {
                LOGGER.info(e.getMessage(), e);
            }

            setOldCertificate(CertificateUtils.certificateFromBase64(SystemUtils.decodeValue(getCertOnCard)));

            String status = SystemUtils.decodeValue(getRenewStatus);
            // Status names compare ignoring case; within each state the renew flag is checked
            // before rekey, so if both contain true the request is a renew.
            if (status.equalsIgnoreCase("WAIT_FOR_RENEW_REQUEST")) {
                if (((String) jnlpParams.get("renew")).contains("true")) {
                    setRenewStatus(CertRequestType.RENEW_REQUEST);
                } else if (((String) jnlpParams.get("rekey")).contains("true")) {
                    setRenewStatus(CertRequestType.REKEY_REQUEST);
                }
            } else if (status.equalsIgnoreCase("WAIT_FOR_CARD_UPDATE")) {
                // The renewed certificate is decoded only in the card update state.
                setRenewCertificate(CertificateUtils.certificateFromBase64(SystemUtils.decodeValue(getRenewCert)));
                if (((String) jnlpParams.get("renew")).contains("true")) {
                    setRenewStatus(CertRequestType.RENEW_UPDATE);
                } else if (((String) jnlpParams.get("rekey")).contains("true")) {
                    setRenewStatus(CertRequestType.REKEY_UPDATE);
                }
            }
            // Any other status, or neither flag containing true, leaves the status unset and is
            // rejected.
            if (getRenewStatus() == null) {
                throw new RequestValidationException("error.renew.cert-status-unsupported");
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, so callers see RequestValidationException
            // and checked exceptions as they were thrown.
            throw Lombok.sneakyThrow(throwable);
        }
    }

    @Override
    public String getStringForSign() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("ИНФОРМАЦИЯ ЗА ЕЛЕКТРОННИЯ ПОДПИС ");
        strBuilder.append(getOldCertificate().getSubjectDN().getName());
        strBuilder.append(" Декларирам, че няма промяна в нито едно от полетата на данните, удостоверени в електронния подпис.");
        strBuilder.append(" Новият ел. подпис ще е валиден от: " + (String) getJnlpParams().get("renew_start_date_lat"));
        strBuilder.append(" Валидност на новия ел. подпис (в години): 365 ");
        // Unlike the flag checks in parseRequest, this requires exactly true and needs renewData
        // to have been parsed.
        strBuilder.append(" Желая ограничен достъп: " + (((String) renewData.get("access_restriction")).equals("true") ? "ДА" : "НЕ"));
        strBuilder.append(" ДАННИ ЗА ИЗДАВАНЕ НА ЕЛЕКТРОННА ФАКТУРА ");
        strBuilder.append(renewData.toString());

        return strBuilder.toString();
    }

    @Override
    public String getProvider() {
        // Provider name comes from the cert_csp init argument.
        return (String) getInitArgs().get("cert_csp");
    }

    public String getInit_args() {
        return init_args;
    }

    public String getGetJNLPParams() {
        return getJNLPParams;
    }

    public String getGetRenewData() {
        return getRenewData;
    }

    public String getGetRenewCert() {
        return getRenewCert;
    }

    public String getGetCertOnCard() {
        return getCertOnCard;
    }

    public String getGetRenewStatus() {
        return getRenewStatus;
    }

    public void setInit_args( String init_args ) {
        this.init_args = init_args;
    }

    public void setGetJNLPParams( String getJNLPParams ) {
        this.getJNLPParams = getJNLPParams;
    }

    public void setGetRenewData( String getRenewData ) {
        this.getRenewData = getRenewData;
    }

    public void setGetRenewCert( String getRenewCert ) {
        this.getRenewCert = getRenewCert;
    }

    public void setGetCertOnCard( String getCertOnCard ) {
        this.getCertOnCard = getCertOnCard;
    }

    public void setGetRenewStatus( String getRenewStatus ) {
        this.getRenewStatus = getRenewStatus;
    }

    public void setGetServerTime( String getServerTime ) {
        this.getServerTime = getServerTime;
    }

    public String getGetServerTime() {
        return this.getServerTime;
    }

    public Map getInitArgs() {
        return initArgs;
    }

    public Map getJnlpParams() {
        return jnlpParams;
    }

    public Map getRenewData() {
        return renewData;
    }

    @Override
    public String toString() {
        // renewStatus here is the raw string field, not the parsed type; both certificates must be
        // set, since their serial numbers are read.
        return "RenewRequest{initArgs=" + this.initArgs + ", jnlpParams=" + this.jnlpParams + ", renewData=" + this.renewData + ", renewCertificate=" + this.getRenewCertificate().getSerialNumber() + ", oldCertificate=" + this.getOldCertificate().getSerialNumber() + ", renewStatus=" + this.getRenewStatus + '}';
    }
}
