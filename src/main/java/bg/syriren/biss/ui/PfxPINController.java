/*
 * Prompts for the password of a PFX file and hands the trimmed entry back to the caller.
 * initialize stores the bundle and sets the texts. setParameters then takes the stage and shows
 * the bundle's wrong-PIN text when the previous attempt failed. getPIN saves the field text and
 * closes the stage, and getPINSelected returns that text, or null if the button was never pressed.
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
 * Class for input pin for PFX file
 *
 */
public class PfxPINController implements Initializable {

    @FXML
    private Label pinLbl;
    @FXML
    private Label wrongPinLabel;
    @FXML
    private PasswordField passwordFld;
    @FXML
    private Button getPinBtn;

    private Stage stage;
    private String pin;
    private ResourceBundle resourceBundle;

    /**
     *
     * Construct
     *
     * @param url url
     * @param bundle bundle
     */
    public void initialize(URL url, ResourceBundle bundle) {
        this.resourceBundle = bundle;

        pinLbl.setText(bundle.getString("pfx_text_pin_window"));
        pinLbl.setMinWidth(175);
        pinLbl.requestFocus();
        pinLbl.toFront();

        getPinBtn.setText(bundle.getString("sign_pin_window"));
        getPinBtn.setDefaultButton(true);
    }

    /**
     *
     * Method for set params
     *
     * @param stage stage
     * @param correctPin correct pin
     */
    public void setParameters(Stage stage, boolean correctPin) {
        this.stage = stage;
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
        return pin;
    }

    /**
     *
     * Method for return pin
     */
    @FXML
    private void getPIN() {
        // Whitespace is trimmed, so " secret " becomes "secret", and an empty field yields an
        // empty string.
        pin = passwordFld.getText().trim();
        stage.close();
    }

}
