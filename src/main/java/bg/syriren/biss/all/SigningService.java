/*
 * Serves two operations: returning the chain of a chosen certificate and producing signatures.
 * Both take a CertificateProvider for the configured sign API type and, when the request names no
 * certificate, let the user choose one in a JavaFX dialog. Signing also checks the request's
 * server certificate and the server's signature over each content, can ask the user to confirm,
 * and Base64-encodes the provider's signatures. Each dialog runs on the JavaFX thread while the
 * calling thread waits for its result.
 */
package bg.syriren.biss.all;

import bg.syriren.biss.ui.ChooseCertController;
import bg.syriren.biss.ui.ConfirmSignController;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("SignService")
public class SigningService {

    private static final Logger logger = LogManager.getLogger(SigningService.class);
    private static boolean enabled = true;
    @Value("${biss.software.download.url}")
    private String downloadUrl;

    /**
     * Returns the chosen certificate's chain as Base64 DER strings, in the order
     * CertificateUtils.getCertificateChain supplies them.
     */
    public CertificateResponse getCertificateChain(CertificateRequest req) {
        logger.info("Start get certificate");
        req.parseRequest();
        ProviderFactory factory = new ProviderFactory();
        CertificateProvider provider = factory.getProvider(AppConfiguration.getSignApiType());
        Set certificates = provider.getCertificates(req.getSelector(), req.isShowValidCerts());
        // Copied before the dialog, and chooseCertificate copies the same unchanged set. Both
        // lists therefore share the set's iteration order, and the returned index points at the
        // same certificate in each.
        List<X509Certificate> certificateList = new ArrayList<>(certificates);
        logger.info("Start chooseCertificate method!");
        int selectedIndex = this.chooseCertificate(certificates);
        if (selectedIndex == -1)
            throw new RequestValidationException("error.user-canceled");

        X509Certificate cert = certificateList.get(selectedIndex);
        List<X509Certificate> chain = CertificateUtils.getCertificateChain(cert);
        List<String> certificateChain = new ArrayList<>(chain.size());
        Base64.Encoder encoder = Base64.getEncoder();

        for (X509Certificate certificate : chain) {
            try {
                certificateChain.add(encoder.encodeToString(certificate.getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new PinException(e);
            }
        }

        CertificateResponse resp = new CertificateResponse();
        resp.setChain(certificateChain);
        return resp;
    }

    /**
     * Steps run in this order: validity of a named certificate, certificate choice, server checks,
     * user confirmation, then signing. Any BissException is logged and rethrown, and an info
     * dialog is shown first when its message is blocked.smart.card.
     */
    public SignaturesResponse sign(SignRequest req) {
        logger.info("Start signing");
        try {
            req.parseRequest();
            Date nowDate = new Date();
            // A certificate named in the request must lie between notBefore and notAfter at this
            // moment, or valid.cert.msg is thrown before any dialog.
            if (req.getCertificate() != null && (nowDate.before(req.getCertificate().getNotBefore()) || nowDate.after(req.getCertificate().getNotAfter()))) {
                throw new ProcessException("valid.cert.msg");
            }
            ProviderFactory factory = new ProviderFactory();
            CertificateProvider provider = factory.getProvider(AppConfiguration.getSignApiType());
            X509Certificate certificate = req.getCertificate();

            if (certificate == null) {
                // Without a named certificate, the user picks from the provider's currently valid
                // certificates, with no selection criteria applied.
                Set certificates = provider.getCertificates(null, true);
                List<X509Certificate> certificateList = new ArrayList<>(certificates);
                int chosenIndex = this.chooseCertificate(certificates);
                if (chosenIndex == -1)
                    throw new RequestValidationException("error.user-canceled");
                certificate = certificateList.get(chosenIndex);
            }
            String[] contents = req.getContents();
            String hashAlgorithm = req.getHashAlgorithm();

            Base64.Decoder decoder = Base64.getDecoder();
            byte[][] decoded = new byte[contents.length][];
            for (int i = 0; i < contents.length; i++) {
                decoded[i] = decoder.decode(contents[i]);
            }

            // Server checks run only when there is content. signedContent must then hold an entry
            // for each content index, and each entry is verified against the decoded bytes using
            // the server certificate and hash algorithm.
            if (decoded.length > 0) {
                SignatureVerifier verifier = new SignatureVerifier();
                if (!verifier.isCertificateTrusted(req.getServerCertificate())) {
                    logger.error("The server certificate is NOT valid.");
                    throw new RequestValidationException("error.request.certificate-not-valid");
                }

                for (int i = 0; i < decoded.length; i++) {
                    if (!verifier.verifySignature(decoded[i], req.getSignedContent().get(i), req.getServerCertificate(), hashAlgorithm)) {
                        logger.error("The server certificate and the signed contents are NOT valid.");
                        throw new RequestValidationException("error.request.signature-not-valid");
                    }
                }
            }

            boolean hashConfirmed;
            String confirmText = req.getConfirmText();
            // With confirmText "hash" in any case, the dialog shows the first content still in
            // Base64. Any other text is shown as given, and a null confirmText skips confirmation.
            if (confirmText != null) {
                if (req.getConfirmText().equalsIgnoreCase("hash")) {
                    hashConfirmed = this.confirmSignature(contents[0], req.getAdditionalConfirmText(), confirmText);
                } else {
                    hashConfirmed = this.confirmSignature(req.getConfirmText(), req.getAdditionalConfirmText(), confirmText);
                }
                if (!hashConfirmed) {
                    logger.error("Hash or text is not confirmed");
                    throw new RequestValidationException("error.hash-not-confirmed");
                }
            }

            // The provider returns one signature per decoded content, and the encoded list keeps
            // that order.
            byte[][] signature = provider.sign(decoded, certificate, req.getHashAlgorithm());
            Base64.Encoder encoder = Base64.getEncoder();
            List<String> signatures = new ArrayList<>();
            for (byte[] sig : signature) {
                signatures.add(encoder.encodeToString(sig));
            }
            SignaturesResponse resp = new SignaturesResponse();
            resp.setSignatures(signatures);
            logger.info("End of signing: " + resp.getReasonText());
            return resp;
        } catch (BissException e) {
            logger.error(SystemUtils.getErrorMessage(e.getMessage()), e);
            if ("blocked.smart.card".equals(e.getMessage()))
                DialogUtils.showInfoMessage("blocked.smart.card");
            throw e;
        }
    }

    /**
     * Opens the certificate list dialog and returns the controller's selected index. The initial
     * -1 remains only if the dialog code fails before setting it. The third controller argument is
     * true on every system except Linux.
     */
    private int chooseCertificate(Set certificates) {
        logger.info("Chooosing certificate");
        AtomicInteger index = new AtomicInteger(-1);
        DialogUtils.runOnFxThreadAndWait(() -> {
            ResourceBundle bundle = AppConfiguration.getBundle();
            FXMLLoader certLoader = new FXMLLoader(
                    this.getClass().getResource("/fxml/ChooseCert.fxml"), bundle);

            GridPane form = null;
            try {
                form = certLoader.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Stage certStage = new AppStage();
            certStage.setScene(new Scene(form));
            certStage.setTitle(AppConfiguration.getLocalizedText("title_choose_cert"));

            ChooseCertController controller = certLoader.getController();
            controller.setParameters(new ArrayList<>(certificates), certStage,
                    SystemUtils.getOperatingSystem() != OperatingSystem.LINUX);
            certStage.showAndWait();
            index.set(controller.getSelectedIndex());
        });
        return index.get();
    }

    /**
     * Shows the confirmation dialog and returns the controller's answer, or false if the dialog
     * code fails before setting it.
     */
    private boolean confirmSignature(String message, String additionalMessage, String confirmText) {
        AtomicBoolean confirm = new AtomicBoolean();
        DialogUtils.runOnFxThreadAndWait(() -> {
            ResourceBundle bundle = AppConfiguration.getBundle();
            FXMLLoader confirmLoader = new FXMLLoader(
                    this.getClass().getResource("/fxml/ConfirmSign.fxml"), bundle);

            VBox form = null;
            try {
                form = confirmLoader.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Stage certStage = new AppStage();
            certStage.setTitle(AppConfiguration.getLocalizedText("confirm_text_title"));
            certStage.setScene(new Scene(form));

            ConfirmSignController confirmController = confirmLoader.getController();
            confirmController.setMessage(message, additionalMessage, confirmText);
            confirmController.setStage(certStage);
            certStage.showAndWait();
            confirm.set(confirmController.isConfirmed());
        });
        return confirm.get();
    }
}
