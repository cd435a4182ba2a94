/*
 * Carries information about a smart card back to the caller, on top of the status, reason code and
 * reason text inherited from BaseResponse. The card fields are the token label, serial number,
 * manufacturer id, producer, model, the free and total private and public memory, and a list of
 * card data. All of these except the list are strings. Each field is filled through its own setter
 * and read back through its getter, and no setter checks or converts the value it is given.
 * toString renders the inherited fields and most card fields for logging.
 */
package bg.syriren.biss.all;

import java.util.List;

public class CardInfoResponse extends BaseResponse {
    private String tokenLabel;
    private String cardSerialNumber;
    private String manufacturerId;
    private String producer;
    private String model;
    private String freePrivateMemory;
    private String freePublicMemory;
    private String totalPrivateMemory;
    private String totalPublicMemory;
    /**
     * A raw List, so the element type is not checked at compile time and readers of getCardData
     * must cast what they take out.
     */
    private List cardData;

    public void setTokenLabel(String tokenLabel) {
        this.tokenLabel = tokenLabel;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public void setManufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setFreePrivateMemory(String freePrivateMemory) {
        this.freePrivateMemory = freePrivateMemory;
    }

    public void setFreePublicMemory(String freePublicMemory) {
        this.freePublicMemory = freePublicMemory;
    }

    public void setTotalPrivateMemory(String totalPrivateMemory) {
        this.totalPrivateMemory = totalPrivateMemory;
    }

    public void setTotalPublicMemory(String totalPublicMemory) {
        this.totalPublicMemory = totalPublicMemory;
    }

    public void setCardData(List cardData) {
        this.cardData = cardData;
    }

    /**
     * Built by string concatenation, so an unset field prints as the text null. The producer and
     * cardData fields are not included in the output.
     */
    @Override
    public String toString() {
        return "InfoResponse{" +
                "status='" + getStatus() + '\'' +
                ", reasonCode=" + getReasonCode() +
                ", reasonText='" + getReasonText() + '\'' +
                ", cardSerialNumber=" + cardSerialNumber + "tokenLabel='" + tokenLabel + '\'' +
                ", manufacturerId=" + manufacturerId + ", model='" + model + '\'' +
                ", freePrivateMemory=" + freePrivateMemory + "freePublicMemory='" + freePublicMemory + '\'' +
                ", totalPrivateMemory=" + totalPrivateMemory + ", totalPublicMemory='" + totalPublicMemory + '}';
    }

    public String getTokenLabel() {
        return tokenLabel;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public String getProducer() {
        return producer;
    }

    public String getModel() {
        return model;
    }

    public String getFreePrivateMemory() {
        return freePrivateMemory;
    }

    public String getFreePublicMemory() {
        return freePublicMemory;
    }

    public String getTotalPrivateMemory() {
        return totalPrivateMemory;
    }

    public String getTotalPublicMemory() {
        return totalPublicMemory;
    }

    public List getCardData() {
        return cardData;
    }
}
