/*
 * Wraps one PKCS#11 smart-card token. The constructor loads a PKCS#11 module, picks a present slot
 * whose description matches, and adds itself to the caller's list unless a card with that slot
 * description is already listed. Each session method opens its own session on that token, logs in
 * as user or security officer where needed, and closes the session in a finally block; most of
 * them pass null PINs when the token has a protected authentication path. PKCS#11 error texts
 * become RequestValidationException keys. findCertificate and listCertificates fill the shared
 * certificatesByLabel cache, and release closes the sessions and finalizes the module.
 */
package bg.syriren.biss.all;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Alert.AlertType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CardInfo {
    private static final Logger logger = LogManager.getLogger(CardInfo.class.getName());

    /**
     * PKCS#11 error texts that module initialization may report without being logged; any other
     * initialization error is logged and loading goes on.
     */
    private static final String TOKEN_NOT_RECOGNIZED = "CKR_TOKEN_NOT_RECOGNIZED";
    private static final String ALREADY_INITIALIZED = "CKR_CRYPTOKI_ALREADY_INITIALIZED";

    /**
     * One shared generator feeds randomHex and randomDigits; SecureRandom is thread-safe, so a
     * single static instance can serve every CardInfo.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Set only when the constructor claims a matching slot and null otherwise; the session methods
     * use it without a null check, so they need an instance the constructor added to the list.
     */
    public Token token;
    public String platform;
    /**
     * Loaded in the constructor and finalized only by release.
     */
    private Module module;
    /**
     * Cache of parsed certificates keyed by the label attribute object returned by getLabel, not
     * by its string.
     */
    public Map certificatesByLabel = new HashMap<>();
    /**
     * Trimmed form of the requested slot description; other instances compare against it to detect
     * a slot that is already listed.
     */
    public String slotDescription;
    public String tokenLabel;
    public String vendor;

    /**
     * Leaves token and module null, so only the methods that need no session work on such an
     * instance.
     */
    public CardInfo() {
    }

    /**
     * smcardInterfaceList holds CardInfo instances and receives this one on success. vendor must
     * not be null, since a switch on a null String throws NullPointerException.
     */
    public CardInfo(List smcardInterfaceList, String slotDescription, String vendor, String platform) {
        this.platform = platform;
        try {
            // Get the PKCS#11 library for the smart card
            AtrLibraryResolver libraryResolver = new AtrLibraryResolver();
            CardManufacturer cardManufacturer = null;

            // "jcop" maps to CRYPTOVISION. Any other key leaves cardManufacturer null and skips
            // the resolver.
            switch (vendor) {
                case "gemalto":
                    cardManufacturer = CardManufacturer.GEMALTO;
                    break;
                case "siemens":
                    cardManufacturer = CardManufacturer.SIEMENS;
                    break;
                case "jcop":
                    cardManufacturer = CardManufacturer.CRYPTOVISION;
                    break;
                case "bit4id":
                    cardManufacturer = CardManufacturer.BIT4ID;
                    break;
                case "idemia":
                    cardManufacturer = CardManufacturer.IDEMIA;
                    break;
            }

            // The library path is chosen in three steps: the resolver for manufacturer and
            // platform, then the configured PKCS#11 path if it is non-empty, then a file dialog.
            String libraryPath = null;
            if (cardManufacturer != null)
                libraryPath = libraryResolver.resolveLibraryPath(cardManufacturer, platform);

            if (libraryPath == null) { // fall back to the configured library path
                String libPath = AppConfiguration.getPkcs11Path();
                if (libPath != null && !libPath.equalsIgnoreCase(""))
                    libraryPath = libPath;
            }

            if (libraryPath == null) {
                String selectedLib = DialogUtils.selectLibraryPath();
                // Cancelling the dialog ends construction with BissException before any module is
                // loaded.
                if (selectedLib == null) {
                    logger.error("Choosing library for out library canceled by user.");
                    throw new BissException("pin.on.close.event");
                }
                libraryPath = selectedLib;
            }

            // Load the library:
            this.module = Module.getInstance(libraryPath);

            // Under PKCS#11, a library that is already initialized in this process reports
            // ALREADY_INITIALIZED; that case and TOKEN_NOT_RECOGNIZED are tolerated without a log
            // entry.
            try {
                // Initialize the library.
                Pkcs11PinFunctions.initialize(module);
            } catch (TokenException ex) {
                if (!ex.getMessage().equalsIgnoreCase(TOKEN_NOT_RECOGNIZED) && !ex.getMessage().equalsIgnoreCase(ALREADY_INITIALIZED))
                    logger.error(ex.getMessage());
            }

            // let`s check all found slots
            for (Slot slot : module.getSlotList(true)) {
                //let`s check if slot has token in it
                if (slot.getToken() != null) {
                    // we are looking for the slot with this Slot Description
                    if (slotDescription.equalsIgnoreCase(slot.getSlotInfo().getSlotDescription().trim())) {
                        // A matching slot is claimed only if no listed card has the same trimmed
                        // description. Entries whose getCardLabel returns "Unknown" are skipped,
                        // so a card that could not report its label does not block the slot.
                        // Example: a listed card with "Reader A " blocks a request for "reader a",
                        // and the loop moves on to the next slot.
                        boolean findSameSlotDescription = false;
                        for (Iterator<CardInfo> it = smcardInterfaceList.iterator(); it.hasNext(); ) {
                            CardInfo sc = it.next();
                            if (sc.getCardLabel().equalsIgnoreCase("Unknown")) {
                                logger.info("sc.getCardLabel()" + sc.getCardLabel());
                            } else {
                                if (slotDescription.equalsIgnoreCase(sc.slotDescription.trim())) {
                                    findSameSlotDescription = true;
                                    break;
                                }
                            }
                        }
                        // This is the only place that fills the fields and adds the instance to
                        // the list; break stops at the first unclaimed matching slot.
                        if (!findSameSlotDescription) {
                            this.slotDescription = slotDescription.trim();
                            this.tokenLabel = slot.getToken().getTokenInfo().getLabel().trim();
                            this.token = slot.getToken();
                            this.vendor = vendor;
                            smcardInterfaceList.add(this);
                            break;
                        }
                    }
                }
            }
        } catch (IOException | TokenException ex) {
            // Token and I/O errors are only logged, so the constructor returns normally with an
            // instance that may be unlisted and have a null token.
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Logs in as the normal user (true). On a protected authentication path both PINs are passed
     * as null, so the PIN pad collects them. Incorrect and locked PIN errors become
     * RequestValidationException with their texts; any other TokenException with its own message.
     */
    public void changePin(char[] currPin, char[] newPin) {
        Session session = null;
        try {
            // The second flag asks for a read-write session, which PKCS#11 requires for C_SetPIN.
            session = this.token.openSession(true, true, null, null);
            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(true, null);
                Pkcs11PinFunctions.setPIN(session, null, null);
            } else {
                session.login(true, currPin);
                Pkcs11PinFunctions.setPIN(session, currPin, newPin);
            }
            logger.info("Change PIN is successful");
        } catch (TokenException e) {
            logger.error(e.getMessage(), e);
            // contains matches any message that carries the PKCS#11 return-value name. Unmatched
            // errors keep the raw message, which encodeNewPins inspects again.
            if (e.getMessage().contains("CKR_PIN_INCORRECT"))
                throw new RequestValidationException("wrong_curr_pin");
            else if (e.getMessage().contains("CKR_PIN_LOCKED"))
                throw new RequestValidationException("locked_pin");
            else
                throw new RequestValidationException(e.getMessage(), e);
        } finally {
            if (session != null) {
                try {
                    try {
                        // Logout sits in an inner try so closeSession still runs when logout
                        // fails, for instance after a failed login. Errors here are only logged,
                        // so they do not replace the exception thrown from the catch block.
                        session.logout();
                    } finally {
                        session.closeSession();
                    }
                } catch (TokenException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }


    /**
     * Replaces the PUK first and then the PIN, with "1111111111" and "1234" passed as the current
     * values. If changePuk throws, the PIN is left unchanged; if changePin throws, the PUK is set
     * back. Both new values are RSA-encrypted with the certificate's public key and Base64-encoded
     * under the keys newEncodePIN and newEncodePUK. A failed change is thrown to the caller.
     */
    public Map encodeNewPins(X509Certificate certificate) {

        Map pins = new HashMap();

        // randomDigits never starts with zero, so the new PIN lies in 1000..9999 and the new PUK
        // in 1000000000..9999999999.
        String pinNew = randomDigits(4);
        String pukNew = randomDigits(10);
        String puk = "1111111111";
        String pin = "1234";

        try {

            // The PUK goes first so that a failed PIN change can be undone using the new PUK as
            // the current value.
            changePuk(puk.toCharArray(), pukNew.toCharArray());

            try {
                changePin(pin.toCharArray(), pinNew.toCharArray());
            } catch (RequestValidationException ex) {
                // the PIN is unchanged, so the card gets its PUK back
                changePuk(pukNew.toCharArray(), puk.toCharArray());
                // If the rollback itself throws, its exception replaces ex and reaches the outer
                // catch instead.
                throw ex;
            }

            // Encryption runs only after both changes succeed, so the map is filled only when the
            // card's PIN and PUK now equal pinNew and pukNew.
            String encodedPin = RsaCipher.encryptToBase64(pinNew, certificate);
            String encodedPuk = RsaCipher.encryptToBase64(pukNew, certificate);

            pins.put("newEncodePIN", encodedPin);
            pins.put("newEncodePUK", encodedPuk);

        } catch (RequestValidationException ex) {
            logger.error(ex.getMessage(), ex);
            // Messages from changePin and changePuk already carry keys such as wrong_curr_puk.
            // These checks act only on raw messages passed through by their generic branches;
            // anything else is rethrown unchanged.
            if (ex.getMessage().contains("CKR_PIN_INCORRECT"))
                throw new RequestValidationException("wrong_curr_pin");
            else if (ex.getMessage().contains("CKR_PIN_LOCKED"))
                throw new RequestValidationException("locked_pin");
            else if (ex.getMessage().equalsIgnoreCase("CKR_USER_NOT_LOGGED_IN"))
                throw new RequestValidationException("wrong_puk_text");
            throw ex;
        }
        return pins;
    }

    /**
     * Logs in as security officer (false) and calls setPIN, which in PKCS#11 changes the PIN of
     * the user who is logged in, so here it replaces the PUK. On a protected authentication path,
     * null values go in just as in changePin. An incorrect value maps to wrong_curr_puk.
     */
    public void changePuk(char[] currPin, char[] newPin) {
        Session session = null;
        try {
            session = this.token.openSession(true, true, null, null);

            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(false, null);
                Pkcs11PinFunctions.setPIN(session, null, null);
            } else {
                session.login(false, currPin);
                Pkcs11PinFunctions.setPIN(session, currPin, newPin);
            }
            logger.info("Change PUK is successful");
        } catch (TokenException e) {
            logger.error(e.getMessage(), e);
            // CKR_USER_NOT_LOGGED_IN is matched with equalsIgnoreCase rather than contains, so a
            // longer message that holds that code falls through to the generic branch.
            if (e.getMessage().contains("CKR_PIN_INCORRECT"))
                throw new RequestValidationException("wrong_curr_puk");
            else if (e.getMessage().contains("CKR_PIN_LOCKED"))
                throw new RequestValidationException("locked_pin");
            else if (e.getMessage().equalsIgnoreCase("CKR_USER_NOT_LOGGED_IN"))
                throw new RequestValidationException("wrong_puk_text");
            else
                throw new RequestValidationException(e.getMessage(), e);
        } finally {
            if (session != null) {
                try {
                    try {
                        // Same logout-then-close order as in changePin, for the same reason.
                        session.logout();
                    } finally {
                        session.closeSession();
                    }
                } catch (TokenException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Closes every session on the token and then finalizes the module. Each step has its own
     * catch, so a failed close still lets finalize run. No other method finalizes the module.
     */
    public void release() {
        if (token != null) {
            try {
                Pkcs11PinFunctions.closeAllSessions(token);
            } catch (Exception e) {
                logger.error("Token closeAllSessions error: " + e.getMessage());
            }
        }
        if (module != null) {
            try {
                module.finalize(null);
            } catch (Exception e) {
                logger.error("Module finalize error: " + e.getMessage());
            }
        }
    }

    /**
     * Destroys objects whose label contains objLabel as a substring, using a user login. With
     * oldExisting true only X.509 certificates are removed, which lets importCertificate replace a
     * certificate while keeping its keys. With false, public keys, private keys and other storage
     * objects are removed too.
     */
    public void deleteObjects(String objLabel, char[] userPin, boolean oldExisting) {
        Session session = null;
        try {
            session = this.token.openSession(true, true, null, null);

            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(true, null);
            } else {
                session.login(true, userPin);
            }
            // initiate the search:
            session.findObjectsInit(null);

            // Getting objects.
            Object[] objs = session.findObjects(50);
            // The null template matches every object, but only the single batch of at most 50
            // returned above is examined.
            for (Object obj : objs) {
                if (obj instanceof PublicKey && !oldExisting) {
                    PublicKey pubKey = (PublicKey) obj;
                    if (pubKey.getLabel().toString().contains(objLabel)) {
                        session.destroyObject(pubKey);
                    }
                } else if (obj instanceof PrivateKey && !oldExisting) {
                    PrivateKey privKey = (PrivateKey) obj;
                    if (privKey.getLabel().toString().contains(objLabel)) {
                        session.destroyObject(privKey);
                    }
                } else if (obj instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate certObj = (X509PublicKeyCertificate) obj;
                    if (certObj.getLabel().toString().contains(objLabel)) {
                        session.destroyObject(certObj);
                        logger.info("Old certificate destroyed");
                    }
                } else if (obj instanceof Storage && !oldExisting) {
                    Storage storage = (Storage) obj;
                    if (storage.getLabel().toString().contains(objLabel)) {
                        session.destroyObject(storage);
                        logger.info("Old storage destroyed");
                    }
                }
            }
            // finalize the search:
            session.findObjectsFinal();
        } catch (TokenException ex) {
            logger.error(ex.getMessage(), ex);
            if (ex.getMessage().contains("CKR_PIN_INCORRECT"))
                throw new RequestValidationException("wrong_curr_pin");
            else if (ex.getMessage().contains("CKR_PIN_LOCKED"))
                throw new RequestValidationException("locked_pin");
            else if (ex.getMessage().equalsIgnoreCase("CKR_USER_NOT_LOGGED_IN"))
                throw new RequestValidationException("wrong_puk_text");
            else
                throw new RequestValidationException(ex.getMessage(), ex);
        } finally {
            if (session != null) {
                try {
                    try {
                        session.logout();
                    } finally {
                        session.closeSession();
                    }
                } catch (TokenException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Reads RSA public keys, RSA private keys and X.509 certificates and groups them into
     * KeyPairInfo entries by the string form of their CKA_ID. A null or empty pin opens a
     * read-only session without login, so only objects readable without login are found. Otherwise
     * a read-write session logs in as user.
     */
    public List readCardData(char[] pin) {
        Session session = null;
        List certList = new ArrayList();
        Map<String, CertificateInfo> certInfo = new HashMap<>();
        Map<String, PublicKeyDescriptor> pubKeyInfo = new HashMap<>();
        Map<String, PrivateKeyDescriptor> privKeyInfo = new HashMap<>();
        try {
            if (pin != null && pin.length > 0) {
                session = this.token.openSession(true, true, null, null);

                // If Use PIN pad mode is ON then no need to specify PIN in the code
                if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                    session.login(true, null);
                } else {
                    session.login(true, pin);
                    logger.info("Logged in WITH PIN");
                }
            } else {

                session = this.token.openSession(true, false, null, null);
            }
            // handles conversion of certificates value
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            RSAPublicKey publicKeyTemplate = new RSAPublicKey();
            session.findObjectsInit(publicKeyTemplate);

            // Each search reads one batch of at most 50 objects and ends with findObjectsFinal
            // before the next findObjectsInit, since PKCS#11 allows one active search per session.
            Object[] publicKeyObjects = session.findObjects(50);

            for (int i = 0; i < publicKeyObjects.length; i++) {
                RSAPublicKey publicKeyObj = (RSAPublicKey) publicKeyObjects[i];
                PublicKeyDescriptor publicKeyDescriptor = new PublicKeyDescriptor();
                publicKeyDescriptor.setPublicKeyLabel(publicKeyObj.getLabel().toString());
                publicKeyDescriptor.setPublicKeyId(publicKeyObj.getId().toString());
                publicKeyDescriptor.setPublicKeyModul(publicKeyObj.getModulus().toString());
                publicKeyDescriptor.setPublicKeyLength(publicKeyObj.getModulusBits().toString());
                // A later key with the same ID replaces an earlier one in the map.
                pubKeyInfo.put(publicKeyObj.getId().toString(), publicKeyDescriptor);
            }
            session.findObjectsFinal();

            RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
            session.findObjectsInit(privateKeyTemplate);

            Object[] privateKeyObjects = session.findObjects(50);

            for (int i = 0; i < privateKeyObjects.length; i++) {
                RSAPrivateKey privateKeyObj = (RSAPrivateKey) privateKeyObjects[i];
                PrivateKeyDescriptor privateKeyDescriptor = new PrivateKeyDescriptor();
                privateKeyDescriptor.setPrivateKeyLabel(privateKeyObj.getLabel().toString());
                privateKeyDescriptor.setPrivateKeyId(privateKeyObj.getId().toString());
                privateKeyDescriptor.setPrivateKeyModul(privateKeyObj.getModulus().toString());
                privKeyInfo.put(privateKeyObj.getId().toString(), privateKeyDescriptor);
            }
            session.findObjectsFinal();
            // create a certificate template
            X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();

            session.findObjectsInit(certificateTemplate);

            Object[] certificatesObjects = session.findObjects(50);

            for (int i = 0; i < certificatesObjects.length; i++) {
                X509PublicKeyCertificate certificate = (X509PublicKeyCertificate) certificatesObjects[i];
                String certId = certificate.getId().toString();
                String certLabel = certificate.getLabel().toString();
                // The DER bytes from CKA_VALUE are parsed, so serial number, validity and subject
                // parts come from the certificate itself.
                byte[] certencoded = certificate.getValue().getByteArrayValue();
                InputStream inputStream = new ByteArrayInputStream(certencoded);
                X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(inputStream);

                CertificateInfo certificateInfo = new CertificateInfo();
                certificateInfo.setCertId(certId);
                certificateInfo.setCertLabel(certLabel);
                certificateInfo.setSerialNumber(x509Cert.getSerialNumber().toString());
                // Validity is stored as milliseconds since the epoch.
                certificateInfo.setNotAfter(x509Cert.getNotAfter().getTime());
                certificateInfo.setNotBefore(x509Cert.getNotBefore().getTime());
                // Issuer CN with its "CN=" prefix removed.
                certificateInfo.setIssueName(CertificateUtils.getIssuerCnString(x509Cert).replace("CN=",""));
                certificateInfo.setSubjectEmail(CertificateUtils.getRdnValue(x509Cert.getSubjectDN().getName(), "EMAILADDRESS"));
                certificateInfo.setSubjectCN(CertificateUtils.getRdnValue(x509Cert.getSubjectDN().getName(), "CN"));
                certificateInfo.setSubjectGN(CertificateUtils.getRdnValue(x509Cert.getSubjectDN().getName(), "GIVENNAME"));
                certificateInfo.setSubjectSN(CertificateUtils.getRdnValue(x509Cert.getSubjectDN().getName(), "SURNAME"));
                certificateInfo.setSubjectSerNumber(CertificateUtils.getRdnValue(x509Cert.getSubjectDN().getName(), "SERIALNUMBER"));
                certificateInfo.setSubjectC(CertificateUtils.getRdnValue(x509Cert.getSubjectDN().getName(), "C"));
                certInfo.put(certId, certificateInfo);
            }
            session.findObjectsFinal();

            //implementation of keypair info
            Iterator iterator = pubKeyInfo.entrySet().iterator();

            // Public keys drive the pairing. A private key or certificate whose ID has no public
            // key is left out, while a public key without them still gives an entry with those
            // parts unset.
            while (iterator.hasNext()) {
                KeyPairInfo kp = new KeyPairInfo();
                Map.Entry<String, PublicKeyDescriptor> entry = (Map.Entry<String, PublicKeyDescriptor>) iterator.next();
                String id = entry.getKey();
                kp.setPublicKeyData(entry.getValue());
                if (privKeyInfo.get(id) != null)
                    kp.setPrivateKeyData(privKeyInfo.get(id));
                if (certInfo.get(id) != null)
                    kp.setCertInfo(certInfo.get(id));
                // Pairing runs only after all three searches, so any exception above is thrown
                // with no list.
                certList.add(kp);
            }
        } catch (TokenException | CertificateException ex) {
            logger.error(ex.getMessage(), ex);
            if (ex.getMessage().contains("CKR_PIN_INCORRECT"))
                throw new RequestValidationException("wrong_curr_pin");
            else if (ex.getMessage().contains("CKR_PIN_LOCKED"))
                throw new RequestValidationException("locked_pin");
            else if (ex.getMessage().equalsIgnoreCase("CKR_USER_NOT_LOGGED_IN"))
                throw new RequestValidationException("wrong_puk_text");
            else
                throw new RequestValidationException(ex.getMessage(), ex);
        } finally {
            if (session != null) {
                try {
                    // There is no logout call here; under PKCS#11, closing the application's last
                    // session on the token also logs the user out.
                    session.closeSession();
                } catch (TokenException tEx) {
                    logger.error("Failed to close session: " + tEx.getMessage());
                }
            }
        }
        return certList;
    }

    /**
     * Returns the raw, untrimmed token label. On failure it shows a warning alert on the FX
     * thread, waits for it, and returns "Unknown", which the constructor skips.
     */
    public String getCardLabel() {
        try {
            logger.info("token.getTokenInfo().getLabel()" + token.getTokenInfo().getLabel());
            return this.token.getTokenInfo().getLabel();
        } catch (TokenException e) {
            DialogUtils.runOnFxThreadAndWait(() -> SystemUtils.showAlert("Warning", "Please enter a Smart Card!", AlertType.WARNING));
            logger.error("SMARTCARD: " + e.getMessage());
        }
        return "Unknown";
    }

    /**
     * Returns the first certificate, among at most 50 objects, whose label contains to, and caches
     * it in certificatesByLabel. Returns null if none matches or if a token or parse error is
     * logged. The read-only session has no login, so only objects visible without login are
     * searched.
     */
    public X509Certificate findCertificate(String to) {
        Session session = null;
        X509Certificate certificate = null;
        try {
            session = token.openSession(true, false, null, null);

            session.findObjectsInit(null);

            Object[] objects = session.findObjects(50);
            for (Object object : objects) {
                if (object instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate cert = (X509PublicKeyCertificate) object;
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    byte[] certencoded = cert.getValue().getByteArrayValue();
                    //found certificate and store it in a variable
                    if (cert.getLabel().toString().contains(to)) {
                        certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certencoded));
                        certificatesByLabel.put(cert.getLabel(), certificate);
                        break;
                    }
                }
            }
            session.findObjectsFinal();
        } catch (TokenException | CertificateException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
        return certificate;
    }

    public List getCertificates() {
        return listCertificates();
    }

    /**
     * Appends hex strings of random ints until at least len characters exist, then cuts to len.
     * toHexString drops leading zeros, so each piece has 1 to 8 characters; for len 10 at least
     * two ints are drawn. len 0 returns an empty string.
     */
    public String randomHex(int len) {
        StringBuffer result = new StringBuffer();
        while (result.length() < len) {
            result.append(Integer.toHexString(RANDOM.nextInt()));
        }
        return result.toString().substring(0, len);
    }

    /**
     * The first digit is 1 to 9 and the rest 0 to 9. A len below 2 still yields one digit.
     */
    public String randomDigits(int len) {
        StringBuilder result = new StringBuilder(len);
        result.append(1 + RANDOM.nextInt(9));
        for (int i = 1; i < len; i++) {
            result.append(RANDOM.nextInt(10));
        }
        return result.toString();
    }

    /**
     * Logs in as the security officer with the PUK and then sets a new user PIN. Every
     * TokenException is rethrown: locked gives locked_pin and anything else gives wrong_puk_text.
     */
    public void initPin(char[] puk, char[] newPin) {
        Session session = null;
        try {
            session = this.token.openSession(true, true, null, null);

            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(false, null);
                Pkcs11PinFunctions.initPIN(session, null);
            } else {
                session.login(false, puk);
                // C_InitPIN needs the security-officer login done just above; on a protected
                // authentication path the new PIN is entered on the reader, so null is passed.
                Pkcs11PinFunctions.initPIN(session, newPin);
            }
        } catch (TokenException ex) {
            logger.error(ex.getMessage(), ex);
            if (ex.getMessage().contains("CKR_PIN_INCORRECT"))
                throw new RequestValidationException("wrong_puk_text");
            else if (ex.getMessage().contains("CKR_PIN_LOCKED"))
                throw new RequestValidationException("locked_pin");
            else
                throw new RequestValidationException("wrong_puk_text");
        } finally {
            if (session != null) {
                try {
                    try {
                        session.logout();
                    } finally {
                        session.closeSession();
                    }
                } catch (TokenException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Finds the RSA public key whose modulus equals that of the certificate's key and copies its
     * label and ID into a new persistent, non-private certificate object. Older certificates with
     * that label are removed before the new one is created. Any failure, including a non-RSA key
     * or no matching key, becomes CertificateRuntimeException error.keypair.not-found.
     */
    public void importCertificate(char[] pin, X509Certificate certificate) {
        Session session = null;
        try {
            session = token.openSession(true, true, null, null);

            // The modulus is turned into the unsigned byte form PKCS#11 uses for big integers, so
            // the template can match the stored key.
            byte[] modulus = Util.unsignedBigIntergerToByteArray(((java.security.interfaces.RSAPublicKey) certificate.getPublicKey()).getModulus());

            RSAPublicKey key = new RSAPublicKey();
            key.getModulus().setByteArrayValue(modulus);

            session.findObjectsInit(key);
            // Only the first match is used; with no match, the index 0 access throws and lands in
            // the generic catch.
            RSAPublicKey pub = (RSAPublicKey) session.findObjects(1)[0];
            session.findObjectsFinal();

            X509PublicKeyCertificate cert = new X509PublicKeyCertificate();

            cert.getToken().setBooleanValue(true);
            cert.getPrivate().setBooleanValue(false);
            cert.getLabel().setCharArrayValue(pub.getLabel().getCharArrayValue());
            // Sharing the key's CKA_ID lets readCardData pair this certificate with its keys.
            cert.getId().setByteArrayValue(pub.getId().getByteArrayValue());
            cert.getSubject().setByteArrayValue(certificate.getSubjectX500Principal().getEncoded());
            cert.getIssuer().setByteArrayValue(certificate.getIssuerX500Principal().getEncoded());
            cert.getSerialNumber().setByteArrayValue(certificate.getSerialNumber().toByteArray());
            cert.getValue().setByteArrayValue(certificate.getEncoded());

            //Deleting existing certificates
            this.deleteObjects(cert.getLabel().toString(), pin, true);
            session.login(true, pin);
            session.createObject(cert);
            logger.info("New certificate created");
            session.logout();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            throw new CertificateRuntimeException("error.keypair.not-found", ex);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
    }

    /**
     * Parses every X.509 certificate among the first 50 objects found without login, returns them
     * in search order, and caches each one by its label attribute. Public key labels are only
     * printed to standard error. On a token or parse error it logs and returns the certificates
     * collected before the failure.
     */
    protected List listCertificates() {
        List certs = new ArrayList();

        Session session = null;
        try {

            session = token.openSession(true, false, null, null);

            // initialize the search template for finding all objects
            session.findObjectsInit(null);

            // print public key labels and collect all certificates
            for (Object object : session.findObjects(50)) {
                if (object instanceof PublicKey) {
                    PublicKey pubKey = (PublicKey) object;
                    System.err.println("Public key label: " + pubKey.getLabel());
                }

                if (object instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate cert = (X509PublicKeyCertificate) object;
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    byte[] certencoded = cert.getValue().getByteArrayValue();

                    X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certencoded));

                    certs.add(x509Cert);
                    certificatesByLabel.put(cert.getLabel(), x509Cert);
                }
            }
            session.findObjectsFinal();
        } catch (TokenException | CertificateException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
        return certs;
    }
}
