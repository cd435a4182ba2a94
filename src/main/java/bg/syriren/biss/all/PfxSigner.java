/*
 * Signs data with RSA keys kept in a PKCS12 file and creates such keys. The file path comes from
 * AppConfiguration and is picked in a file dialog when unset. The store is opened with the SunJSSE
 * provider, and a PIN is asked in a JavaFX dialog until the load succeeds or the user cancels.
 * sign finds the private key whose certificate serial matches the requested one.
 * createCertificateRequest saves a new private key as Base64 to a chosen file and returns a CSR,
 * and protectPrivateKey later reads that file back and exports it with the issued certificate
 * under a new PIN.
 */
package bg.syriren.biss.all;

import bg.syriren.biss.ui.PfxPINController;
import bg.syriren.biss.ui.TwoFieldsPINController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PfxSigner extends CertificateProvider {

    private static final Logger logger = LogManager.getLogger(PfxSigner.class);
    /**
     * Prime-test certainty used when createCertificateRequest generates its RSA key pair.
     */
    private static final int DEFAULT_CERTAINTY = 100;

    /**
     * Reads the store without a password first, and asks for the PIN and reloads only if the first
     * alias yields no certificate. Checked read failures are logged, and the set gathered up to
     * that point is returned unfiltered, so an empty result can mean an empty store or a read
     * error.
     */
    @Override
    public Set getCertificates(CertSelector certificateCriteria, boolean validCerts) {
        ensurePfxSelected();
        Set certificatesSet = new HashSet();
        String pfxFilePath = AppConfiguration.getPfxPath();
        if (pfxFilePath == null)
            throw new ProcessException("error.user-canceled");

        FileInputStream pfxfile = null;

        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12", Security.getProvider("SunJSSE"));
            pfxfile = new FileInputStream(pfxFilePath);
            keystore.load(pfxfile, null);
            Enumeration aliasList = keystore.aliases();
            if (!aliasList.hasMoreElements()) {
                return certificatesSet;
            }
            String alias = (String) aliasList.nextElement();
            X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);

            // The password-less stream is closed before any reload, because loadKeyStore opens a
            // fresh stream for each PIN attempt.
            pfxfile.close();
            // Without a password the certificates are not readable, so ask for the PIN and reload
            if (certificate == null) {
                // After a reload the enumeration starts again at the first alias, so the loop
                // below collects every entry. In the other branch the first certificate is already
                // added, and the loop continues from the second alias.
                aliasList = loadKeyStore(pfxfile, pfxFilePath, keystore, null);
            } else {
                certificatesSet.add(certificate);
            }

            while (aliasList.hasMoreElements()) {
                alias = (String) aliasList.nextElement();
                X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
                certificatesSet.add(cert);
            }

            // Validity filtering runs before filterCertificates applies certificateCriteria.
            if (validCerts) {
                certificatesSet = CertificateUtils.filterValidCertificates(certificatesSet);
            }
            certificatesSet = this.filterCertificates(certificatesSet, certificateCriteria);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (pfxfile != null) {
                try {
                    pfxfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return certificatesSet;
    }

    /**
     * Loads the store with a PIN and takes the key of the first alias whose certificate serial
     * number equals that of certificate, using the store PIN as the key password. Each element of
     * contents gets its own Signature instance, so signature[i] belongs to contents[i]. An empty
     * contents array still prompts for the PIN and returns an empty array. Checked failures are
     * logged and rethrown as ProcessException.
     */
    @Override
    public byte[][] sign(byte[][] contents, X509Certificate certificate, String hashAlgorithm) {
        ensurePfxSelected();
        byte[][] signature = new byte[0][];
        String pfxFilePath = AppConfiguration.getPfxPath();
        if (pfxFilePath == null)
            throw new ProcessException("error.user-canceled");
        FileInputStream pfxfile = null;
        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12", Security.getProvider("SunJSSE"));
            // loadKeyStore fills this with the PIN that opened the store, and the loop reuses it
            // as the key password.
            AtomicReference<String> pin = new AtomicReference();
            Enumeration aliasList = loadKeyStore(pfxfile, pfxFilePath, keystore, pin);
            PrivateKey privateKey = null;
            while (privateKey == null && aliasList != null && aliasList.hasMoreElements()) {
                String alias = (String) aliasList.nextElement();
                X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

                if (cert != null && cert.getSerialNumber().equals(certificate.getSerialNumber())) {
                    privateKey = (PrivateKey) keystore.getKey(alias, pin.get().toCharArray());
                }
            }


            String signatureAlg = getSignatureAlg(hashAlgorithm);
            signature = new byte[contents.length][];
            for (int i = 0; i < contents.length; i++) {
                Signature rsa = Signature.getInstance(signatureAlg);
                rsa.initSign(privateKey);
                rsa.update(contents[i]);
                signature[i] = rsa.sign();
            }
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException | InvalidKeyException | SignatureException | UnrecoverableKeyException e) {
            logger.error(e.getMessage(), e);
            throw new ProcessException(e);
        } finally {
            if (pfxfile != null) {
                try {
                    pfxfile.close();
                } catch (IOException e) {
                }
            }
        }
        return signature;
    }

    /**
     * Prompts for a PIN and reloads the keystore until a load succeeds, then returns its aliases
     * and stores the PIN in pinAtomic. A null pinAtomic is replaced by a local holder, so callers
     * that do not need the PIN can pass null. A cancelled prompt (null PIN) throws
     * ProcessException, so the method either returns or throws.
     */
    private Enumeration loadKeyStore(FileInputStream pfxfile, String pfxFilePath, KeyStore keystore, AtomicReference<String> pinAtomic)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        String pin = null;

        if (pinAtomic == null) {
            pinAtomic = new AtomicReference<>();
        }
        boolean isFirstTry = true;
        do {
            pin = askPfxPin(isFirstTry);
            if (pin != null) {
                pfxfile = new FileInputStream(pfxFilePath);
                try {
                    keystore.load(pfxfile, pin.toCharArray());
                    Enumeration aliasList = keystore.aliases();
                    pinAtomic.set(pin);
                    return aliasList;
                } catch (IOException e) {
                    // KeyStore.load reports a wrong password as IOException. The stream for this
                    // attempt is closed, and the next prompt is marked as a retry.
                    logger.error(e.getMessage());
                    isFirstTry = false;
                    pfxfile.close();
                }
            } else {
                throw new ProcessException("error.user-canceled");
            }

        }
        while (true);
    }


    /**
     * Maps a hash name to its JCA RSA signature name; for example, SHA384 gives SHA384withRSA.
     * Matching is exact and case-sensitive, so "sha256" yields null, and a null hashAlgorithm
     * throws NullPointerException from the string switch.
     */
    public String getSignatureAlg(String hashAlgorithm) {
        String alg;
        switch (hashAlgorithm) {
            case "SHA256":
                alg = "SHA256withRSA";
                break;
            case "SHA1":
                alg = "SHA1withRSA";
                break;
            case "SHA384":
                alg = "SHA384withRSA";
                break;
            case "SHA512":
                alg = "SHA512withRSA";
                break;
            default:
                alg = null;
        }
        return alg;
    }

    /**
     * Shows the PKCS12 file dialog when no path is stored or no sign API type is set, so a stored
     * path is replaced whenever the API type is null. Cancelling stores null, which
     * getCertificates and sign then report as error.user-canceled.
     */
    public void ensurePfxSelected() {
        String pfxPath = AppConfiguration.getPfxPath();
        if (pfxPath == null || AppConfiguration.getSignApiType() == null) {
            File selectedFile = DialogUtils.chooseOpenFile(AppConfiguration.getLocalizedText("select_pfx_file"), new FileChooser.ExtensionFilter("PKCS12 files", "*.pfx", "*.p12"));
            if (selectedFile != null) {
                AppConfiguration.setPfxPath(selectedFile.getAbsolutePath());
            } else {

                AppConfiguration.setPfxPath(null);
            }
        }
    }

    /**
     * Uses public exponent 0x10001 (65537), a modulus of strength bits and the given prime-test
     * certainty. If no strong SecureRandom is available, the exception is only printed and
     * generateKeyPair is still called.
     */
    public static AsymmetricCipherKeyPair generateRsaKeyPair(int strength, int certainty) {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        try {
            generator.init(new RSAKeyGenerationParameters(new BigInteger("10001", 16), SecureRandom.getInstanceStrong(), strength, certainty));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return generator.generateKeyPair();
    }


    /**
     * Returns the Base64 PKCS#10 request for a newly generated key pair, or null when the key pair
     * or the CSR is not produced. The private key file is written before the CSR is built.
     */
    public static String createCertificateRequest(KeySizeRequest keySizeRequest) {
        Security.addProvider(new BouncyCastleProvider());
        KeyPair javaKeyPair = CertificateUtils.toJavaKeyPair(generateRsaKeyPair(keySizeRequest.getKeySize(), DEFAULT_CERTAINTY));
        if (javaKeyPair != null) {
            // Stays -1 when no strong SecureRandom exists, which gives the suggested name
            // PFXKeyPair-1.bin.
            int randomInt = -1;
            try {
                randomInt = SecureRandom.getInstanceStrong().nextInt();
            } catch (NoSuchAlgorithmException e) {
            }
            File file = DialogUtils.chooseSaveFile("Изберете файл, в който ще запазите PRIVATE KEY", new FileChooser.ExtensionFilter("All Files", "*.*"), "PFXKeyPair" + randomInt + ".bin");
            if (file == null) {
                throw new ProcessException("error.user-canceled");
            }
            // The key's encoded form, PKCS#8 for RSA private keys, is written as a single Base64
            // line, which is the format protectPrivateKey reads back.
            String privateKey = Base64.getEncoder().encodeToString(javaKeyPair.getPrivate().getEncoded());

            try (PrintWriter writer = new PrintWriter(file)) {
                writer.println(privateKey);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                throw new ProcessException(e);
            }
            byte[] csrBytes = CertificateUtils.createCsr(javaKeyPair);
            if (csrBytes != null) {
                logger.info("PKCS10: " + "\n" + Base64.getEncoder().encodeToString(csrBytes));
                return Base64.getEncoder().encodeToString(csrBytes);
            }
        }
        return null;
    }


    @SneakyThrows
    public void protectPrivateKey(String responseRequestCert) {
        String newPin = null;
        String newPin2 = null;
        boolean isFirstTry = true;
        int numberOfTries = 3;


        // At most three attempts to enter two matching PINs
        do {
            // numberOfTries counts down 3, 2, 1 across mismatches, so the dialog appears at most
            // three times. A match breaks out early, and a null map (cancel) aborts.
            Map<String, String> pinMap = askNewPin(isFirstTry, numberOfTries);
            if (pinMap != null) {
                newPin = pinMap.get("newPIN");
                newPin2 = pinMap.get("newPIN2");
                if (!newPin.equals(newPin2)) {
                    isFirstTry = false;
                } else {
                    break;
                }

            } else {
                throw new ProcessException("error.user-canceled");
            }
        } while (--numberOfTries > 0);
        // Reached after a match or after three mismatches, and only the second case throws
        // confirm_pin.
        if (!newPin.equals(newPin2)) {
            throw new ProcessException("confirm_pin");
        }

        byte[] issuedCertificate = Base64.getDecoder().decode(responseRequestCert);

        File file =
                DialogUtils.chooseOpenFile("Изберете файл съдържащ PRIVATE KEY", new FileChooser.ExtensionFilter("All Files", "*"));


        if (file != null) {
            String filePath = file.getPath();

            String content = null;
            try {
                // Lines are joined with the platform separator. The single-line file from
                // createCertificateRequest gives back its Base64 string unchanged, and the basic
                // Base64 decoder below rejects any embedded separator.
                content = Files.lines(Paths.get(filePath)).collect(Collectors.joining(System.lineSeparator()));
            } catch (IOException e) {
                e.printStackTrace();
            }


            PrivateKey priv = null;
            Security.addProvider(new BouncyCastleProvider());
            byte[] pkcs8EncodedKey = Base64.getDecoder().decode(content);
            PKCS8EncodedKeySpec keySpec =
                    new PKCS8EncodedKeySpec(pkcs8EncodedKey);
            try {
                // The RSA key is rebuilt from its PKCS#8 bytes through the BC provider registered
                // just above.
                priv = KeyFactory.getInstance("RSA", "BC").generatePrivate(keySpec);
                logger.info("priv.getFormat()" + priv.getFormat());
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
            // The export receives the confirmed PIN, the key's encoded bytes and the decoded
            // certificate bytes.
            CertificateUtils.exportToPkcs12(newPin, priv.getEncoded(), issuedCertificate);
        } else {
            throw new ProcessException("error.user-canceled");
        }
    }


    /**
     * Shows the two-field PIN dialog on the JavaFX thread and blocks until it closes. The map,
     * keyed newPIN and newPIN2, is filled only when the controller returns both values. Otherwise
     * null is returned, which protectPrivateKey treats as a cancel.
     */
    private Map<String, String> askNewPin(boolean isFirstTry, int numberOfTries) {

        AtomicReference<Map<String, String>> passwords = new AtomicReference<>();
        DialogUtils.runOnFxThreadAndWait(() -> {
            ResourceBundle bundle = AppConfiguration.getBundle();
            FXMLLoader pinLoader = new FXMLLoader(
                    this.getClass().getResource("/fxml/TwoFieldsPIN.fxml"), bundle);

            GridPane form = null;
            try {
                form = pinLoader.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Stage pinStage = new AppStage();
            pinStage.setTitle(AppConfiguration.getLocalizedText("insert_new_pin"));
            pinStage.setScene(new Scene(form));

            TwoFieldsPINController controller = pinLoader.getController();
            controller.setParameters(pinStage, isFirstTry);
            pinStage.showAndWait();
            if (controller.getNewPIN() != null && controller.getNewPIN2() != null) {
                Map<String, String> passwordMap = new HashMap<String, String>();
                passwordMap.put("newPIN", controller.getNewPIN());
                passwordMap.put("newPIN2", controller.getNewPIN2());
                passwords.set(passwordMap);
            }
            pinStage.close();
        });
        return passwords.get();
    }


    /**
     * Shows the PIN dialog on the JavaFX thread and waits for it to close, returning whatever the
     * controller reports. loadKeyStore reads a null result as a cancel. isFirstTry is passed to
     * the controller and is false after a failed load.
     */
    private String askPfxPin(boolean isFirstTry) {
        AtomicReference<String> pin = new AtomicReference<>();
        DialogUtils.runOnFxThreadAndWait(() -> {
            ResourceBundle bundle = AppConfiguration.getBundle();
            FXMLLoader pinLoader = new FXMLLoader(
                    this.getClass().getResource("/fxml/PfxPIN.fxml"), bundle);

            GridPane form = null;
            try {
                form = pinLoader.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Stage pinStage = new AppStage();
            pinStage.setTitle(AppConfiguration.getLocalizedText("title_pfx_window"));
            pinStage.setWidth(450);
            pinStage.setScene(new Scene(form));
            PfxPINController controller = pinLoader.getController();
            controller.setParameters(pinStage, isFirstTry);
            pinStage.showAndWait();
            pin.set(controller.getPINSelected());
        });
        return pin.get();
    }


}
