/*
 * Shows an information dialog with a fixed heading and an OK button, and lists a message and its
 * data in red. The caller passes the stage to setStage and the content to setMessage. Pressing OK
 * sets the confirmed flag and closes the stage.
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
 * This class controller for message
 */
public class InfoMessageController implements Initializable {

    @FXML
    private Label message;
    @FXML
    private ListView list;
    @FXML
    private Button okBtn;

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
        // The heading and the button text are fixed here rather than read from the resource
        // bundle.
        message.setText("Информация!");
        okBtn.setText("OK");
        okBtn.setDefaultButton(true);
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
        // A null content type produces an empty list.
        if (contentType != null) {
            if (message != null) {
                Label messageLbl = new Label();
                messageLbl.wrapTextProperty();
                messageLbl.setWrapText(true);
                messageLbl.setMaxWidth(300);
                messageLbl.setTextFill(Color.RED);
                messageLbl.setText(message);
                list.add(messageLbl);
                Label dataLbl = new Label();
                dataLbl.setTextFill(Color.RED);
                // When a message is given, the data is shown in full, whatever its length or type.
                dataLbl.setText(b64Data);
                list.add(dataLbl);
            } else {
                // Without a message, hash data over 200 characters is cut to "..." plus its last
                // 200 characters, 203 characters in all.
                list.add(new Label((contentType.equals("hash") && b64Data.length() > 200) ? "..." + b64Data.substring(b64Data.length() - 200) : b64Data));
            }
        }
        this.list.setItems(FXCollections.observableArrayList(list));
    }

    /**
     * Method for confirm message
     */
    @FXML
    private void okBtnAction() {
        // The flag stays false if the window is closed by any means other than OK.
        isConfirmed = true;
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
