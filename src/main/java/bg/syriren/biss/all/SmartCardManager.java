/*
 * Wraps one PKCS#11 module and the token in one reader slot, and runs card operations on it:
 * listing keys and certificates, importing a certificate, deleting objects by label, and setting
 * or changing the PIN and PUK. The constructor loads a library chosen from the vendor and ATR, or
 * from the configured or user-chosen path. It initializes that library and binds token and labels
 * only when a matching free slot exists. The session-based methods all dereference token, and each
 * opens its own session and closes it in finally. certificatesByLabel is filled as a side effect
 * of readCertificates and findCertificate, and close() ends the token's sessions and finalizes the
 * module.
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
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javafx.scene.control.Alert.AlertType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmartCardManager {
    private static final Logger logger = LogManager.getLogger(SmartCardManager.class.getName());
    /**
     * A TokenException from initialize whose message equals one of these two codes is swallowed
     * silently. An unrecognized token, or a module that is already initialized, still lets the
     * slot listing run.
     */
    private static final String TOKEN_NOT_RECOGNIZED_ERROR = "CKR_TOKEN_NOT_RECOGNIZED";
    private static final String ALREADY_INITIALIZED_ERROR = "CKR_CRYPTOKI_ALREADY_INITIALIZED";
    /**
     * Set in the constructor and finalized by close(). It stays null when the constructor fails
     * before Module.getInstance.
     */
    private Module module;
    /**
     * Null until the constructor finds a matching free slot. Every method that opens a session
     * needs it set.
     */
    public Token token;
    public String slotDescription;
    public String tokenLabel;
    public String vendor;
    /**
     * Raw map keyed by the label attribute object that getLabel() returns, not by a String.
     * Entries are added by readCertificates and findCertificate and are never removed here.
     */
    public Map certificatesByLabel = new HashMap<>();

    /**
     * Leaves module and token null. On such an instance only close(), randomHex and randomDigits
     * run without a NullPointerException.
     */
    public SmartCardManager() {
    }

    /**
     * Adds this instance to mySmartCards only when a present token's trimmed slot description
     * matches (ignoring case) and no listed card already claims it. At most one slot is taken.
     * IOException and TokenException are only logged, while BissException propagates when the
     * user cancels the library choice.
     */
    public SmartCardManager(List<SmartCardManager> mySmartCards, String slotDescription, String vendor, String atr) {
        try {
            Pkcs11LibraryLocator pkcs11LibraryLocator = new Pkcs11LibraryLocator();
            String pkcs11Lib = null;
            CardManufacturer manufacturer = null;
            // A null vendor throws NullPointerException in the String switch. Unknown names leave
            // manufacturer null and skip the locator.
            switch (vendor) {
                case "gemalto":
                    manufacturer = CardManufacturer.GEMALTO;
                    break;
                case "siemens":
                    manufacturer = CardManufacturer.SIEMENS;
                    break;
                case "jcop":
                    manufacturer = CardManufacturer.CRYPTOVISION;
                    break;
                case "bit4id":
                    manufacturer = CardManufacturer.BIT4ID;
                    break;
                case "idemia":
                    manufacturer = CardManufacturer.IDEMIA;
                    break;
            }
            if (manufacturer != null) {
                // A null result from the locator falls through to the configured path below.
                pkcs11Lib = pkcs11LibraryLocator.findLibrary(manufacturer, atr);
            }
            if (pkcs11Lib == null) {
                pkcs11Lib = AppConfiguration.getPkcs11Path();
                // An empty configured path counts as unset, so the user is asked to pick the
                // library file.
                if (pkcs11Lib == null || pkcs11Lib.equalsIgnoreCase("")) {
                    pkcs11Lib = DialogUtils.selectLibraryPath();
                    if (pkcs11Lib == null) {
                        logger.error("Choosing library for out library canceled by user.");
                        throw new BissException("pin.on.close.event");
                    }
                }
            }

            // A library that cannot be loaded raises IOException, which leaves this instance with
            // no token and out of the list.
            this.module = Module.getInstance(pkcs11Lib);
            try {
                Pkcs11PinFunctions.initialize(this.module);
            } catch (TokenException e) {
                // Any other initialization error is only logged, and execution still goes on to
                // the slot listing.
                if (!e.getMessage().equalsIgnoreCase(TOKEN_NOT_RECOGNIZED_ERROR) && !e.getMessage().equalsIgnoreCase(ALREADY_INITIALIZED_ERROR)) {
                    logger.error(e.getMessage());
                }
            }

            // Passing true lists only slots that currently hold a token.
            Slot[] allSlotsWithTokenPresent = this.module.getSlotList(true);
            for (Slot s : allSlotsWithTokenPresent) {
                if (s.getToken() == null) {
                    continue;
                }
                // The argument is compared untrimmed against the trimmed slot text. A description
                // with leading or trailing spaces therefore never matches.
                if (slotDescription.equalsIgnoreCase(s.getSlotInfo().getSlotDescription().trim())) {
                    boolean found = false;
                    for (SmartCardManager sc : mySmartCards) {
                        // Cards whose label reads "Unknown", the fallback of getTokenLabel when
                        // the token can't be read, do not block the slot. A fresh instance can
                        // then claim a slot whose old card was removed.
                        if (!sc.getTokenLabel().equalsIgnoreCase("Unknown")) {
                            if (slotDescription.equalsIgnoreCase(sc.slotDescription.trim())) {
                                found = true;
                                break;
                            }
                        } else {
                            logger.info("sc.getCardLabel()" + sc.getTokenLabel());
                        }
                    }
                    if (!found) {
                        this.slotDescription = slotDescription.trim();
                        // The label stored here is trimmed, while getTokenLabel returns the
                        // token's label as is.
                        this.tokenLabel = s.getToken().getTokenInfo().getLabel().trim();
                        this.token = s.getToken();
                        this.vendor = vendor;
                        // Being added to the caller's list is the only sign of success. A
                        // constructor that found no slot still returns an object whose token is
                        // null.
                        mySmartCards.add(this);
                        break;
                    }
                }
            }
        } catch (IOException | TokenException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Reads the token anew on every call and refreshes certificatesByLabel, with no caching.
     */
    public List getCertificates() {
        return this.readCertificates();
    }

    public String getTokenLabel() {
        try {
            // The label is read live from the token on each call, and the token is queried twice
            // here.
            logger.info("token.getTokenInfo().getLabel()" + token.getTokenInfo().getLabel());
            return this.token.getTokenInfo().getLabel();
        } catch (TokenException e) {
            // On failure a warning is shown through DialogUtils on the FX thread. The "Unknown"
            // return value makes the constructor treat this card's slot as free.
            DialogUtils.runOnFxThreadAndWait(() -> SystemUtils.showAlert("Warning", 
                            "Please enter a Smart Card!", AlertType.WARNING));
            logger.error("SMARTCARD: " + e.getMessage());
            return "Unknown";
        }
    }

    /**
     * Builds one KeyPairInfo per RSA public key, with the private key and certificate attached when
     * their CKA_ID matches. A null pin throws NullPointerException, and an empty pin opens a
     * read-only session without login. Without login, PKCS#11 hides private objects, so no private
     * keys appear.
     */
    public List readCardData(char[] pin) {
        List cardData = new ArrayList();
        Session session = null;
        Map publicKeyInfoMap = new HashMap();
        Map privateKeyInfoMap = new HashMap();
        Map certificateInfoMap = new HashMap();
        try {
            if (pin.length > 0) {
                // Serial, read-write session. On a protected authentication path the PIN is
                // entered at the reader, so null is passed to login instead of pin.
                session = this.token.openSession(true, true, null, null);
                if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                    session.login(true, null);
                } else {
                    session.login(true, pin);
                    logger.info("WITH PIN ");
                }
            } else {
                session = this.token.openSession(true, false, null, null);
            }
            // A null template matches every object visible in this session.
            session.findObjectsInit(null);
            // Only one batch of at most 50 objects is read, so objects past the fiftieth are never
            // examined.
            Object[] foundObjects = session.findObjects(50);
            for (Object object : foundObjects) {
                logger.info("Find some objects??????????????? ");
                if (object instanceof RSAPublicKey) {
                    PublicKeyDescriptor publicKeyInfo = new PublicKeyDescriptor();
                    RSAPublicKey pubKey = (RSAPublicKey) object;
                    publicKeyInfo.setPublicKeyLabel(pubKey.getLabel().toString());
                    publicKeyInfo.setPublicKeyId(pubKey.getId().toString());
                    publicKeyInfo.setPublicKeyModul(pubKey.getModulus().toString());
                    publicKeyInfo.setPublicKeyLength(pubKey.getModulusBits().toString());
                    logger.info("RSAPublicKey PIN ");
                    // Keyed by the toString() of the ID attribute, so two public keys with the
                    // same ID overwrite each other and the last one found wins.
                    publicKeyInfoMap.put(pubKey.getId().toString(), publicKeyInfo);
                }
                if (object instanceof RSAPrivateKey) {
                    PrivateKeyDescriptor privateKeyInfo = new PrivateKeyDescriptor();
                    RSAPrivateKey privKey = (RSAPrivateKey) object;
                    privateKeyInfo.setPrivateKeyLabel(privKey.getLabel().toString());
                    privateKeyInfo.setPrivateKeyId(privKey.getId().toString());
                    privateKeyInfo.setPrivateKeyModul(privKey.getModulus().toString());
                    logger.info("RSAPrivateKey PIN ");
                    privateKeyInfoMap.put(privKey.getId().toString(), privateKeyInfo);
                }
                if (object instanceof X509PublicKeyCertificate) {
                    CertificateInfo certificateInfo = new CertificateInfo();
                    X509PublicKeyCertificate myCert = (X509PublicKeyCertificate) object;
                    String certId = myCert.getId().toString();
                    String certLabel = myCert.getLabel().toString();
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    byte[] bytes = myCert.getValue().getByteArrayValue();
                    InputStream in = new ByteArrayInputStream(bytes);
                    // A malformed certificate value throws CertificateException, which aborts the
                    // whole read and surfaces as a PinException carrying the parser's message.
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
                    certificateInfo.setCertId(certId);
                    certificateInfo.setCertLabel(certLabel);
                    certificateInfo.setSerialNumber(cert.getSerialNumber().toString());
                    // Validity dates are stored as epoch milliseconds.
                    certificateInfo.setNotAfter(cert.getNotAfter().getTime());
                    certificateInfo.setNotBefore(cert.getNotBefore().getTime());
                    // Only the "CN=" prefix is stripped from the issuer text.
                    certificateInfo.setIssueName(CertificateUtils.getIssuerCnString(cert).replace("CN=", ""));
                    certificateInfo.setSubjectEmail(CertificateUtils.getRdnValue(cert.getSubjectDN().getName(), "EMAILADDRESS"));
                    certificateInfo.setSubjectCN(CertificateUtils.getRdnValue(cert.getSubjectDN().getName(), "CN"));
                    certificateInfo.setSubjectGN(CertificateUtils.getRdnValue(cert.getSubjectDN().getName(), "GIVENNAME"));
                    certificateInfo.setSubjectSN(CertificateUtils.getRdnValue(cert.getSubjectDN().getName(), "SURNAME"));
                    certificateInfo.setSubjectSerNumber(CertificateUtils.getRdnValue(cert.getSubjectDN().getName(), "SERIALNUMBER"));
                    certificateInfo.setSubjectC(CertificateUtils.getRdnValue(cert.getSubjectDN().getName(), "C"));
                    logger.error("X509PublicKeyCertificate PIN ");
                    certificateInfoMap.put(certId, certificateInfo);
                }
                logger.info("END of searching!!!!!!!!!! ");
            }
            session.findObjectsFinal();
            // Public keys drive the result. A private key or certificate whose ID matches no
            // public key is left out, and the order follows HashMap iteration, not token order.
            Iterator it = publicKeyInfoMap.entrySet().iterator();
            while (it.hasNext()) {
                KeyPairInfo myCardItem = new KeyPairInfo();
                Map.Entry pair = (Map.Entry)it.next();
                String myCertId = (String) pair.getKey();
                myCardItem.setPublicKeyData((PublicKeyDescriptor) pair.getValue());
                if (privateKeyInfoMap.get(myCertId) != null) {
                    logger.info("X509PublicKeyCertificate CARD ");
                    myCardItem.setPrivateKeyData((PrivateKeyDescriptor) privateKeyInfoMap.get(myCertId));
                }
                if (certificateInfoMap.get(myCertId) != null) {
                    logger.info("certId CARD ");
                    myCardItem.setCertInfo((CertificateInfo) certificateInfoMap.get(myCertId));
                }
                logger.info(" cardData.add(cardItem)");
                cardData.add(myCardItem);
            }
        } catch (TokenException | CertificateException ex) {
            logger.error(ex.getMessage(), ex);
            // Token codes become short error codes for the caller. Incorrect and locked PIN are
            // matched by substring, while not-logged-in must be the exact message.
            if (ex.getMessage().contains("CKR_PIN_INCORRECT")) {
                throw new PinException("wrong_curr_pin");
            }
            if (ex.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new PinException("locked_pin");
            }
            if (ex.getMessage().equalsIgnoreCase("CKR_USER_NOT_LOGGED_IN")) {
                throw new PinException("wrong_puk_text");
            }
            throw new PinException(ex.getMessage(), ex);
        } catch (SmartCardException smartCardException) {
            smartCardException.printStackTrace();
            throw smartCardException;
        } catch (Exception e) {
            logger.info("OTHER EXCEPTION");
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on success and on every rethrow, so the session never outlives the call.
            SmartCardTokenManager.closeSession(session);
        }
        return cardData;
    }

    /**
     * Uses a read-only session without login and returns the parsed certificates in token order.
     * Any token or parse error becomes CertificateRuntimeException.
     */
    protected List readCertificates() {
        List certificates = new ArrayList();
        Session session = null;
        try {
            session = this.token.openSession(true, false, null, null);
            session.findObjectsInit(null);
            // As in readCardData, only the first 50 objects are examined.
            Object[] foundObjects = session.findObjects(50);
            for (Object object : foundObjects) {
                // Public keys are only printed to stderr and add nothing to the result.
                if (object instanceof PublicKey) {
                    PublicKey pubKey = (PublicKey) object;
                    System.err.println("Public key label: " + pubKey.getLabel());
                }
                if (object instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate myCert = (X509PublicKeyCertificate) object;
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    byte[] bytes = myCert.getValue().getByteArrayValue();
                    InputStream in = new ByteArrayInputStream(bytes);
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
                    certificates.add(cert);
                    // A later certificate with an equal label key replaces the earlier entry.
                    certificatesByLabel.put(myCert.getLabel(), cert);

                }
            }
            session.findObjectsFinal();
        } catch (TokenException | CertificateException ex) {
            logger.error(ex.getMessage(), ex);
            throw new CertificateRuntimeException(ex.getMessage(), ex);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
        return certificates;
    }

    /**
     * Stores the certificate next to the on-token RSA public key with the same modulus. It copies
     * that key's label and ID so readCardData pairs them by ID. A non-RSA certificate or no
     * matching key ends in CertificateRuntimeException, as does every other failure.
     */
    public void importCertificate(char[] pin, X509Certificate certificate) {
        Session session = null;

        try {
            session = this.token.openSession(true, true, null, null);
            // The modulus is converted to unsigned bytes with no leading sign byte, as PKCS#11
            // stores it. BigInteger.toByteArray would add a zero byte before a modulus with its
            // top bit set, and the template would never match.
            byte[] modulus = Util.unsignedBigIntergerToByteArray(((java.security.interfaces.RSAPublicKey) certificate.getPublicKey()).getModulus());
            RSAPublicKey pubKeyTemplate = new RSAPublicKey();
            pubKeyTemplate.getModulus().setByteArrayValue(modulus);
            // The template carries only the modulus, so any public key with that modulus matches,
            // whatever its label or ID.
            session.findObjectsInit(pubKeyTemplate);
            // Indexing [0] throws ArrayIndexOutOfBoundsException when no key matches, which leads
            // to the error thrown below.
            iaik.pkcs.pkcs11.objects.Object publicKey = session.findObjects(1)[0];
            session.findObjectsFinal();

            // existing public key with the certificate's modulus
            RSAPublicKey pubKey = (RSAPublicKey) publicKey;

            // import new certificate for the existing public key
            X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
            // Token set to true makes the certificate persistent. Private set to false keeps it
            // readable without login, which readCertificates and findCertificate need.
            certificateTemplate.getToken().setBooleanValue(true);
            certificateTemplate.getPrivate().setBooleanValue(false);
            certificateTemplate.getLabel().setCharArrayValue(pubKey.getLabel().getCharArrayValue());
            certificateTemplate.getId().setByteArrayValue(pubKey.getId().getByteArrayValue());
            certificateTemplate.getSubject().setByteArrayValue(certificate.getSubjectX500Principal().getEncoded());
            certificateTemplate.getIssuer().setByteArrayValue(certificate.getIssuerX500Principal().getEncoded());
            certificateTemplate.getSerialNumber().setByteArrayValue(certificate.getSerialNumber().toByteArray());
            certificateTemplate.getValue().setByteArrayValue(certificate.getEncoded());

            // Only certificates whose label contains this label are deleted, and the key pair is
            // kept. Matching is by substring, so label "key1" also removes a certificate labelled
            // "key10". This runs before the login below because the helper logs out in its
            // finally, and a PKCS#11 logout ends the login for every session of the application.
            this.deleteObjectsByLabel(certificateTemplate.getLabel().toString(), pin, true);

            // No protected-path branch here, so pin must be the real user PIN.
            session.login(true, pin);
            session.createObject(certificateTemplate);
            logger.info("New certificate created");
            session.logout();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            // Every failure gets this one code, including a PinException from the delete step, so
            // a wrong PIN also surfaces here as CertificateRuntimeException.
            throw new CertificateRuntimeException("error.keypair.not-found", ex);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }

    }

    /**
     * Logs in as security officer (false selects SO in login) with soPin and then sets the user
     * PIN to usPin. On a protected path both are entered at the reader and nulls are passed.
     */
    public void initPin(char[] soPin, char[] usPin) {
        Session session = null;
        try {
            session = this.token.openSession(true, true, null, null);
            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(false, null);
                Pkcs11PinFunctions.initPIN(session, null);
            } else {
                session.login(false, soPin);
                Pkcs11PinFunctions.initPIN(session, usPin);
            }
        } catch (TokenException ex) {
            logger.error(ex.getMessage(), ex);
            if (ex.getMessage().contains("CKR_PIN_INCORRECT")) {
                throw new PinException("wrong_puk_text");
            }
            if (ex.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new PinException("locked_pin");
            }
            // Any other token error maps to the same code as an incorrect SO PIN.
            throw new PinException("wrong_puk_text");
        } finally {
            // Logout is attempted first and closeSession still runs when logout throws, for
            // example after a failed login. Errors from either step are only logged, so they never
            // replace the PinException thrown above.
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
     * Logs in as user and changes the user PIN. Errors other than incorrect or locked PIN are
     * rethrown as a PinException with the token's message.
     */
    public void changePin(char[] oldPin, char[] newPin) {
        //TODO Da proverq dali dobre tova!!!
        Session session = null;
        try {
            session = this.token.openSession(true, true, null, null);
            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(true, null);
                // On a protected path both PIN values are entered at the reader.
                Pkcs11PinFunctions.setPIN(session, null, null);
            } else {
                session.login(true, oldPin);
                Pkcs11PinFunctions.setPIN(session, oldPin, newPin);
            }
            logger.info("Change PIN is successful");
        } catch (TokenException ex) {
            logger.error(ex.getMessage(), ex);
            if (ex.getMessage().contains("CKR_PIN_INCORRECT")) {
                throw new PinException("wrong_curr_pin");
            }
            if (ex.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new PinException("locked_pin");
            }
            throw new PinException(ex.getMessage(), ex);
        } finally {
            // Same cleanup as in initPin: close even if logout fails, and log without rethrowing.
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
     * Same flow as changePin, but it logs in as security officer and changes the SO PIN, which
     * this code calls the PUK.
     */
    public void changePuk(char[] oldPuk, char[] newPuk) {
        //TODO Da proverq dali dobre tova!!!
        Session session = null;
        try {
            session = this.token.openSession(true, true, null, null);
            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(false, null);
                Pkcs11PinFunctions.setPIN(session, null, null);
            } else {
                session.login(false, oldPuk);
                Pkcs11PinFunctions.setPIN(session, oldPuk, newPuk);
            }
            logger.info("Change PUK is successful");
        } catch (TokenException ex) {
            logger.error(ex.getMessage(), ex);
            if (ex.getMessage().contains("CKR_PIN_INCORRECT")) {
                throw new PinException("wrong_curr_puk");
            }
            if (ex.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new PinException("locked_pin");
            }
            // Exact match, unlike the substring checks above.
            if (ex.getMessage().equalsIgnoreCase("CKR_USER_NOT_LOGGED_IN")) {
                throw new PinException("wrong_puk_text");
            }
            throw new PinException(ex.getMessage(), ex);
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
     * Sets a random 4-digit PIN and 6-digit PUK, then returns both RSA-encrypted to the
     * certificate's key, Base64-encoded, under "newEncodePIN" and "newEncodePUK". Assumes the
     * token's current PUK and PIN are the literal values below. The PUK is changed first, and a PIN
     * failure sets the old PUK back before the PinException is rethrown.
     */
    public Map generateEncodedPins(X509Certificate cert) {
        Map encodePinsMap = new HashMap();
        //generate new PIN
        String ccPin = randomDigits(4);
        //generate new PUK
        String ccPuk = randomDigits(6);
        try {
            // The PUK goes first, so a PIN failure can still be undone with the new PUK now known.
            changePuk("1111111111".toCharArray(), ccPuk.toCharArray());
            try {
                changePin("1234".toCharArray(), ccPin.toCharArray());
            } catch (PinException e) {
                // the PIN is unchanged, so the card gets its PUK back
                changePuk(ccPuk.toCharArray(), "1111111111".toCharArray());
                throw e;
            }
            //Encode new PIN
            String newEncodedPin = RsaEncryption.encryptForCertificate(ccPin, cert);

            //Encode new PUK
            String newEncodedPuk = RsaEncryption.encryptForCertificate(ccPuk, cert);

            encodePinsMap.put("newEncodePIN", newEncodedPin);
            encodePinsMap.put("newEncodePUK", newEncodedPuk);
        } catch (PinException ex) {
            logger.error(ex.getMessage(), ex);
            // Messages here are usually codes such as "wrong_curr_puk", so these CKR_ checks match
            // only when a PinException carries the raw token message from the fallback throw in
            // changePin or changePuk.
            if (ex.getMessage().contains("CKR_PIN_INCORRECT")) {
                throw new PinException("wrong_curr_pin");
            }
            if (ex.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new PinException("locked_pin");
            }
            if (ex.getMessage().equalsIgnoreCase("CKR_USER_NOT_LOGGED_IN")) {
                throw new PinException("wrong_puk_text");
            }
            throw ex;
        }
        return encodePinsMap;
    }

    /**
     * Returns the first visible certificate whose label contains certId, so "1" also matches
     * "key10". It returns null when nothing matches or when any token or parse error occurs, which
     * is only logged.
     */
    public X509Certificate findCertificate(String certId) {
        Session session = null;
        X509Certificate myCert = null;
        try {
            session = this.token.openSession(true, false, null, null);
            session.findObjectsInit(null);
            Object[] foundObjects = session.findObjects(50);

            for (Object object : foundObjects) {
                if (object instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate cert = (X509PublicKeyCertificate) object;
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    byte[] bytes = cert.getValue().getByteArrayValue();
                    // The value is read for every certificate, but only a matching one is parsed.
                    if (cert.getLabel().toString().contains(certId)) {
                        InputStream in = new ByteArrayInputStream(bytes);
                        myCert = (X509Certificate) cf.generateCertificate(in);
                        certificatesByLabel.put(cert.getLabel(), myCert);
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
        return myCert;
    }

    /**
     * Destroys objects whose label contains certId after a user login. With isGenerateCsr true
     * only certificates are removed. Otherwise public and private keys, certificates and any other
     * storage objects with a matching label are removed too.
     */
    public void deleteObjectsByLabel(String certId, char[] ccPin, boolean isGenerateCsr) {

        Session session = null;

        try {
            session = this.token.openSession(true, true, null, null);

            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(true, null);
            } else {
                session.login(true, ccPin);
            }

            session.findObjectsInit(null);
            // Objects past the first 50 are neither checked nor deleted.
            Object[] foundObjects = session.findObjects(50);

            for (Object object : foundObjects) {
                // Each key branch carries the !isGenerateCsr guard, and so does the final Storage
                // branch. With the flag true a key therefore passes through every branch
                // untouched.
                if (object instanceof PublicKey && !isGenerateCsr) {
                    PublicKey pubKey = (PublicKey) object;
                    if (pubKey.getLabel().toString().contains(certId)) {
                        session.destroyObject(pubKey);
                    }
                } else if (object instanceof PrivateKey && !isGenerateCsr) {
                    PrivateKey privKey = (PrivateKey) object;
                    if (privKey.getLabel().toString().contains(certId)) {
                        session.destroyObject(privKey);
                    }
                } else if (object instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate myCert = (X509PublicKeyCertificate) object;
                    if (myCert.getLabel().toString().contains(certId)) {
                        session.destroyObject(myCert);
                        logger.info("Old certificate destroyed");
                    }
                } else if (object instanceof Storage && !isGenerateCsr) {
                    Storage storage = (Storage) object;
                    if (storage.getLabel().toString().contains(certId)) {
                        session.destroyObject(storage);
                        logger.info("Old storage destroyed");
                    }
                }

            }
            session.findObjectsFinal();
        } catch (TokenException ex) {
            logger.error(ex.getMessage(), ex);
            if (ex.getMessage().contains("CKR_PIN_INCORRECT")) {
                throw new PinException("wrong_curr_pin");
            }
            if (ex.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new PinException("locked_pin");
            }
            if (ex.getMessage().equalsIgnoreCase("CKR_USER_NOT_LOGGED_IN")) {
                throw new PinException("wrong_puk_text");
            }
            throw new PinException(ex.getMessage(), ex);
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
     * Appends the hex of random ints, each 1 to 8 characters without leading zeros, until the text
     * is long enough, then cuts it to length. A length of 0 returns an empty string, and a
     * negative length makes substring throw.
     */
    public String randomHex(int length) {
        Random random = new Random();
        StringBuffer buffer = new StringBuffer();
        while (buffer.length() < length) {
            buffer.append(Integer.toHexString(random.nextInt()));
        }

        return buffer.toString().substring(0, length);
    }

    public String randomDigits(int n) {
        // The bounds are 10^(n-1) and 10^n - 1, so n=4 gives 1000 and 9999, and n=1 gives 1 and 9,
        // which leaves out 0.
        return "" + RandomUtil.randomInRange((long) Math.pow(10, n - 1), (long) Math.pow(10, n) - 1);
    }

    /**
     * Each step is tried on its own and its errors are only logged, so a failure to close sessions
     * does not stop the module finalize. Call it last, since no token operation can run after the
     * module is finalized.
     */
    public void close() {
        if (this.token != null) {
            try {
                // Close all sessions with the token
                Pkcs11PinFunctions.closeAllSessions(this.token);
            } catch (Exception e) {
                logger.error("Token closeAllSessions error: " + e.getMessage());
            }
        }
        
        if (this.module != null) {
            try {
                // Finalize the PKCS#11 module
                this.module.finalize(null);
            } catch (Exception e) {
                logger.error("Module finalize error: " + e.getMessage());
            }
        }
    }
}
