/*
 * Drives a PIN prompt that shows certificate details in a two-column table and collects the PIN
 * the user types. FXML loading calls initialize first, which stores the resource bundle and wires
 * the field, button and table. The caller then calls setParameters, which relies on that bundle to
 * fill the rows and to choose the error text. Pressing the button runs getPIN, which saves the
 * trimmed text and closes the stage, and the caller then reads the PIN through getPINSelected.
 */
package bg.syriren.biss.ui;

import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

/**
 *
 * This class controller for card pin
 *
 */
public class CardPINController implements Initializable {

    @FXML
    private Label dataLbl;
    @FXML
    private TableView table;
    @FXML
    private Label pinLbl;
    @FXML
    private Label wrongPinLabel;
    @FXML
    private PasswordField passwordFld;
    @FXML
    private Button getPinBtn;
    @FXML
    private TableColumn fileNameCol;
    @FXML
    private TableColumn fileValueCol;

    private Stage stage;
    private String pin;

    /**
     * Rows backing the table. The list is bound to the table in initialize, so rows added later in
     * setParameters appear without further calls.
     */
    private ObservableList data = FXCollections.observableArrayList();
    private ResourceBundle resourceBundle;

    /**
     *
     * Method for construct
     *
     * @param location location
     * @param resources resources
     */
    public void initialize(URL location, ResourceBundle resources) {
        this.resourceBundle = resources;

        passwordFld.focusedProperty();
        // Keeps the sign button disabled until at least four characters are typed: "123" keeps it
        // disabled, while "1234" enables it.
        passwordFld.textProperty().addListener((observable, oldValue, newValue) -> getPinBtn.setDisable(newValue == null || newValue.length() < 4));
        // Enter in the password field fires the button, so it follows the same path as a click.
        passwordFld.setOnAction(event -> getPinBtn.fire());
        table.setItems(data);
        // Headers are blanked, so each row's name cell is the only label for the value beside it.
        fileNameCol.setText("");
        fileNameCol.setCellValueFactory(
                new PropertyValueFactory<CertData, String>("fieldName")
        );
        fileValueCol.setText("");
        fileValueCol.setCellValueFactory(
                new PropertyValueFactory<CertData, String>("fieldValue")
        );
        dataLbl.setText(resources.getString("data_pin_window"));
        pinLbl.setText(resources.getString("pin_text_pin_window"));
        pinLbl.setLabelFor(passwordFld);
        getPinBtn.setText(resources.getString("sign_pin_window"));
        getPinBtn.setDefaultButton(true);
        getPinBtn.setDisable(true);
    }

    /**
     *
     * Method for set params
     *
     * @param name name cert
     * @param issuer issuer
     * @param serial serial number
     * @param validTo valid to
     * @param stage stage
     * @param correctPin correct pin
     */
    public void setParameters(String name, String issuer, BigInteger serial, long validTo, Stage stage, boolean correctPin) {
        data.add(new CertData(resourceBundle.getString("serial_pin_window"), serial.toString()));
        data.add(new CertData(resourceBundle.getString("author_pin_window"), name));
        data.add(new CertData(resourceBundle.getString("issuer_pin_window"), issuer));
        // The expiry is a millisecond timestamp, shown as day/month/year and 24-hour time in the
        // JVM's default time zone.
        data.add(new CertData(resourceBundle.getString("valid_to_pin_window"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(validTo))));
        this.stage = stage;
        // Focus moves to the password field once the stage is shown, so the user can type at once.
        this.stage.setOnShown(event -> {
            passwordFld.requestFocus();
        });
        // A false flag means a previous attempt was rejected, so the bundle's wrong-PIN text is
        // shown; otherwise the label is cleared.
        if (correctPin) {
            wrongPinLabel.setText("");
        } else {
            wrongPinLabel.setText(resourceBundle.getString("wrong_pin_text"));
        }
    }

    /**
     *
     * @return pin
     */
    public String getPINSelected() {
        // Stays null until getPIN has run, so a window closed by other means yields null.
        return pin;
    }

    /**
     * Method for pin
     */
    @FXML
    private void getPIN() {
        // Surrounding whitespace is dropped, so " 1234 " is returned as "1234".
        pin = passwordFld.getText().trim();
        stage.close();
    }

}
