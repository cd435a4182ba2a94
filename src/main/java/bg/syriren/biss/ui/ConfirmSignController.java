/*
 * Shows a confirmation dialog with a message and the data to be signed, and records whether the
 * user approved it. initialize sets the texts and makes OK the default button and Cancel the
 * cancel button. The caller then supplies the stage through setStage and the content through
 * setMessage before showing the dialog. okBtnAction sets the flag and closes the stage,
 * cancelBtnAction only closes it, and the caller reads the outcome through isConfirmed.
 */
package bg.syriren.biss.ui;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * This class controller for confirm sign
 */
public class ConfirmSignController implements Initializable {

    @FXML
    private Label message;
    @FXML
    private ListView list;
    @FXML
    private Button okBtn;
    @FXML
    private Button cancelBtn;

    /**
     * False unless OK was pressed, so closing the window any other way counts as not confirmed.
     */
    private boolean isConfirmed;
    private Stage stage;

    /**
     * Method for construct
     *
     * @param location location
     * @param resources resources
     */
    public void initialize(URL location, ResourceBundle resources) {
        list.setFocusTraversable(false);
        message.setText(resources.getString("confirm_text"));
        okBtn.setText(resources.getString("javafx.button.confirm"));
        okBtn.setDefaultButton(true);
        cancelBtn.setText(resources.getString("javafx.button.cancel"));
        cancelBtn.setCancelButton(true);
    }

    /**
     * Method for set stage
     *
     * @param primaryStage stage
     */
    public void setStage(Stage primaryStage) {
        stage = primaryStage;
    }

    /**
     * Method for set message
     *
     * @param b64Data data
     * @param message message
     * @param contentType content type
     */
    public void setMessage(String b64Data, String message, String contentType) {
        List<Label> list = new ArrayList<Label>();
        // A null content type leaves the list empty, even when a message is given.
        if (contentType != null) {
            if (message != null) {
                Label messageLbl = new Label();
                messageLbl.wrapTextProperty();
                messageLbl.setWrapText(true);
                messageLbl.setMaxWidth(360);
                messageLbl.setText(message);
                list.add(messageLbl);
                Label dataLbl = new Label();
                dataLbl.setTextFill(Color.BLUE);
                // Hash data longer than 20 characters is cut to its tail: a 44-character value
                // shows as "..." plus its last 20 characters, 23 characters in all. Data of any
                // other content type is shown whole.
                dataLbl.setText((contentType.equals("hash") && b64Data.length() > 20) ? "..." + b64Data.substring(b64Data.length() - 20) : b64Data);
                list.add(dataLbl);
            } else {
                // Without a message, only the data line is shown, with the same truncation but in
                // the default text color.
                list.add(new Label((contentType.equals("hash") && b64Data.length() > 20) ? "..." + b64Data.substring(b64Data.length() - 20) : b64Data));
            }
        }
        this.list.setItems(FXCollections.observableArrayList(list));
    }

    /**
     * Method for confirm sign
     */
    @FXML
    private void okBtnAction() {
        isConfirmed = true;
        stage.close();
    }

    /**
     * Method for cancel sign
     */
    @FXML
    private void cancelBtnAction() {
        stage.close();
    }

    /**
     *
     * @return boolean for confirm
     */
    public boolean isConfirmed() {
        return isConfirmed;
    }
}
