/*
 * Presents the available cards in a list and records which one the user confirms. After FXML
 * initialization, the caller passes the card list and the stage to setParameters. That method
 * builds one display string per card in the same order, so a list row index is also an index into
 * the card list. selectCard stores that index and closes the stage. viewCard writes the selected
 * card's slot description to a temporary .cer file and hands it to the desktop's default
 * application.
 */
package bg.syriren.biss.ui;

import bg.syriren.biss.all.CardInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Class for choose card
 *
 */
public class ChooseCardController implements Initializable {

    private static final Logger LOGGER = LogManager.getLogger(ChooseCardController.class.getName());

    private Stage stage;
    /**
     * -1 means no card was confirmed, for example when the window is closed without pressing
     * select.
     */
    private int selectedIndex = -1;
    private List cards;

    @FXML
    private Label chooseCardLbl;
    @FXML
    private ListView listView;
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
        chooseCardLbl.setText(bundle.getString("choose_card"));
        selectBtn.setText(bundle.getString("select_card"));
        selectBtn.setDefaultButton(true);
    }

    /**
     *
     * Method for set params
     *
     * @param cards cards
     * @param stage stage
     */
    public void setParameters(List cards, Stage stage) {
        this.stage = stage;
        this.stage.setResizable(false);
        this.cards = cards;
        // Each row reads "[ " + slot description + " " + card label + vendor + "]", with no
        // separator between label and vendor.
        for (CardInfo card : (List<CardInfo>) cards) {
            listView.getItems().add("[ " + card.slotDescription + " " + card.getCardLabel() + card.vendor + "]");
        }
        // The first row is preselected, so the default button works without a click.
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
     * Method for view card
     */
    @FXML
    private void viewCard() {
        // Without a selection nothing happens.
        if (listView.getSelectionModel().getSelectedIndex() >= 0) {
            try {
                CardInfo card = (CardInfo) this.cards.get(listView.getSelectionModel().getSelectedIndex());
                // The current time in milliseconds is the file name prefix; the temp-file call
                // adds its own unique characters to it.
                File tempFile = File.createTempFile(Long.toString(Calendar.getInstance().getTimeInMillis()), ".cer");
                try (OutputStream output = new FileOutputStream(tempFile)) {
                    output.write(card.slotDescription.getBytes());
                    output.flush();
                }
                Desktop.getDesktop().open(tempFile);
            } catch (IOException e) {
                // A write or open failure is only logged, and the dialog stays open.
                LOGGER.error("Error selecting card : " + e.getMessage(), e);
            }
        }
    }

    /**
     *
     * Method for select card
     */
    @FXML
    private void selectCard() {
        if (listView.getSelectionModel().getSelectedIndex() >= 0) {
            selectedIndex = listView.getSelectionModel().getSelectedIndex();
            stage.close();
        }
    }
}
