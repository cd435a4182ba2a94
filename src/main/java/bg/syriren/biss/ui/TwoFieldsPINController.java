/*
 * Backs a modal JavaFX dialog that asks for a new PIN twice, has a third label from the
 * insert_new_pin_pfx key, and has no field for an old code. After FXML injection and initialize,
 * the caller must call setParameters with the stage. The default button's getPIN then stores the
 * trimmed entries and closes the stage for the caller to read through the getters.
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

public class TwoFieldsPINController implements Initializable {

    @FXML
    private Label newPinLbl;
    @FXML
    private Label newPinLbl2;
    @FXML
    private Label pfxPinLbl;
    @FXML
    private Label wrongPinLabel;
    @FXML
    private Label attemptPinLabel;
    @FXML
    private Label confirmPinLabel;
    @FXML
    private PasswordField newPasswordFld;
    @FXML
    private PasswordField newPasswordFld2;
    @FXML
    private Button getPinBtn;

    @FXML
    private Stage stage;

    /**
     * These are null until getPIN runs, and because of trim, surrounding spaces are never part of
     * the stored value.
     */
    private String pinNew;
    private String pinNew2;

    private ResourceBundle resourceBundle;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        this.resourceBundle = resourceBundle;

        newPasswordFld.focusedProperty();
        getPinBtn.setText(resourceBundle.getString("confirm_pin_btnLbl"));
        getPinBtn.setDefaultButton(true);
    }

    /**
     * Unlike the three-field controller, this dialog has no wrong-PIN or attempts text, and only
     * confirmDone decides whether the confirmation prompt shows.
     */
    public void setParameters(Stage stage, boolean confirmDone) {

        this.newPinLbl.setText(resourceBundle.getString("insert_new_pin"));
        this.newPinLbl2.setText(resourceBundle.getString("insert_new_pin2"));
        this.pfxPinLbl.setText(resourceBundle.getString("insert_new_pin_pfx"));

        this.stage = stage;
        this.stage.setResizable(false);

        if (confirmDone) {
            confirmPinLabel.setText("");
        } else {
            confirmPinLabel.setText(resourceBundle.getString("confirm_pin"));
        }

    }

    public String getNewPIN() {
        return pinNew;
    }

    public String getNewPIN2() {
        return pinNew2;
    }

    @FXML
    private void getPIN() {
        this.pinNew = this.newPasswordFld.getText().trim();
        this.pinNew2 = this.newPasswordFld2.getText().trim();
        stage.close();
    }
}
