package bg.syriren.biss.all;

import bg.syriren.biss.ui.CardPINController;
import bg.syriren.biss.ui.InfoMessageController;
import bg.syriren.biss.ui.PINController;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DialogUtils.class);

    private static final Object LOCK = new Object();

    public static void runOnFxThreadAndWait(Runnable runnable) {
        AtomicBoolean done = new AtomicBoolean();
        synchronized (LOCK) {
            Platform.runLater(() -> {
                try {
                    runnable.run();
                } catch (Throwable throwable) {
                    LOGGER.error(throwable.getMessage(), throwable);
                } finally {
                    synchronized (LOCK) {
                        done.set(true);
                        LOCK.notifyAll();
                    }
                }
            });

            try {
                // another caller's finished task wakes this one too
                while (!done.get()) {
                    LOCK.wait();
                }
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Изкарване на диалог с въвеждане на на пин.
     *
     * @param cm {@link SmartCardTokenManager}
     * @return PIN код или null ако е затворил диалога.
     */
    public static String promptPin(SmartCardTokenManager cm) {
        return promptPinForCertificate(cm, null);
    }

    /**
     * Изкарване на диалог с въвеждане на на пин, с предоставена информация за
     * потребителски сертификат.
     *
     * @param cm {@link SmartCardTokenManager}
     * @param cert {@link X509Certificate}
     * @return PIN код или null ако е затворил диалога.
     */
    public static String promptPinForCertificate(SmartCardTokenManager cm, X509Certificate cert) {
        boolean isFirst = true;
        for (int i = 3; i >= 1; --i) {
            String pin;
            if (cert != null) {
                pin = showCardPinDialog(isFirst, i, cert);
            } else {
                pin = showPinDialog(isFirst, i);
            }

            if (pin == null) {
                throw new ProcessException("pin.on.close.event");
            }

            // Проверка за валидност на PIN-а
            String result = cm.checkPin(pin.toCharArray());
            if (result.equalsIgnoreCase("")) {
                return pin; // got it!
            } else if (!result.equalsIgnoreCase("CKR_PIN_INCORRECT")) {
                throw new ProcessException("blocked.smart.card");
            }

            isFirst = false;
        }

        return null; // грешен пин, след 3 опита
    }

    /**
     * Показва общ диалог за въвеждане на PIN.
     *
     * @param isFirst дали това е първият опит
     * @param triesRemaining оставащи опити
     * @return въведеният PIN или {@code null}, ако е затворен диалогът
     */
    public static String showPinDialog(boolean isFirst, int triesRemaining) {
        AtomicReference<String> pinRef = new AtomicReference<>();
        runOnFxThreadAndWait(() -> {
            FXMLLoader loader = new FXMLLoader(
                    DialogUtils.class.getResource("/fxml/PIN.fxml"),
                    AppConfiguration.getBundle()
            );
            GridPane root;
            try {
                root = loader.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Stage pinStage = new AppStage();
            pinStage.setScene(new Scene(root));
            pinStage.setTitle(AppConfiguration.getBundle().getString("title_card_pin_window"));
            PINController pinController = loader.getController();
            pinController.setParameters(pinStage, isFirst, triesRemaining);
            pinStage.showAndWait();
            pinRef.set(pinController.getPINSelected());
        });

        return pinRef.get();
    }

    /**
     * Въвежда диалог с данни за сертификат и въвеждане на
     * пин за достъп до него.
     *
     * @param isFirst Дали е първи опит за достъп до него
     * @param triesLeft Брой опити, които има
     * @param certificate Сертификатът, който ще отключим
     * @return pin или null ако ползвателят е затворил диалога
     */
    public static String showCardPinDialog(boolean isFirst, int triesLeft, X509Certificate certificate) {
        // вземаме някои полезни данни за сертификата
        String subject = CertificateUtils.getCommonNameFromDn(certificate.getSubjectX500Principal().toString());
        String issuer = CertificateUtils.getCommonNameFromDn(certificate.getIssuerX500Principal().toString());
        BigInteger serial = certificate.getSerialNumber();
        long expires = certificate.getNotAfter().getTime();

        AtomicReference<String> pinRef = new AtomicReference<>();
        runOnFxThreadAndWait(() -> {
            FXMLLoader loader = new FXMLLoader(
                    DialogUtils.class.getResource("/fxml/CardPIN.fxml"),
                    AppConfiguration.getBundle()
            );

            GridPane root;
            try {
                root = loader.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Stage pinStage = new AppStage();
            pinStage.setTitle(AppConfiguration.getLocalizedText("title_pin_window"));
            Scene scene = new Scene(root);
            pinStage.setScene(scene);
            pinStage.sizeToScene();
            CardPINController controller = loader.getController();
            controller.setParameters(subject, issuer, serial, expires, pinStage, isFirst);
            pinStage.showAndWait();
            pinRef.set(controller.getPINSelected());
        });

        return pinRef.get();
    }

    /**
     * Изкарване на диалог за показване на информация за извършваната
     * операция.
     *
     * @param info Информация за операцията
     */
    public static void showInfoMessage(String info) {

        runOnFxThreadAndWait(() -> {
            FXMLLoader loader = new FXMLLoader(
                    DialogUtils.class.getResource("/fxml/InfoMessage.fxml"),
                    AppConfiguration.getBundle()
            );

            VBox root;
            try {
                root = loader.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Stage infoStage = new AppStage();
            infoStage.initStyle(StageStyle.TRANSPARENT);
            infoStage.setScene(new Scene(root));
            InfoMessageController imController = loader.getController();
            imController.setMessage(AppConfiguration.getLocalizedText(info), null, "hash");
            imController.setStage(infoStage);
            infoStage.showAndWait();
        });
    }

    /**
     * Отваря диалог за избор на път до библиотеката и
     * го запазва.
     * @return изборът на ползвателя
     */
    public static String selectLibraryPath() {
        ExtensionFilter filter;
        if (SystemUtils.getOperatingSystem() == OperatingSystem.WINDOWS) {
            filter = new ExtensionFilter("dll file", "*.dll");
        } else if (SystemUtils.getOperatingSystem() == OperatingSystem.MAC) {
            filter = new ExtensionFilter("dylib or so file", "*.dylib", "*.so");
        } else {
            filter = new ExtensionFilter("so file", "*.so");
        }
        File selectedFile = chooseOpenFile(AppConfiguration.getLocalizedText("choose_library"), filter);
        String selFilePath = null;
        if (selectedFile != null) {
            selFilePath = selectedFile.getAbsolutePath();
            // запазваме избрания път
            AppConfiguration.setPkcs11Path(selFilePath);
        }

        return selFilePath;
    }

    /**
     * Диалог за избор на файл, който отваряме.
     *
     * @param title Заглавие на диалога
     * @param filter Филтрите на файлове по разширения.
     *
     * @return избора (или null)
     */
    public static File chooseOpenFile(String title, ExtensionFilter filter) {
        return showFileDialog(title, filter, true, null);
    }

    /**
     * Диалог за избор на файл, който записваме.
     *
     * @param title Заглавие на диалога
     * @param filter Филтрите на файлове по разширения.
     * @param initialFileName Име на файла, който да се предложи по подразбиране.
     *
     * @return избора (или null)
     */
    public static File chooseSaveFile(String title, ExtensionFilter filter, String initialFileName) {
        return showFileDialog(title, filter, false, initialFileName);
    }

    /**
     * Показва файлов диалог (отваряне или записване).
     *
     * @param title Заглавие на диалога
     * @param filter Филтрите на файлове по разширения
     * @param isOpenDialog true = отваряне, false = записване
     * @param initialFileName Име на файла за записване (само за save dialog)
     *
     * @return избрания файл (или null)
     */
    private static File showFileDialog(String title, ExtensionFilter filter, boolean isOpenDialog, String initialFileName) {
        AtomicReference<File> selectedFile = new AtomicReference<>();
        runOnFxThreadAndWait(() -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(title);
            if (filter != null) {
                chooser.getExtensionFilters().add(filter);
            }

            if (!isOpenDialog && initialFileName != null) {
                chooser.setInitialFileName(initialFileName);
            }

            Stage fileStage = AppStage.createHiddenStage();
            fileStage.show();

            File file;
            if (isOpenDialog) {
                file = chooser.showOpenDialog(fileStage);
            } else {
                file = chooser.showSaveDialog(fileStage);
            }

            selectedFile.set(file);
            fileStage.close();

        });
        return selectedFile.get();
    }

}
