/*
 * Collects a PIN for signing and, after a rejected attempt, shows an error with the number of
 * tries left. The caller passes the stage and the previous outcome to setParameters after FXML
 * initialization, because the error text comes from the bundle stored at that point. The button
 * runs getPIN, which keeps the trimmed text and closes the stage for the caller to read through
 * getPINSelected.
 */
package bg.syriren.biss.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

/**
 *
 * Class for input pin for sign
 *
 */
public class PINController implements Initializable {

    @FXML
    private Label pinLbl;
    @FXML
    private Label wrongPinLabel;
    @FXML
    private Label attemptPinLabel;


    @FXML
    private PasswordField passwordFld;
    @FXML
    private Button getPinBtn;

    @FXML
    private Stage stage;

    private String pin;
    private ResourceBundle resourceBundle;

    /**
     *
     * Construct
     *
     * @param location location
     * @param resources resources
     */
    public void initialize(URL location, ResourceBundle resources) {

        this.resourceBundle = resources;

        passwordFld.focusedProperty();
        pinLbl.setText(resources.getString("pin_insert"));
        pinLbl.toFront();
        pinLbl.setFocusTraversable(true);
        getPinBtn.setText(resources.getString("confirm_pin_btnLbl"));
        getPinBtn.setDefaultButton(true);
    }

    /**
     *
     * Method for set params
     *
     * @param stage stage
     * @param correctPin correctPin
     * @param remainingAttempts remainingAttempts
     */
    public void setParameters(Stage stage, boolean correctPin, int remainingAttempts) {
        this.stage = stage;

        // On a correct or first attempt both labels are cleared, and no attempt count is shown.
        if (correctPin) {
            wrongPinLabel.setText("");
            attemptPinLabel.setText("");
        } else {
            wrongPinLabel.setText(resourceBundle.getString("wrong_pin_text"));
            // The count is joined directly to fixed text rather than to a bundle string.
            attemptPinLabel.setText("Брой останащи опити:"+remainingAttempts);
        }


    }

    /**
     *
     * Method for return pin
     *
     * @return pin
     */
    public String getPINSelected() {
        // Null until getPIN has run.
        return pin;
    }

    /**
     * Method for return pin
     */
    @FXML
    private void getPIN() {
        // Surrounding whitespace is removed before the value is kept.
        pin = passwordFld.getText().trim();
        stage.close();
    }

}
