/*
 * Response that does not extend BaseResponse and holds its own status, reason code, reason text
 * and PIN. setReasonCode stores only the int from ReasonCode.value().
 */
package bg.syriren.biss.all;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PinResponse {
    private static final Logger LOGGER = LogManager.getLogger(PinResponse.class.getName());
    private String status;
    private int reasonCode;
    private String reasonText;
    private String pin;

    public PinResponse() {
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode.value();
    }

    public String getReasonText() {
        return reasonText;
    }

    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * Builds the same text twice: once to write to the log at info level and once to return. Every
     * call to toString therefore adds a log line, and the PIN value appears in neither.
     */
    @Override
    public String toString() {
        // The PIN is masked in the log message
        LOGGER.info("ChainFoundResponse{" +
                "status='" + status + '\'' +
                ", reasonCode=" + reasonCode +
                ", reasonText='" + reasonText + '\'' +
                ", pin=***" +
                '}');
        return "ChainFoundResponse{" +
                "status='" + status + '\'' +
                ", reasonCode=" + reasonCode +
                ", reasonText='" + reasonText + '\'' +
                ", pin=***" +
                '}';
    }
}
