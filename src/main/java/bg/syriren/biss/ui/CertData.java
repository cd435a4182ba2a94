package bg.syriren.biss.ui;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 *
 * This class is used as model for TableView
 *
 */
public class CertData {

    private String fieldName;
    private String fieldValue;

    /**
     * Each call wraps the current value in a new property, so cells show the field as it is when
     * read, and edits to the property never reach the field.
     */
    public StringProperty fieldNameProperty() {
        return new SimpleStringProperty(fieldName);
    }

    public StringProperty fieldValueProperty() {
        return new SimpleStringProperty(fieldValue);
    }

    /**
     *
     * Constructor
     *
     * @param fieldName fieldname
     * @param fieldValue fieldvalue
     */
    public CertData(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

}
