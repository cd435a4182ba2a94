/*
 * Asks the user whether to download a newer release and can open the download page. After FXML
 * initialization, the caller passes the page address through setParameters, the stage through
 * setStage, and the dialog content through setMessage, which also marks the dialog as open. Either
 * button clears that open mark, turns on isDisableUpdate when the "don't disturb" box is ticked,
 * and closes the stage. Only the yes button opens the page first. In initialize, a listener built
 * with this controller is attached to the checkbox.
 */
package bg.syriren.biss.ui;

import bg.syriren.biss.all.AppConfiguration;
import bg.syriren.biss.all.SystemUtils;
import bg.syriren.biss.all.ControllerChangeListener;
import bg.syriren.biss.all.OperatingSystem;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * This class controller for new version download
 */
public class NewVersionController implements Initializable {

    @FXML
    private Label message;
    @FXML
    private ListView list;
    @FXML
    private Button okBtn;
    @FXML
    private Button cancelBtn;
    @FXML
    private String downloadUrl;
    @FXML
    private CheckBox dontDisturb;

    /**
     * Set only when a button is pressed with the checkbox ticked; nothing in this class clears it
     * again.
     */
    private boolean isDisableUpdate;
    /**
     * True from setMessage until a button handler runs; closing the window any other way leaves it
     * true.
     */
    private boolean isOpenDlg;
    private Stage stage;

    /**
     * Method for construct
     *
     * @param location location
     * @param resources resources
     */
    public void initialize(URL location, ResourceBundle resources) {
        list.setFocusTraversable(false);
        message.setText(AppConfiguration.getLocalizedText("trayicon.button.download_app"));
        // The button texts are fixed here rather than taken from the resource bundle.
        okBtn.setText("Да");
        okBtn.setDefaultButton(true);
        cancelBtn.setText("Не");
        cancelBtn.setCancelButton(true);
        dontDisturb.setText(AppConfiguration.getLocalizedText("downlddont"));
        dontDisturb.selectedProperty().addListener(new ControllerChangeListener(this));
    }

    public void setStage(Stage primaryStage) {
        stage = primaryStage;
    }

    public void setParameters(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Method for set message
     *
     * @param b64Data data
     * @param messageTxt message
     * @param contentType content type
     */
    public void setMessage(String b64Data, String messageTxt, String contentType) {
        List<Label> list = new ArrayList<Label>();
        if (contentType != null) {
            if (messageTxt != null) {
                Label messageLbl = new Label();
                messageLbl.wrapTextProperty();
                messageLbl.setWrapText(true);
                messageLbl.setMaxWidth(360);
                messageLbl.setText(messageTxt);
                list.add(messageLbl);
                Label dataLbl = new Label();
                dataLbl.setTextFill(Color.BLUE);
                // Hash data over 200 characters is shortened to "..." plus its last 200
                // characters; any other data is shown whole.
                dataLbl.setText((contentType.equals("hash") && b64Data.length() > 200) ? "..." + b64Data.substring(b64Data.length() - 200) : b64Data);
                list.add(dataLbl);
            } else {
                list.add(new Label((contentType.equals("hash") && b64Data.length() > 200) ? "..." + b64Data.substring(b64Data.length() - 200) : b64Data));
            }
        }
        isOpenDlg = true;
        this.list.setItems(FXCollections.observableArrayList(list));
    }

    /**
     * Opens the download page in a browser and closes the dialog
     */
    @FXML
    private void okBtnAction() {
        try {
            // On Linux the page is opened by starting Firefox from a fixed path in a new window.
            // On any other system the desktop's default browser is used.
            if (SystemUtils.getOperatingSystem() == OperatingSystem.LINUX) {
                Runtime.getRuntime().exec("/usr/bin/firefox -new-window " + new URI(downloadUrl));
            } else {
                java.awt.Desktop.getDesktop().browse(new URI(downloadUrl));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (dontDisturb.isSelected()) {
            this.isDisableUpdate = true;
        }
        isOpenDlg = false;
        stage.close();
    }

    /**
     * Closes the dialog without downloading
     */
    @FXML
    private void cancelBtnAction() {
        if (dontDisturb.isSelected()) {
            this.isDisableUpdate = true;
        }
        isOpenDlg = false;
        stage.close();
    }

    public boolean isDisableUpdate() {
        return isDisableUpdate;
    }

    public boolean isOpenDlg() {
        return isOpenDlg;
    }
}
