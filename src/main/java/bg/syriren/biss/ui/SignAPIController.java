/*
 * Lets the user choose which key store API to sign with: MSCAPI, PKCS11 or PKCS12. initialize
 * labels the three buttons and disables MSCAPI on any system other than Windows. setStage must be
 * called after initialize, because it reads the stored bundle for the window title and then adds
 * the window icon. Each button records its KeyStoreType and closes the stage, and the caller reads
 * the choice through getSelectedAPI.
 */
package bg.syriren.biss.ui;

import bg.syriren.biss.all.SystemUtils;
import bg.syriren.biss.all.KeyStoreType;
import bg.syriren.biss.all.OperatingSystem;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 *
 * This class controller Methods for set API kind
 *
 */
public class SignAPIController implements Initializable {

    @FXML
    private Button mscapiBtn;
    @FXML
    private Button pkcs11Btn;
    @FXML
    private Button pkcs12Btn;

    /**
     * Null when the window is closed without pressing any of the three buttons.
     */
    private KeyStoreType selectedApi;
    private Stage stage;
    private ResourceBundle resource;

    /**
     *
     * Method for construct
     *
     * @param url url
     * @param resource resource
     */
    public void initialize(URL url, ResourceBundle resource) {
        this.resource = resource;
        mscapiBtn.setText(resource.getString("javafx.button.mscapi"));
        pkcs11Btn.setText(resource.getString("javafx.button.pkcs11"));
        pkcs12Btn.setText(resource.getString("javafx.button.pkcs12"));
        // MSCAPI can be chosen only on Windows, while PKCS11 and PKCS12 stay enabled on every
        // system.
        if (SystemUtils.getOperatingSystem() != OperatingSystem.WINDOWS) {
            mscapiBtn.setDisable(true);
        }
    }

    /**
     * Method for set stage
     *
     * @param primaryStage stage
     */
    public void setStage(Stage primaryStage) {
        stage = primaryStage;
        // The resource bundle is read here, so initialize must already have stored it.
        stage.setTitle(resource.getString("api_type"));
        stage.getIcons().add(new Image(SignAPIController.class.getResourceAsStream("/image/BISS.png")));
    }

    /**
     * Method for microsoft API
     */
    @FXML
    private void msCapiAction() {
        this.selectedApi = KeyStoreType.MSCAPI;
        stage.close();
    }

    /**
     * Method for pkcs11 API
     */
    @FXML
    private void pkcs11Action() {
        this.selectedApi = KeyStoreType.PKCS11;
        stage.close();
    }

    /**
     * Method for pkcs12 api
     */
    @FXML
    private void pkcs12Action() {
        this.selectedApi = KeyStoreType.PKCS12;
        stage.close();
    }

    /**
     *
     * @return selected api
     */
    public KeyStoreType getSelectedAPI() {
        return this.selectedApi;
    }
}
