/*
 * Lets the user pick one certificate from a list, optionally opening any of them in the system
 * viewer first. After FXML initialization, the caller passes the certificates and the stage to
 * setParameters. That method adds one row per certificate in order, so the row index maps directly
 * into the certificate list. Selecting by button or by Enter on the list stores that index and
 * closes the stage, and the caller reads it through getSelectedIndex. viewCertificate writes the
 * selected certificate's encoded bytes to a temporary .cer file and opens it with the desktop's
 * default handler.
 */
package bg.syriren.biss.ui;

import bg.syriren.biss.all.CertificateUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Class for choose certificates
 *
 */
public class ChooseCertController implements Initializable {

    private static final Logger LOGGER = LogManager.getLogger(ChooseCertController.class.getName());

    private Stage stage;
    /**
     * Remains -1 unless selectCertificate ran while a row was selected.
     */
    private int selectedIndex = -1;
    private List certificates;

    @FXML
    private Label chooseCertLbl;
    @FXML
    private ListView listView;
    @FXML
    private Button viewBtn;
    @FXML
    private Button selectBtn;

    /**
     *
     * Method for construct
     *
     * @param url url
     * @param bundle bundle
     */
    public void initialize(URL url, ResourceBundle bundle) {
        chooseCertLbl.setText(bundle.getString("choose_cert"));
        viewBtn.setText(bundle.getString("view_certificate"));
        selectBtn.setText(bundle.getString("select_certificate"));
        selectBtn.setDefaultButton(true);
    }

    /**
     *
     * Method for set params
     *
     * @param certificates certificates
     * @param stage stage
     * @param showView showview
     */
    public void setParameters(List certificates, Stage stage, boolean showView) {
        this.stage = stage;
        // With showView false the view button is hidden, though it still takes up its place in the
        // layout.
        viewBtn.setVisible(showView);
        this.certificates = certificates;
        for (X509Certificate certificate : (List<X509Certificate>) certificates) {
            // A row looks like "[ <serial> - dd/MM/yyyy ] <name> [<organization>]". It holds the
            // serial number and the expiry date, then the subject common name with any "CN="
            // removed and trimmed, then the organization taken from the subject DN.
            listView.getItems().add("[ " + certificate.getSerialNumber() + " - " + new SimpleDateFormat("dd/MM/yyyy").format(certificate.getNotAfter()) + " ] "
                    + CertificateUtils.getCommonNameFromDn(certificate.getSubjectX500Principal().toString()).replaceAll("CN=", "").trim()
                    + " [" + CertificateUtils.getOrganization(certificate.getSubjectX500Principal().toString()) + "]");
        }
        // Preselecting the first row lets Enter or the default button confirm it straight away.
        listView.getSelectionModel().select(0);
        listView.getFocusModel().focus(0);
    }

    /**
     *
     * @return index
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     *
     * Method for view certificate
     */
    @FXML
    private void viewCertificate() {
        if (listView.getSelectionModel().getSelectedIndex() >= 0) {
            try {
                X509Certificate certificate = (X509Certificate) this.certificates.get(listView.getSelectionModel().getSelectedIndex());
                File tempFile = File.createTempFile(Long.toString(Calendar.getInstance().getTimeInMillis()), ".cer");
                try (OutputStream output = new FileOutputStream(tempFile)) {
                    // The file holds the certificate's encoded form as returned by getEncoded.
                    output.write(certificate.getEncoded());
                    output.flush();
                }
                Desktop.getDesktop().open(tempFile);
            } catch (IOException | CertificateEncodingException e) {
                LOGGER.error("Error selecting certificate : " + e.getMessage(), e);
            }
        }
    }

    /**
     *
     * Method for select certificate
     */
    @FXML
    private void selectCertificate() {
        if (listView.getSelectionModel().getSelectedIndex() >= 0) {
            selectedIndex = listView.getSelectionModel().getSelectedIndex();
            stage.close();
        }
    }

    @FXML
    private void onListViewKeyReleased(KeyEvent event) {
        // Releasing Enter on the list confirms the selection, just as the select button does.
        if(event.getCode() == KeyCode.ENTER) {
            selectCertificate();
        }
    }
}
