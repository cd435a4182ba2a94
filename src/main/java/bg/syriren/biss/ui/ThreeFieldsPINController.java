/*
 * Backs a modal JavaFX dialog with three password fields that collects an old code and a new code
 * entered twice. The FXML loader injects the controls and calls initialize with the resource
 * bundle. The caller must then call setParameters with the stage before showing it, because the
 * labels and the stage reference are set there. Pressing the default button runs getPIN, which
 * stores the trimmed texts and closes the stage; the caller then reads them through the getters.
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

public class ThreeFieldsPINController implements Initializable {

    @FXML
    private Label pinLbl;
    @FXML
    private Label newPinLbl;
    @FXML
    private Label newPinLbl2;
    @FXML
    private Label wrongPinLabel;
    @FXML
    private Label attemptPinLabel;
    @FXML
    private Label confirmPinLabel;
    @FXML
    private PasswordField oldPasswordFld;
    @FXML
    private PasswordField newPasswordFld;
    @FXML
    private PasswordField newPasswordFld2;
    @FXML
    private Button getPinBtn;

    @FXML
    private Stage stage;

    /**
     * These stay null until getPIN runs, so if the dialog is closed any other way the getters
     * return null.
     */
    private String pinOld;
    private String pinNew;
    private String pinNew2;

    private ResourceBundle resourceBundle;

    public ThreeFieldsPINController() {
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // Kept because setParameters reads localized label texts from it after initialization.
        this.resourceBundle = resourceBundle;

        oldPasswordFld.focusedProperty();
        getPinBtn.setText(resourceBundle.getString("confirm_pin_btnLbl"));
        // As the default button, pressing Enter fires it and so triggers getPIN.
        getPinBtn.setDefaultButton(true);
    }

    /**
     * mode is matched ignoring case. Any value other than setPIN, setPUK or unblockPIN leaves the
     * three prompt labels with their FXML text, and a null mode throws NullPointerException.
     */
    public void setParameters(Stage stage, boolean pinOk, boolean confirmDone, String mode, int attemptsLeft) {

        if (mode.equalsIgnoreCase("setPIN")) {
            this.pinLbl.setText(resourceBundle.getString("inser_old_pin"));
            this.newPinLbl.setText(resourceBundle.getString("insert_new_pin"));
            this.newPinLbl2.setText(resourceBundle.getString("insert_new_pin2"));
        } else if (mode.equalsIgnoreCase("setPUK")) {
            this.pinLbl.setText(resourceBundle.getString("inser_old_puk"));
            this.newPinLbl.setText(resourceBundle.getString("insert_new_puk"));
            this.newPinLbl2.setText(resourceBundle.getString("insert_new_puk2"));
        } else if (mode.equalsIgnoreCase("unblockPIN")) {
            this.pinLbl.setText(resourceBundle.getString("insert_puk"));
            this.newPinLbl.setText(resourceBundle.getString("insert_new_pin"));
            this.newPinLbl2.setText(resourceBundle.getString("insert_new_pin2"));
        }
        this.pinLbl.toFront();
        this.pinLbl.setFocusTraversable(true);

        this.stage = stage;
        this.stage.setResizable(false);

        // Cleared first so that no stale count is shown when both flags are true.
        attemptPinLabel.setText("");

        if (pinOk) {
            wrongPinLabel.setText("");
        } else {
            wrongPinLabel.setText(resourceBundle.getString("wrong_pin_text"));
        }

        if (confirmDone) {
            confirmPinLabel.setText("");
        } else {
            confirmPinLabel.setText(resourceBundle.getString("confirm_pin"));
        }

        // brooj opiti
        if (!(confirmDone && pinOk)) {
            attemptPinLabel.setText("Брой оставащи опити:" + attemptsLeft);
        }

    }

    public String getOldPIN() {
        return pinOld;
    }

    public String getNewPIN() {
        return pinNew;
    }

    public String getNewPIN2() {
        return pinNew2;
    }

    @FXML
    private void getPIN() {
        this.pinOld = this.oldPasswordFld.getText().trim();
        this.pinNew = this.newPasswordFld.getText().trim();
        this.pinNew2 = this.newPasswordFld2.getText().trim();
        stage.close();
    }
}
