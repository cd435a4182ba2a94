/*
 * Response carrying a chain-found flag next to the status, reason code and reason text inherited
 * from BaseResponse, all of which toString prints together.
 */
package bg.syriren.biss.all;

/**
 * Carries only whether a chain was found; chainFound stays false unless set.
 */
public class ChainFoundResponse extends BaseResponse {
    private boolean chainFound;

    public ChainFoundResponse() {
    }

    public boolean isChainFound() {
        return chainFound;
    }

    public void setChainFound(boolean chainFound) {
        this.chainFound = chainFound;
    }

    @Override
    public String toString() {
        // Status and reasonText are quoted in the output, while reasonCode and chainFound are
        // printed bare, e.g. "chainFound=true".
        return "ChainFoundResponse{" +
                "status='" + getStatus() + '\'' +
                ", reasonCode=" + getReasonCode() +
                ", reasonText='" + getReasonText() + '\'' +
                ", chainFound=" + chainFound +
                '}';
    }
}
