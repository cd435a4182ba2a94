/*
 * Drives PKCS#11 tokens through the IAIK wrapper and card readers through javax.smartcardio. It
 * finds the library and token that hold a given certificate, reads certificates, tests PINs, and
 * signs raw data, PKCS#7 content and PKCS#10 requests. It also creates, finds and replaces RSA key
 * pairs and certificates on the token. The module and token fields are the shared state:
 * connectTokenByCertificate, findTokenInSet or findCardByNameAndSerial must set token before any
 * session method runs, and close releases both. Keys are matched to certificates by RSA modulus or
 * by a computeKeyId id, and most failures surface as CertificateRuntimeException.
 */
package bg.syriren.biss.all;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.pkcs10.PKCS10;
import sun.security.pkcs10.PKCS10Attributes;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * Connects to PKCS#11 tokens (smart cards and USB tokens) so that
 * methods from the PKCS#11 library can be called.
 */
public class Pkcs11TokenManager {
    private static final Logger LOGGER = LogManager.getLogger(Pkcs11TokenManager.class.getName());

    /**
     * Any slot description or terminal name containing this text is skipped by the scans below;
     * findCards tests terminal names with a shorter literal of its own instead.
     */
    private static final String VIRTUAL_SMART_CARD_READER = "Microsoft Virtual Smart Card";

    /**
     * These three are compared with TokenException messages, which the code treats as PKCS#11
     * return-value names. The first two mark failures that most methods log quietly or ignore; the
     * third is always rethrown by sign.
     */
    private static final String ERROR_TOKEN_NOT_RECOGNIZED = "CKR_TOKEN_NOT_RECOGNIZED";
    private static final String ERROR_ALREADY_INITIALIZED = "CKR_CRYPTOKI_ALREADY_INITIALIZED";
    private static final String ERROR_MECHANISM_INVALID = "CKR_MECHANISM_INVALID";

    /**
     * module is the library last loaded by a connect, find or collect method, and token is the
     * token chosen by connectTokenByCertificate, findTokenInSet or findCardByNameAndSerial. Each
     * method that calls this.token.openSession throws NullPointerException until token is set;
     * close() releases both but leaves the fields holding their values.
     */
    private Module module;
    private Token token;

    /**
     * Initializes the library through Pkcs11PinFunctions and never throws. A TokenException is
     * swallowed, and logged only when its message is neither the token-not-recognized nor the
     * already-initialized name, so callers go on to read the slot list even after a failed
     * initialize.
     */
    private void initModule(Module module) {
        try {
            Pkcs11PinFunctions.initialize(module);
        } catch (TokenException e) {
            if (!e.getMessage().equalsIgnoreCase(ERROR_TOKEN_NOT_RECOGNIZED)
                    && !e.getMessage().equalsIgnoreCase(ERROR_ALREADY_INITIALIZED)) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * Connect to a the token that contains the certificate in one of the libraries
     *
     * @param libraryName
     * @param cert
     */
    public void connectTokenByCertificate(String libraryName, X509Certificate cert) {
        // Loads the library into this.module, then checks each slot that has a token present
        // (getSlotList(true)) for a certificate object whose CKA_VALUE equals the DER encoding of
        // cert. The first slot with one match sets token and ends the loop.
        try {
            this.module = Module.getInstance(libraryName);
            initModule(this.module);
            Slot[] slotList = module.getSlotList(true);
            LOGGER.info("Slot size: " + slotList.length);
            //if more than one token are connected, we check each of them for the given certificate.

            for (Slot slot : slotList) {
                LOGGER.info("Slot description: " + slot.getSlotInfo().getSlotDescription().trim());
                // Slots whose description contains the virtual reader text are passed over
                // entirely, without even an ATR check.
                if (!slot.getSlotInfo().getSlotDescription().contains(VIRTUAL_SMART_CARD_READER)) {
                    // In external-library mode, a reader whose card ATR is in that AtrCardTypes
                    // list makes the method finalize this module, switch to internal mode and call
                    // itself with the bundled library path. The mode is switched before the call,
                    // so the nested call fails this test and cannot recurse a second time.
                    if (ClientGuard.getLibraryMode() == LibraryMode.EXTERNAL_PKCS11_LIB && AtrCardTypes.GEMALTO840
                            .contains(getAtrByReaderName(slot.getSlotInfo().getSlotDescription().trim()))) {
                        LOGGER.info("Detected GEMALTO 840. It will be used embedded pkcs11 library!");
                        ClientGuard.setLibraryMode(LibraryMode.INTERNAL_PKCS11_LIB);
                        close();
                        this.connectTokenByCertificate(new Pkcs11LibraryLocator().getLibraryPath(CardManufacturer.GEMALTO),
                                      cert);
                        return;
                    }
                    if (slot.getToken() != null) {
                        LOGGER.warn(
                                "CerONE ->" + cert.getIssuerX500Principal().getName() + "+ " + "Module lib descr: " + module
                                        .getInfo().getLibraryDescription() + " slots->" + slot.getSlotInfo()
                                        .getSlotDescription().trim());
                        try {
                            // Read-only serial session with no login, so only objects visible
                            // without login can match; findObjects(1) returns at most one handle,
                            // and an empty array means this token lacks the certificate.
                            Session session = slot.getToken().openSession(true, false, null, null);
                            X509PublicKeyCertificate keyCert = new X509PublicKeyCertificate();
                            keyCert.getValue().setByteArrayValue(cert.getEncoded());
                            session.findObjectsInit(keyCert);
                            iaik.pkcs.pkcs11.objects.Object[] items = session.findObjects(1);
                            session.findObjectsFinal();
                            session.closeSession();
                            if (items.length == 1) {
                                token = slot.getToken();
                                break;
                            }
                        } catch (TokenException e) {
                            LOGGER.warn("The error is: " + ERROR_TOKEN_NOT_RECOGNIZED);
                            if (!e.getMessage().equals(ERROR_TOKEN_NOT_RECOGNIZED)) {
                                throw new CertificateRuntimeException(e);
                            }
                        }
                    }
                }
            }
        } catch (IOException | TokenException | CertificateEncodingException e) {
            LOGGER.error(e.getMessage(), e);
            if (!e.getMessage().equals(ERROR_ALREADY_INITIALIZED)) {
                throw new CertificateRuntimeException(e);
            }
        }

        // token is not cleared on entry, so a value set by an earlier call on this object also
        // passes this check.
        if (token == null) {
            throw new CertificateRuntimeException("error.token-not-found");
        }
    }
    /**
     * Find token for given set of pkcs11 libraries using certificate
     *
     * @param libraryNames
     * @param cert
     */
    public void findTokenInSet(Set libraryNames, X509Certificate cert) {
        // Tries each library name in turn; elements must be Strings or the cast throws
        // ClassCastException. The set's iteration order decides which library wins when several
        // can reach the certificate.
        for (Object library : libraryNames) {
            String libraryName = (String) library;
            try {
                this.module = Module.getInstance(libraryName);
                initModule(module);
                Slot[] slotList = module.getSlotList(true);
                //if more than one token are connected, we check each of them for the given certificate.
                for (Slot slot : slotList) {
                    LOGGER.info("readerNameInSet is: " + slot.getSlotInfo().getSlotDescription().trim());
                    if (!slot.getSlotInfo().getSlotDescription().contains(VIRTUAL_SMART_CARD_READER)
                            && slot.getToken() != null) {
                        // On a match the method returns with this.module and token left loaded for
                        // later session work.
                        token = matchTokenForCertificate(cert, module, slot);
                        if (token != null) {
                            return;
                        }
                    }
                }
            } catch (IOException | TokenException e) {
                LOGGER.error(e.getMessage(), e);
                // An already-initialized failure is logged and the next library is tried; any
                // other failure aborts the loop, but only after the finally below has run.
                if (!e.getMessage().equals(ERROR_ALREADY_INITIALIZED)) {
                    throw new CertificateRuntimeException(e);
                }
            } finally {
                // Runs on every exit from an iteration. While no token has been found the module
                // is finalized before the next library loads; after a match token is non-null and
                // the module stays loaded.
                if (token == null) {
                    close();
                }
            }
        }
    }
    /**
     * Search for matching token for given certificate the function will return null if absent
     *
     * @param cert cert
     * @param module
     * @param slot
     * @return the matching token or null
     */
    private Token matchTokenForCertificate(X509Certificate cert, Module module, Slot slot) {
        // Performs the same certificate-value search as connectTokenByCertificate, but reports
        // every failure by returning null instead of throwing, so findTokenInSet can move on to
        // the next slot or library.
        try {
            LOGGER.warn("Certssss ->" + cert.getIssuerX500Principal().getName() + "+ " + "Module lib descr: " + module
                    .getInfo().getLibraryDescription() + " slots->" + slot.getSlotInfo().getSlotDescription()
                    .trim());
            Session session = slot.getToken().openSession(true, false, null, null);
            X509PublicKeyCertificate keyCert = new X509PublicKeyCertificate();
            keyCert.getValue().setByteArrayValue(cert.getEncoded());
            session.findObjectsInit(keyCert);
            iaik.pkcs.pkcs11.objects.Object[] items = session.findObjects(1);
            session.findObjectsFinal();
            session.closeSession();
            if (items.length != 1) {
                return null;
            }
            LOGGER.warn("Defind module + token with:Certssss ->" + cert.getIssuerX500Principal().getName() + "+ "
                    + "Module lib descr: " + module.getInfo().getLibraryDescription() + " slots->" + slot
                    .getSlotInfo().getSlotDescription().trim());

            return slot.getToken();
        } catch (TokenException | CertificateEncodingException e) {
            LOGGER.warn("Error in getCertToken !");
            // Errors other than the two tolerated names also get a stack trace at error level; in
            // every case null is returned.
            if (!e.getMessage().equalsIgnoreCase(ERROR_TOKEN_NOT_RECOGNIZED)
                    && !e.getMessage().equalsIgnoreCase(ERROR_ALREADY_INITIALIZED)) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Collect certificates for a given set of pkcs11 libraries
     *
     * @param libraryNames libraryNames
     * @return Set
     */
    public Set collectCertificates(Set libraryNames) {
        // Gathers certificates from every slot of every library into one HashSet. X509Certificate
        // equality compares encoded forms, so the same certificate seen through two libraries is
        // kept once. Load and slot-list errors are logged and the next library is tried.
        Set certificates = new HashSet();
        for (Object library : libraryNames) {
            String libraryName = (String) library;
            try {
                this.module = Module.getInstance(libraryName);
                initModule(module);
                Slot[] slotList = module.getSlotList(true);
                //if more than one token are connected, we collect the certificates of each of them.
                for (Slot slot : slotList) {
                    if (!slot.getSlotInfo().getSlotDescription().contains(VIRTUAL_SMART_CARD_READER)) {
                        LOGGER.info("getCertificates readerNameIn is: " + slot.getSlotInfo().getSlotDescription().trim());
                        if (slot.getToken() != null) {
                            addCertificatesFromSlot(certificates, slot);
                        }
                    }
                }
            } catch (IOException | TokenException e) {
                LOGGER.error(e.getMessage());
            } finally {
                // Each module is finalized after its certificates are read, so only the decoded
                // certificates remain usable. A CertificateRuntimeException from toCertificate is not
                // caught and ends the whole call.
                try {
                    module.finalize(null);
                } catch (Exception ignored) {
                }
            }
        }

        return certificates;
    }

    /**
     * adds to the set of certificates the certificates from a slot
     *
     * @param certificates certificates
     * @param slot slot
     */
    private void addCertificatesFromSlot(Set certificates, Slot slot) {
        try {
            Session session = slot.getToken().openSession(true, false, null, null);
            X509PublicKeyCertificate keyCert = new X509PublicKeyCertificate();

            // An X509PublicKeyCertificate template with no attributes set matches every X.509
            // certificate object the read-only session can see.
            session.findObjectsInit(keyCert);
            // Only one findObjects call is made, so at most ten certificates per token are
            // returned; further matches are never fetched.
            iaik.pkcs.pkcs11.objects.Object[] items = session.findObjects(10);
            for (iaik.pkcs.pkcs11.objects.Object item : items) {
                certificates.add(toCertificate(item));
            }

            session.findObjectsFinal();
            session.closeSession();
        } catch (TokenException e) {
            LOGGER.error("Error in getCerts!!!!" + e.getMessage());
            // Errors with the two tolerated names get only the short log line, any other also gets
            // a stack trace; no TokenException leaves this method.
            if (!ERROR_TOKEN_NOT_RECOGNIZED.equalsIgnoreCase(e.getMessage())
                    && !ERROR_ALREADY_INITIALIZED.equalsIgnoreCase(e.getMessage())) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Closes every session on the chosen token, then finalizes the loaded module. A failure in
     * either step is logged and does not stop the other.
     */
    public void close() {
        if (this.token != null) {
            try {
                Pkcs11PinFunctions.closeAllSessions(this.token);
            } catch (Exception ex) {
                LOGGER.error("Token closeAllSessions error: " + ex.getMessage());
            }
        }
        if (this.module != null) {
            try {
                this.module.finalize(null);
            } catch (Exception ex) {
                LOGGER.error("Module finalize error: " + ex.getMessage());
            }
        }
    }

    /**
     * Open session and try to do operation on the token (for example login or logout).
     *
     * @param pin pin
     * @return String
     */
    public String tryLogin(char[] pin) {
        // Logs in as the normal user and straight out again only to test the PIN. Returns an empty
        // string on success and the TokenException message on failure, for example
        // CKR_PIN_INCORRECT.
        Session session = null;
        try {
            session = this.token.openSession(true, false, null, null);
            session.login(Session.UserType.USER, pin);
            session.logout();
            return "";
        } catch (TokenException e) {
            LOGGER.error(e.getMessage());
            return e.getMessage();
        } finally {
            SmartCardTokenManager.closeSession(session);
        }

    }

    /**
     * Open session and check the supplied pin
     *
     * @param pin pin
     * @return boolean true if pin is ok, false if an error is thrown
     */
    public boolean verifyPin(char[] pin) {
        // The same login test as tryLogin reduced to a boolean; any TokenException, including one
        // from openSession, yields false.
        Session session = null;
        try {
            session = this.token.openSession(true, false, null, null);
            session.login(Session.UserType.USER, pin);
            session.logout();
            return true;
        } catch (TokenException e) {
            LOGGER.error(e.getMessage());
            return false;
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
    }

    /**
     * Decodes the CKA_VALUE bytes of a token certificate object with the JCA X.509 factory. The
     * argument must be an X509PublicKeyCertificate, otherwise the cast throws ClassCastException;
     * decoding errors become CertificateRuntimeException.
     */
    public X509Certificate toCertificate(iaik.pkcs.pkcs11.objects.Object object) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream is = new ByteArrayInputStream(
                    ((X509PublicKeyCertificate) object).getValue().getByteArrayValue());
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
            is.close();
            return cert;
        } catch (CertificateException | IOException e) {
            LOGGER.error(e.getMessage());
            throw new CertificateRuntimeException(e);
        }

    }

    /**
     * @return Set<String>
     */
    public Set getTerminalAtrs() {
        // Collects the ATR hex string of each card-present terminal except the virtual reader;
        // equal ATRs from several readers collapse into one set entry.
        Set atrs = new HashSet();
        for (CardTerminal terminal : (List<CardTerminal>) getTerminals()) {
            if (terminal.getName().contains(VIRTUAL_SMART_CARD_READER)) {
                continue;
            }
            try {
                atrs.add(getAtr(terminal));
            } catch (CertificateRuntimeException e) {
                // Only a failure whose message is exactly the connect-failed text, ignoring case,
                // skips the terminal; any other failure propagates and the ATRs gathered so far
                // are lost.
                if ("connect() failed".equalsIgnoreCase(e.getMessage())) {
                    continue;
                }
                throw e;
            }
        }
        return atrs;
    }

    /**
     * Returns the ATR of the first card-present terminal whose name contains the given text, or
     * null when none does. A reader without a card is never listed, so it never matches.
     */
    private String getAtrByReaderName(String readerNameSubStr) {
        for (CardTerminal terminal : (List<CardTerminal>) getTerminals()) {
            if (terminal.getName().contains(readerNameSubStr)) {
                return getAtr(terminal);
            }
        }
        return null;
    }

    /**
     * Connects with protocol "*", which lets the terminal pick any protocol, reads the ATR and
     * disconnects with false so the card is not reset. Every CardException becomes
     * CertificateRuntimeException; the log line only marks the connect-failed case.
     */
    private String getAtr(CardTerminal terminal) {
        LOGGER.info("Trying to connect to terminal: " + terminal.getName());
        try {
            Card card = terminal.connect("*");
            String atr = SystemUtils.bytesToHex(card.getATR().getBytes());
            card.disconnect(false);
            return atr;
        } catch (CardException e) {
            if (e.getMessage().equalsIgnoreCase("connect() failed")) {
                LOGGER.info("Connection to terminal: " + terminal.getName() + " failed!");
            }
            throw new CertificateRuntimeException(e);
        }
    }

    /**
     * @return List<CardTerminal>
     */
    private List getTerminals() {
        // Two allows one reset of the PC/SC context. The first CardException drops the count to 1
        // and retries after resetTerminals; the second drops it to 0 and is thrown wrapped.
        return listTerminals(2);
    }

    /**
     * List terminals with a retry fallback.
     * If this code fails with any CardException, tries to reset the terminal(s) and recursively tries to 
     * repeat itself. Stops after 2 retries.
     *
     * @param retries Number of retries after any type of failure
     * @return CardTerminal list
     */
    private List listTerminals(int retries) {
        try {
            List terminalList = TerminalFactory.getDefault().terminals()
                    .list(CardTerminals.State.CARD_PRESENT);
            LOGGER.info("Terminals list size.................{}", terminalList.size());
            return terminalList;
        } catch(CardException e) {
            LOGGER.error("Getting terminals failed. {}", e.getMessage(), e);
            // The decrement comes before the test, so listTerminals(n) makes at most n attempts in
            // total.
            if (--retries > 0) {
                try {
                    // A failed reset is only logged; the retry still runs against whatever state
                    // remains.
                    resetTerminals();
                } catch (Exception ex) {
                    LOGGER.error("Error in terminal reset operation {}", ex.getMessage(), ex);
                }
                return listTerminals(retries);
            } else {
                throw new CertificateRuntimeException(e);
            }
        }
    }
    
    /*
     * Re-establishes the PC/SC context used by SmartCardIO and clears its cached terminals.
     */
    @SneakyThrows
    private void resetTerminals() {
        // Works by reflection on the JDK's internal smartcardio classes, so it depends on their
        // private field and method names. @SneakyThrows lets reflection exceptions escape
        // unchecked, and listTerminals catches them as Exception.
        LOGGER.info("Terminal reset operation start.");
        Class pcscTerminalsClass = Class.forName("sun.security.smartcardio.PCSCTerminals");
        Field contextIdField = pcscTerminalsClass.getDeclaredField("contextId");
        contextIdField.setAccessible(true);
        
        // The class object is passed as receiver, which Field ignores for static fields. A zero id
        // is treated as no established context, and then nothing is reset.
        if (contextIdField.getLong(pcscTerminalsClass) != 0L) {
            Class pcscClass = Class.forName("sun.security.smartcardio.PCSC");
            Method scardEstablishContextMethod = pcscClass
                    .getDeclaredMethod("SCardEstablishContext", int.class);
            scardEstablishContextMethod.setAccessible(true);
            Field scardScopeUserField = pcscClass.getDeclaredField("SCARD_SCOPE_USER");
            scardScopeUserField.setAccessible(true);
                    
            // The new context id is stored first, and then the cached terminal objects are
            // discarded by clearing the map read from the terminals instance.
            long newContextId = (Long) scardEstablishContextMethod.invoke(pcscClass,
                scardScopeUserField.getInt(pcscClass)
            );
            contextIdField.setLong(pcscTerminalsClass, newContextId);
            CardTerminals terminals = TerminalFactory.getDefault().terminals();
            Field mapField = pcscTerminalsClass.getDeclaredField("terminals");
            mapField.setAccessible(true);
            Object map = mapField.get(terminals); //get the terminals map
            Class mapclass = Class.forName("java.util.Map");
            // clear is looked up on the Map interface, so invoking it dispatches to whatever map
            // class the field actually holds.
            Method clearMethod = mapclass.getDeclaredMethod("clear");
            clearMethod.invoke(map);
        }
        LOGGER.info("Terminal reset operation done.");
    }

    /**
     * Sign some data with a token certificate chosen
     *
     * @param data where data to sign
     * @param signingCert signing cert
     * @param hashAlgorithm hash algorithm name
     * @param pin pin
     * @return byte[]
     */
    public byte[] sign(byte[] data, X509Certificate signingCert, String hashAlgorithm, char[] pin) {
        // Signs data in one call with the token private key whose RSA modulus equals
        // signingCert's. Each mechanism from getMechanismId combines hashing with RSA PKCS#1 v1.5,
        // so the token hashes data itself and callers pass the raw data, not a digest. For
        // example, "SHA256" selects CKM_SHA256_RSA_PKCS.
        Session session = null;
        byte[] signature = null;
        // The argument is a hash name such as "SHA256". Unknown names give -1.
        long signAlg = getMechanismId(hashAlgorithm);
        try {
            session = this.token.openSession(true, false, null, null);
            session.login(Session.UserType.USER, pin);
            LOGGER.info("sign alg" + signAlg);
            LOGGER.info("Mechanism.get(signAlg)" + Mechanism.get(signAlg));
            Pkcs11PinFunctions.signInit(session, Mechanism.get(signAlg), findPrivateKeyInSession(session, signingCert));
            signature = session.sign(data);
        } catch (TokenException e) {
            LOGGER.warn("Error in sign !");
            // An invalid-mechanism error is always rethrown. Errors named token-not-recognized or
            // already-initialized are swallowed, and the method then returns null; all others are
            // rethrown.
            if (e.getMessage().equalsIgnoreCase(ERROR_MECHANISM_INVALID)) {
                LOGGER.error("Invalid hash mechanism:" + Mechanism.get(signAlg));
                throw new CertificateRuntimeException(e);
            } else if (!e.getMessage().equalsIgnoreCase(ERROR_TOKEN_NOT_RECOGNIZED)
                    && !e.getMessage().equalsIgnoreCase(ERROR_ALREADY_INITIALIZED)) {
                LOGGER.error(e.getMessage(), e);
                throw new CertificateRuntimeException(e);
            }
        } finally {
            // Logout sits in its own try so closeSession still runs when logout fails, for example
            // after a failed login; a TokenException from either step is only logged.
            if (session != null) {
                try {
                    try {
                        session.logout();
                    } finally {
                        session.closeSession();
                    }
                } catch (TokenException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
        return signature;
    }

    /**
     * Change the currently held certificate with a new one
     *
     * @param oldCert cert
     * @param newCert cert
     * @param pin pin
     */
    public void renewCertificate(X509Certificate oldCert, X509Certificate newCert, char[] pin) {

        // Replaces the token copy of oldCert with newCert. The session is read-write (second
        // openSession argument true) because objects are destroyed and created.
        Session session = null;
        try {
            session = this.token.openSession(true, true, null, null);

            // we find the old token certificate
            X509PublicKeyCertificate oldCertTemplate = new X509PublicKeyCertificate();
            oldCertTemplate.getValue().setByteArrayValue(oldCert.getEncoded());
            // The search runs before login, so oldCert is found only if its object is visible
            // without login.
            session.findObjectsInit(oldCertTemplate);
            iaik.pkcs.pkcs11.objects.Object[] oldCertItems = session.findObjects(1);
            session.findObjectsFinal();

            // This CertificateRuntimeException is not among the types caught below, so it reaches
            // the caller with its own message; finally still closes the session.
            if (oldCertItems.length != 1) {
                LOGGER.error("Old certificate was not found");
                throw new CertificateRuntimeException("error.renew.cert-not-found");
            }

            // we read the old certificate label and id and use them for the new one
            iaik.pkcs.pkcs11.objects.Object oldCertItem = oldCertItems[0];
            X509PublicKeyCertificate oldCertObject = (X509PublicKeyCertificate) oldCertItem;
            X509PublicKeyCertificate newCertObject = new X509PublicKeyCertificate();
            // CKA_TOKEN true stores the object persistently; CKA_PRIVATE false keeps it readable
            // without login.
            newCertObject.getToken().setBooleanValue(true);
            newCertObject.getPrivate().setBooleanValue(false);
            // Label and CKA_ID come from the old object. PKCS#11 links certificates to their keys
            // through CKA_ID, so the new certificate pairs with the same key pair as the old one.
            newCertObject.getLabel().setCharArrayValue(oldCertObject.getLabel().getCharArrayValue());
            newCertObject.getId().setByteArrayValue(oldCertObject.getId().getByteArrayValue());
            newCertObject.getSubject().setByteArrayValue(newCert.getSubjectX500Principal().getEncoded());
            newCertObject.getIssuer().setByteArrayValue(newCert.getIssuerX500Principal().getEncoded());
            // BigInteger.toByteArray gives two's-complement bytes, the content form of a DER
            // INTEGER; a serial whose top bit is set gains a leading zero byte, so 0x80 becomes 00
            // 80.
            newCertObject.getSerialNumber().setByteArrayValue(newCert.getSerialNumber().toByteArray());
            newCertObject.getValue().setByteArrayValue(newCert.getEncoded());

            session.login(Session.UserType.USER, pin);

            // The old object is destroyed before the new one is created; a createObject failure
            // therefore leaves neither certificate, and it reaches the caller as
            // error.renew.failed.
            session.destroyObject(oldCertItem);
            LOGGER.info("Old certificate destroyed");
            session.createObject(newCertObject);
            LOGGER.info("New certificate created");

            session.logout();
        } catch (TokenException | CertificateEncodingException e) {
            LOGGER.info(e.getMessage());
            throw new CertificateRuntimeException("error.renew.failed", e);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
    }

    /**
     * Replace PKCS#11 objects associated with old certificate with
     * the ones associated with new certificate, while preserving object ID.
     *
     * @param oldCert old cert
     * @param newCert new cert
     * @param pin pin
     */
    public void rekeyCertificate(X509Certificate oldCert, X509Certificate newCert, char[] pin) {

        // Stores newCert under the label and CKA_ID of an RSA public key already on the token
        // whose modulus equals newCert's. It then removes oldCert and its key pair through
        // replaceCertificateObjects in the same logged-in session.
        Session session = null;
        try {
            session = this.token.openSession(true, true, null, null);

            // we find the new public key, we will reuse its object id in the new certificate
            byte[] modulus = Util.unsignedBigIntergerToByteArray(
                    ((RSAPublicKey) newCert.getPublicKey()).getModulus());
            iaik.pkcs.pkcs11.objects.RSAPublicKey publicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
            publicKeyTemplate.getModulus().setByteArrayValue(modulus);
            session.findObjectsInit(publicKeyTemplate);
            // findObjects(1)[0] throws ArrayIndexOutOfBoundsException when no such public key
            // exists; that type is not caught below and propagates unwrapped. newCert must carry
            // an RSA key, or the cast above throws ClassCastException.
            iaik.pkcs.pkcs11.objects.Object publicKeyItem = session.findObjects(1)[0];
            session.findObjectsFinal();
            iaik.pkcs.pkcs11.objects.RSAPublicKey newPublicKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) publicKeyItem;

            // the new certificate takes the label and id of the new public key
            X509PublicKeyCertificate newCertObject = new X509PublicKeyCertificate();
            newCertObject.getToken().setBooleanValue(true);
            newCertObject.getPrivate().setBooleanValue(false);
            newCertObject.getLabel().setCharArrayValue(newPublicKey.getLabel().getCharArrayValue());
            newCertObject.getId().setByteArrayValue(newPublicKey.getId().getByteArrayValue());
            newCertObject.getSubject().setByteArrayValue(newCert.getSubjectX500Principal().getEncoded());
            newCertObject.getIssuer().setByteArrayValue(newCert.getIssuerX500Principal().getEncoded());
            newCertObject.getSerialNumber().setByteArrayValue(newCert.getSerialNumber().toByteArray());
            newCertObject.getValue().setByteArrayValue(newCert.getEncoded());
            
            session.login(Session.UserType.USER, pin);
            session.createObject(newCertObject);
            LOGGER.info("New certificate created");

            // Passing the session makes replaceCertificateObjects skip its own login, logout and
            // close. Its CertificateRuntimeException failures, such as error.rekey.cert-not-found,
            // are caught below and wrapped again as error.rekey.failed.
            replaceCertificateObjects(session, oldCert, pin);
            session.logout();
        } catch (TokenException | CertificateException | CertificateRuntimeException e) {
            LOGGER.error(e.getMessage());
            throw new CertificateRuntimeException("error.rekey.failed", e);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
    }

    /**
     * Search all replaceable data associated with oldCert and delete it from smart card,
     * specifically X509PublicKeyCertificate, RSAPrivateKey and RSAPublicKey.
     *
     * @param session session
     * @param oldCertificate certificate to replace
     * @param pin pin
     */
    public void replaceCertificateObjects(Session session, X509Certificate oldCertificate, char[] pin) {

        // A null session makes this method open, log into and finally close its own read-write
        // session. With a caller's session it assumes the caller already logged in, and leaves
        // logout and close to the caller.
        boolean employOwnSession = session == null;
        try {
            // open and log in to an own session when none was given
            if (employOwnSession) {
                session = this.token.openSession(true, true, null, null);
                session.login(Session.UserType.USER, pin);
            }

            // we find the old token certificate
            X509PublicKeyCertificate template = new X509PublicKeyCertificate();
            template.getValue().setByteArrayValue(oldCertificate.getEncoded());
            session.findObjectsInit(template);
            iaik.pkcs.pkcs11.objects.Object[] certItems = session.findObjects(1);
            session.findObjectsFinal();

            if (certItems.length != 1) {
                throw new CertificateRuntimeException("error.rekey.cert-not-found");
            }

            iaik.pkcs.pkcs11.objects.Object certItem = certItems[0];
            // The certificate is decoded again from the token object, and its public key's modulus
            // is what identifies the key pair to delete.
            X509Certificate oldCert = this.toCertificate(certItem);

            // The certificate is destroyed first; the key deletions that follow are best effort
            // and cannot undo it.
            session.destroyObject(certItem);
            LOGGER.info("Old certificate destroyed");

            // Deletes the public and then the private RSA key whose CKA_MODULUS equals the old
            // certificate's modulus. Util.unsignedBigIntergerToByteArray drops BigInteger's sign
            // byte so the bytes match the token's unsigned encoding. Any failure here, including
            // ArrayIndexOutOfBoundsException when no key matches, only logs a warning.
            try {
                // we find and destroy the old key
                byte[] modulus = Util.unsignedBigIntergerToByteArray(
                        ((RSAPublicKey) oldCert.getPublicKey()).getModulus());
                iaik.pkcs.pkcs11.objects.RSAPublicKey publicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
                publicKeyTemplate.getModulus().setByteArrayValue(modulus);
                session.findObjectsInit(publicKeyTemplate);
                iaik.pkcs.pkcs11.objects.Object publicKeyItem = session.findObjects(1)[0];
                session.findObjectsFinal();
                session.destroyObject(publicKeyItem);
                LOGGER.info("Old public key destroyed");

                RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
                privateKeyTemplate.getModulus().setByteArrayValue(modulus);
                session.findObjectsInit(privateKeyTemplate);
                iaik.pkcs.pkcs11.objects.Object privateKeyItem = session.findObjects(1)[0];
                session.findObjectsFinal();
                session.destroyObject(privateKeyItem);
                LOGGER.info("Old private key destroyed");
            } catch (Exception e) {
                LOGGER.warn("Old public or private key was not destroyed!");
                LOGGER.warn(e.getMessage());
            }

            if (employOwnSession) {
                session.logout();
            }
        } catch (TokenException | CertificateException | CertificateRuntimeException e) {
            LOGGER.error(e.getMessage());
            // Only an exact CKR_FUNCTION_FAILED message becomes FunctionFailedException. Every
            // other failure becomes CertificateRuntimeException.
            if ("CKR_FUNCTION_FAILED".equals(e.getMessage())) {
                throw new FunctionFailedException(e.getMessage());
            }
            throw new CertificateRuntimeException("error.rekey.failed", e);
        } finally {
            if (employOwnSession && session != null) {
                try {
                    session.closeSession();
                } catch (TokenException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns the token private-key object whose modulus matches cert's RSA public key. Login
     * precedes the search because private keys are normally CKA_PRIVATE objects, visible only to a
     * logged-in user. With no match, findObjects(1)[0] throws ArrayIndexOutOfBoundsException,
     * which is not wrapped.
     */
    public PrivateKey findPrivateKey(X509Certificate cert, char[] pin) {
        Session session = null;
        try {
            session = this.token.openSession(true, false, null, null);
            byte[] modulus = Util.unsignedBigIntergerToByteArray(
                    ((RSAPublicKey) cert.getPublicKey()).getModulus()
            );
            RSAPrivateKey template = new RSAPrivateKey();
            template.getModulus().setByteArrayValue(modulus);

            session.login(Session.UserType.USER, pin);
            session.findObjectsInit(template);
            PrivateKey key = (PrivateKey) session.findObjects(1)[0];
            session.findObjectsFinal();
            session.logout();
            return key;
        } catch (TokenException ex) {
            throw new CertificateRuntimeException(ex.getMessage(), ex);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
    }

    /**
     * Find private key associated with specified certificate in the given session
     *
     * @param session owned session
     * @param cert x509
     * @return PrivateKey
     * @throws CertificateRuntimeException if the token search fails
     */
    private PrivateKey findPrivateKeyInSession(Session session, X509Certificate cert) {
        // The same modulus search as findPrivateKey, but in a session the caller has already
        // logged into, so login and close stay with the caller. A missing key throws
        // ArrayIndexOutOfBoundsException rather than CertificateRuntimeException.
        byte[] modulus = Util.unsignedBigIntergerToByteArray(
                ((RSAPublicKey) cert.getPublicKey()).getModulus()
        );
        RSAPrivateKey template = new RSAPrivateKey();
        template.getModulus().setByteArrayValue(modulus);
        try {
            session.findObjectsInit(template);
            PrivateKey key = (PrivateKey) session.findObjects(1)[0];
            session.findObjectsFinal();
            return key;
        } catch (TokenException ex) {
            throw new CertificateRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * @param hashAlgorithm hash algorithm name
     * @return long
     */
    public long getMechanismId(String hashAlgorithm) {
        // Names are matched exactly and case-sensitively, so "SHA-256" or "sha256" give -1, and a
        // null name throws NullPointerException from the string switch. Each result is a combined
        // hash-and-RSA PKCS#1 v1.5 mechanism.
        switch (hashAlgorithm) {
        case "SHA1":
            return PKCS11Constants.CKM_SHA1_RSA_PKCS;
        case "SHA256":
            return PKCS11Constants.CKM_SHA256_RSA_PKCS;
        case "SHA384":
            return PKCS11Constants.CKM_SHA384_RSA_PKCS;
        case "SHA512":
            return PKCS11Constants.CKM_SHA512_RSA_PKCS;
        }
        return -1;
    }

    /**
     * Search for the library with the certificate and return it
     *
     * @param libraryNames names
     * @param cert cert
     * @return String
     */
    public String findLibraryForCertificate(Set libraryNames, X509Certificate cert) {
        // Returns the first library, in set iteration order, whose token holds a certificate with
        // cert's encoding, or null when none does. Each module is local and finalized before the
        // method moves on or returns, so this.module and token are untouched.
        for (Object library : libraryNames) {
            String libraryName = (String) library;
            try {
                Module module = Module.getInstance(libraryName);
                // This calls initialize directly, not through initModule, so an
                // already-initialized or any other TokenException skips the whole library after
                // logging.
                Pkcs11PinFunctions.initialize(module);
                for (Slot slot : module.getSlotList(true)) {
                    if (!slot.getSlotInfo().getSlotDescription().contains(VIRTUAL_SMART_CARD_READER)) {
                        Session session = slot.getToken().openSession(true, false, null, null);
                        X509PublicKeyCertificate keyCert = new X509PublicKeyCertificate();
                        keyCert.getValue().setByteArrayValue(cert.getEncoded());
                        session.findObjectsInit(keyCert);
                        iaik.pkcs.pkcs11.objects.Object[] items = session.findObjects(1);
                        iaik.pkcs.pkcs11.objects.Object item = items.length > 0 ? items[0] : null;
                        session.findObjectsFinal();
                        session.closeSession();
                        if (item != null) {
                            module.finalize(null);
                            return libraryName;
                        }
                    }
                }
                module.finalize(null);
            } catch (IOException | TokenException | CertificateEncodingException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * @return String
     */
    public String getTokenSerial() {
        // A serial starting with a control character (below 0x20) is treated as binary. Its chars
        // are taken as ISO-8859-1 bytes, hex-encoded, and hex characters 2 to 17 are kept in upper
        // case. With two hex digits per byte, a 16-char serial gives 32 hex characters and bytes 1
        // to 8 survive. Otherwise the serial is returned as reported, untrimmed.
        try {
            String serialNumberASCII = this.token.getTokenInfo().getSerialNumber();
            if (serialNumberASCII.toCharArray().length > 0 && serialNumberASCII.toCharArray()[0] < 0x20) {
                return SystemUtils.bytesToHex(serialNumberASCII.getBytes("ISO-8859-1")).substring(2, 18).toUpperCase();
            } else {
                return this.token.getTokenInfo().getSerialNumber();
            }
        } catch (TokenException | UnsupportedEncodingException e) {
            throw new CertificateRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Formating and signing pkcs7 with information for cfg as hex content
     *
     * @param signingCert cert
     * @param cfgXml byte[]
     * @param mechanismName digest algorithm name
     * @param signMechanism signMechanism
     * @param pin char[]
     * @return DER encoded PKCS7 block
     */
    public byte[] signPkcs7(X509Certificate signingCert, byte[] cfgXml, String mechanismName, long signMechanism, char[] pin) {

        // Builds an attached PKCS#7 SignedData. cfgXml is embedded as the data content, and the
        // token signs the DER encoding of three authenticated attributes: content type, signing
        // time now, and the message digest of cfgXml. As PKCS#7 prescribes, the signature covers
        // those attributes rather than cfgXml directly.
        Session session = null;
        try {
            // mechanismName feeds both AlgorithmId.get and MessageDigest.getInstance, so it must
            // be a name both accept, such as "SHA-256". signMechanism must hash with that same
            // digest, for example CKM_SHA256_RSA_PKCS, or the recorded digest algorithm will not
            // match the signature.
            AlgorithmId md = AlgorithmId.get(mechanismName);
            /* start formating pkcs7 */
            ByteArrayOutputStream dOut = new ByteArrayOutputStream();

            //Formating PKCS7 to sign
            AlgorithmId[] digAlgIDs = new AlgorithmId[] { md };
            PKCS9Attribute[] attrs = new PKCS9Attribute[] {
                new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
                new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()),
                new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digest(cfgXml, mechanismName)) };

            PKCS9Attributes authenticatedAttrs = new PKCS9Attributes(attrs);
            session = token.openSession(true, false, null, null);
            session.login(Session.UserType.USER, pin);
            Pkcs11PinFunctions.signInit(session, Mechanism.get(signMechanism), findPrivateKeyInSession(session, signingCert));
            // The signature covers exactly these encoded bytes, and the same PKCS9Attributes
            // object goes into the SignerInfo, so a verifier re-encodes identical attributes.
            session.signUpdate(authenticatedAttrs.getDerEncoding(), 0, authenticatedAttrs.getDerEncoding().length);

            byte[] signature = session.signFinal(0);
            // Logout runs only on the success path; the session is closed in finally either way.
            session.logout();

            ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID,
                    new DerValue(DerValue.tag_OctetString, cfgXml));

            X509Certificate[] signerCertificateChain = new X509Certificate[] { signingCert };
            // The signer is identified by issuer name and serial number, with the issuer string
            // from getIssuerDN parsed back into an X500Name. RSAEncryption is recorded as the
            // digest-encryption algorithm, matching a PKCS#1 v1.5 RSA signature.
            SignerInfo[] signerInfos = new SignerInfo[] { new SignerInfo(new X500Name(
                    signingCert.getIssuerDN().getName()), signingCert.getSerialNumber(), md, authenticatedAttrs,
                                  new AlgorithmId(AlgorithmId.RSAEncryption_oid), signature, null) };

            PKCS7 p7 = new PKCS7(digAlgIDs, contentInfo, signerCertificateChain, signerInfos);
            p7.encodeSignedData(dOut);
            return dOut.toByteArray();
        } catch (IOException | NoSuchAlgorithmException | TokenException e) {
            LOGGER.error(e.getMessage());
            LOGGER.error("Signing pkcs7 failed : ", e);
            throw new CertificateRuntimeException("error.pkcs7.create-failed", e);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
    }

    /**
     * @param signingCert signingCert
     * @param signMechanism signMechanism
     * @param signatureAlgorithm signatureAlgorithm
     * @param pin pin
     * @param keySize RSA key length to use when generating
     * @return byte[]
     */
    public byte[] createCsr(X509Certificate signingCert, long signMechanism, String signatureAlgorithm, char[] pin, Integer keySize) {
        // Find or generate the keypair
        try {
            // The key id comes from signingCert, so repeated calls for the same certificate reuse
            // one key pair. With a null signingCert, computeKeyId includes the current time, and a
            // new pair is generated on each call.
            String keyId = computeKeyId(signingCert);

            KeyPair keyPair = findKeyPair(keyId, pin);
            if (keyPair == null) {
                keyPair = generateKeyPair(keyId, pin, keySize);
                LOGGER.info("New keypair generated");
            } else {
                LOGGER.info("Keypair already generated");
            }

            iaik.pkcs.pkcs11.objects.RSAPublicKey publicKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) keyPair
                    .getPublicKey();
            // The token returns modulus and exponent as unsigned big-endian bytes, hence
            // BigInteger(1, ...) to keep them positive. The JCA key only serves to produce the
            // SubjectPublicKeyInfo encoding.
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
                    new BigInteger(1, publicKey.getModulus().getByteArrayValue()),
                    new BigInteger(1, publicKey.getPublicExponent().getByteArrayValue()));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPublicKey sunPublicKey = (RSAPublicKey) kf.generatePublic(keySpec);

            // The PKCS10 object is never signed or encoded itself; only its empty attribute set
            // and its subject public key are reused in the hand-built request below.
            PKCS10 pkcs10 = new PKCS10(sunPublicKey);
            PKCS10Attributes attrs = pkcs10.getAttributes();

            PublicKey pkobj = pkcs10.getSubjectPublicKeyInfo();

            X500Name subject;
            LOGGER.info("this.token.getTokenInfo().getManufacturerID():" + this.token.getTokenInfo().getManufacturerID()
                            + "----" + this.token.getTokenInfo().getSerialNumber() + "----" + new SimpleDateFormat(
                            "dd-MM-yyyy").format(Calendar.getInstance().getTime()));


            String serial = getTokenSerial();

            // The CN joins the trimmed manufacturer ID, the serial from getTokenSerial and today's
            // date as dd-MM-yyyy; the remaining name parts are fixed.
            subject = new X500Name("CN=" + this.token.getTokenInfo().getManufacturerID().trim() + " " + serial
                    .trim() + " " + new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime())
                    + ", O=Example Org, emailAddress=office@org.example, C=BG");

            // SEQ { INTEGER(0), X500Name, SEQ { publickey }, attrs }
            DerOutputStream tmp = new DerOutputStream();

            // Version 0 is the only CertificationRequestInfo version that PKCS#10 defines.
            tmp.putInteger(BigInteger.ZERO);
            subject.encode(tmp); // subject name
            tmp.write(pkobj.getEncoded());
            attrs.encode(tmp);

            DerOutputStream derOutput = new DerOutputStream();
            // derOutput now holds exactly the CertificationRequestInfo SEQUENCE, whose bytes are
            // signed next. The algorithm identifier and signature are later appended after it in
            // the same stream.
            derOutput.write(DerValue.tag_Sequence, tmp);

            byte[] tbsBytes = derOutput.toByteArray();

            Session session = this.token.openSession(true, false, null, null);
            session.login(Session.UserType.USER, pin);
            // signMechanism must hash with the same digest that signatureAlgorithm names, for
            // example CKM_SHA256_RSA_PKCS with "SHA256withRSA". Otherwise the algorithm id written
            // below will not match the signature.
            Pkcs11PinFunctions.signInit(session, Mechanism.get(signMechanism), keyPair.getPrivateKey());
            byte[] signature = session.sign(tbsBytes);
            session.logout();
            session.closeSession();

            // Write algorithm
            Signature oSignature = Signature.getInstance(signatureAlgorithm);
            AlgorithmId aid = AlgorithmId.get(oSignature.getAlgorithm());
            aid.encode(derOutput);

            // Write signature
            derOutput.putBitString(signature);

            // Wrap everything into the outer sequence
            DerOutputStream finalCsr = new DerOutputStream();
            // The result is SEQUENCE { CertificationRequestInfo, AlgorithmIdentifier, BIT STRING
            // signature }, the DER form of a PKCS#10 CertificationRequest.
            finalCsr.write(DerValue.tag_Sequence, derOutput);

            return finalCsr.toByteArray();
        } catch (IOException | NoSuchAlgorithmException | TokenException | InvalidKeySpecException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CertificateRuntimeException("error.pkcs10.create-failed", e);
        }
    }

    /**
     * @param signingCert cert
     * @return String
     */
    @SneakyThrows
    public String computeKeyId(X509Certificate signingCert) {
        // With a certificate, the text is issuer DN, serial in decimal and notAfter, so the id is
        // stable per certificate. Without one it uses token label, token serial and the current
        // Date, so it changes between calls. The SHA1 digest of that text is returned as
        // upper-case hex, and @SneakyThrows lets a TokenException escape unchecked.
        StringBuilder keyIdSources = null;
        if (signingCert != null) {
            keyIdSources = new StringBuilder();
            keyIdSources.append(signingCert.getIssuerDN().toString());
            keyIdSources.append(signingCert.getSerialNumber().toString());
            keyIdSources.append(signingCert.getNotAfter().toString());
        } else {
            keyIdSources = new StringBuilder().append(this.token.getTokenInfo().getLabel())
                    .append(this.token.getTokenInfo().getSerialNumber()).append(new Date());
        }

        return SystemUtils.bytesToHex(SystemUtils.digest(keyIdSources.toString().getBytes(), "SHA1")).toUpperCase();
    }

    /**
     * Generate a RSA key pair with the given Id on the device with the supplied pin.
     *
     * @param keyId keyId
     * @param pin pin
     * @param keySize in bits to use
     * @return KeyPair
     */
    public KeyPair generateKeyPair(String keyId, char[] pin, Integer keySize) {
        KeyPair keyPair = null;
        Session session = null;
        try {
            // Read-write, because key objects are created on the token.
            session = this.token.openSession(true, true, null, null);

            MechanismInfo mechInfo;
            // The first supported RSA mechanism in this order supplies the capability flags copied
            // into the key templates. A token offering none of the four is rejected before any key
            // is made.
            Set mechanism = new HashSet(Arrays.asList(session.getToken().getMechanismList()));
            if (mechanism.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS))) {
                mechInfo = this.token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS));
            } else if (mechanism.contains(Mechanism.get(PKCS11Constants.CKM_RSA_X_509))) {
                mechInfo = this.token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_X_509));
            } else if (mechanism.contains(Mechanism.get(PKCS11Constants.CKM_RSA_9796))) {
                mechInfo = this.token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_9796));
            } else if (mechanism.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
                mechInfo = this.token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP));
            } else {
                throw new CertificateRuntimeException("error.keypair.no-supported-mechanisms-found");
            }

            // Generating RSA keypair
            iaik.pkcs.pkcs11.objects.RSAPublicKey pubKeyTempl = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
            RSAPrivateKey priKeyTempl = new RSAPrivateKey();

            //Modulus RSA with 2048 bits by default
            byte[] publicExponent = new byte[] { 0x01, 0x00, 0x01 };
            if (keySize == null) {
                keySize = 2048;
            }

            LOGGER.info("Generate keypair with size {}", keySize);

            pubKeyTempl.getModulusBits().setLongValue(Long.valueOf(keySize));
            pubKeyTempl.getPublicExponent().setByteArrayValue(publicExponent);
            pubKeyTempl.getToken().setBooleanValue(true);
            // Both keys get keyId's bytes as CKA_ID so they pair with each other and with a
            // certificate stored under the same id.
            pubKeyTempl.getId().setByteArrayValue(keyId.getBytes());

            // CKA_SENSITIVE keeps the private value from being read out in plaintext, CKA_PRIVATE
            // hides the key until login, and CKA_TOKEN on both keys makes them persistent.
            priKeyTempl.getSensitive().setBooleanValue(true);
            priKeyTempl.getToken().setBooleanValue(true);
            priKeyTempl.getPrivate().setBooleanValue(true);
            priKeyTempl.getId().setByteArrayValue(keyId.getBytes());

            // key usage properties
            if (mechInfo != null) {
                // Labels are set only in this branch, and findKeyPair matches on both CKA_ID and
                // CKA_LABEL.
                pubKeyTempl.getLabel().setCharArrayValue(keyId.toCharArray());
                pubKeyTempl.getVerify().setBooleanValue(mechInfo.isVerify());
                pubKeyTempl.getVerifyRecover().setBooleanValue(mechInfo.isVerifyRecover());
                pubKeyTempl.getEncrypt().setBooleanValue(mechInfo.isEncrypt());
                pubKeyTempl.getDerive().setBooleanValue(mechInfo.isDerive());
                pubKeyTempl.getWrap().setBooleanValue(mechInfo.isWrap());

                priKeyTempl.getLabel().setCharArrayValue(keyId.toCharArray());
                priKeyTempl.getSign().setBooleanValue(mechInfo.isSign());
                priKeyTempl.getSignRecover().setBooleanValue(mechInfo.isSignRecover());
                priKeyTempl.getDecrypt().setBooleanValue(mechInfo.isDecrypt());
                priKeyTempl.getDerive().setBooleanValue(mechInfo.isDerive());
                priKeyTempl.getUnwrap().setBooleanValue(mechInfo.isUnwrap());
            } else {
                priKeyTempl.getSign().setBooleanValue(true);
                priKeyTempl.getDecrypt().setBooleanValue(true);
                
                pubKeyTempl.getVerify().setBooleanValue(true);
                pubKeyTempl.getEncrypt().setBooleanValue(true);
            }

            //
            // It is not yet defined which type of keys are supported by the module.
            //
            pubKeyTempl.getKeyType().setPresent(false);
            pubKeyTempl.getObjectClass().setPresent(false); // this is automatically set by the PKCS#11 functions

            priKeyTempl.getKeyType().setPresent(false);
            priKeyTempl.getObjectClass().setPresent(false); // this is automatically set by the PKCS#11 functions
            
            // Login comes after every template is built, right before generation, since creating
            // private token objects needs a logged-in user.
            session.login(Session.UserType.USER, pin);
            keyPair = Pkcs11PinFunctions.generateKeyPair(session, Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN), pubKeyTempl,
                    priKeyTempl);
            session.logout();
        } catch (TokenException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new CertificateRuntimeException("error.gen-keypair.gen-failed", ex);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
        return keyPair;
    }

    /**
     * Find a key pair on the device with the given keyId as label and Id
     *
     * @param keyId       keyId
     * @param pin         pin
     * @return KeyPair or null, if not found
     */
    public KeyPair findKeyPair(String keyId, char[] pin) {
        // Looks up the RSA public key whose CKA_ID and CKA_LABEL both equal keyId, then, after
        // login, the RSA private key with the same pair. Returns null when either is missing, so
        // an unpaired public key counts as no key pair.
        KeyPair keyPair = null;
        Session session = null;
        try {
            session = this.token.openSession(true, false, null, null);

            // search public key
            iaik.pkcs.pkcs11.objects.PublicKey publicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
            RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();

            publicKeyTemplate.getId().setByteArrayValue(keyId.getBytes());
            publicKeyTemplate.getLabel().setCharArrayValue(keyId.toCharArray());
            privateKeyTemplate.getId().setByteArrayValue(keyId.getBytes());
            privateKeyTemplate.getLabel().setCharArrayValue(keyId.toCharArray());

            // The public key is searched before login, so it must be visible without login.
            session.findObjectsInit(publicKeyTemplate);
            iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
            session.findObjectsFinal();

            if (objects.length == 1) {
                // search privatekey
                iaik.pkcs.pkcs11.objects.PublicKey publicKey = (iaik.pkcs.pkcs11.objects.PublicKey) objects[0];
                // The PIN is used only when a public key was found; otherwise null is returned
                // without any login.
                session.login(Session.UserType.USER, pin);
                session.findObjectsInit(privateKeyTemplate);
                objects = session.findObjects(1);
                session.findObjectsFinal();
                session.logout();

                if (objects.length == 1) {
                    PrivateKey privateKey = (PrivateKey) objects[0];
                    keyPair = new KeyPair(publicKey, privateKey);
                }
            }
        } catch (TokenException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new CertificateRuntimeException("error.keypair.gen-failed", ex);
        } finally {
            SmartCardTokenManager.closeSession(session);
        }

        return keyPair;
    }

    /**
     * @param data data
     * @param algorithm algorithm
     * @return byte[]
     */
    private byte[] digest(byte[] data, String algorithm) {
        // Hashes data with the named JCA algorithm; an unknown name becomes
        // CertificateRuntimeException.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorithm);
            md.update(data);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CertificateRuntimeException(e.getMessage(), e);
        }
        return md.digest();
    }

    /**
     * Maps each present card's ATR to a PKCS#11 library path, falling back to the configured path
     * and then to asking the user. The set drops duplicates, so several cards of one type load the
     * library once. If ATRs cannot be read at all, the failure is logged and an empty set is
     * returned.
     */
    public Set getLibrariesForAtrs() {
        Set result = new HashSet();
        Set atrs = null;
        try {
            //collecting all available ATRs
            atrs = getTerminalAtrs();
        } catch (CertificateRuntimeException e) {
            LOGGER.error(e.getMessage(), e);
        }
        //collecting the libraries needed to read all the ATRs
        Pkcs11LibraryLocator locator = new Pkcs11LibraryLocator();
        if (atrs != null) {
            for (Object atr : atrs) {
                String libraryName = locator.getLibraryPathByAtr((String) atr);
                if (libraryName != null) {
                    // A locator result of "vm" adds no library for that ATR and asks for none.
                    if (!libraryName.equals("vm")) {
                        result.add(libraryName);
                        LOGGER.info("Add library: " + libraryName);
                    }
                } else {
                    libraryName = AppConfiguration.getPkcs11Path();
                    // An empty configured path counts as absent, so the user is asked; a cancelled
                    // choice (null) just skips that ATR.
                    if (libraryName != null && !libraryName.equalsIgnoreCase("")) {
                        LOGGER.info("Add path to library: " + libraryName);
                        result.add(libraryName);
                    } else {
                        libraryName = DialogUtils.selectLibraryPath();
                        if (libraryName != null) {
                            LOGGER.info("Add chosen library: " + libraryName);
                            result.add(libraryName);
                        } else {
                            LOGGER.error("Choosing library for ATR : " + atr + " canceled by user.");
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tests the security-officer PIN rather than the user PIN. On a token with a protected
     * authentication path, the argument is ignored and null is passed, so the PIN is entered on
     * the reader itself. Returns an empty string on success or the TokenException message.
     */
    public String checkPin(char[] pin) {
        Session session = null;
        try {
            // Read-write, since PKCS#11 does not let the security officer log in while read-only
            // sessions are open.
            session = this.token.openSession(true, true, null, null);
            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(Session.UserType.SO, null);
            } else {
                session.login(Session.UserType.SO, pin);
            }
            session.logout();
            return "";
        } catch (TokenException e) {
            LOGGER.error(e.getMessage());
            return e.getMessage();
        } finally {
            SmartCardTokenManager.closeSession(session);
        }
    }

    /**
     * Scans the cards whose type is cardName and picks the first whose token serial equals
     * serialNumber, ignoring case; its token becomes this.token. Errors are printed and give null.
     */
    public SmartCardManager findCardByNameAndSerial(String cardName, String serialNumber) {
        SmartCardManager manager = null;
        List cards = null;
        try {
            cards = findCards(cardName);
            for (Object card : cards) {
                SmartCardManager smartCardManager = (SmartCardManager) card;
                if (smartCardManager.token.getTokenInfo().getSerialNumber().equalsIgnoreCase(serialNumber)) {
                    this.token = smartCardManager.token;
                    manager = smartCardManager;
                    break;
                }
            }
        } catch (CertificateRuntimeException e) {
            e.printStackTrace();
        } catch (TokenException e) {
            e.printStackTrace();
        } finally {
            // Releases every card except the chosen one. Cards of the chosen card's vendor only
            // have their sessions closed, others are closed fully; when nothing matched, manager
            // is null and every card is closed.
            if (cards != null) {
                for (Object card : cards) {
                    SmartCardManager smartCardManager = (SmartCardManager) card;
                    if (manager != smartCardManager) {
                        if (manager != null && manager.vendor.equals(smartCardManager.vendor)) {
                            try {
                                Pkcs11PinFunctions.closeAllSessions(smartCardManager.token);
                            } catch (Exception ex) {
                                LOGGER.error(ex.getMessage(), ex);
                            }
                        } else {
                            smartCardManager.close();
                        }
                    }
                }
            }
        }
        return manager;
    }

    /**
     * Returns one SmartCardManager per card-present terminal whose ATR maps to name, or to any
     * card type when name is empty.
     */
    public List findCards(String name) {
        List cardsFound = new ArrayList();
        try {
            for (CardTerminal terminal : (List<CardTerminal>) getTerminals()) {
                if (!terminal.getName().trim().contains("Microsoft Virtual Smart")) {
                    // The card is connected only long enough to read its ATR, then disconnected
                    // without a reset.
                    Card card = terminal.connect("*");
                    ATR cardAtr = card.getATR();
                    card.disconnect(false);
                    byte[] bytes = cardAtr.getBytes();
                    StringBuilder atr = new StringBuilder();
                    // The ATR is formatted as upper-case hex, two digits per byte, matching the
                    // strings in AtrCardTypes.
                    for (int i = 0; i < bytes.length; i++) {
                        atr.append(String.format("%02X", bytes[i]));
                    }

                    LOGGER.info("ATR tr is: " + atr);
                    String cardName = getCardNameByAtr(atr.toString());
                    LOGGER.info("Card name is: " + cardName);
                    if (name.equalsIgnoreCase(cardName) || name.equalsIgnoreCase("")) {
                        switch (cardName) {
                        case "gemalto":
                        case "siemens":
                        case "jcop":
                        case "bit4id":
                        case "idemia":
                        case "unknown":
                            // The constructor receives cardsFound and the new object is not kept,
                            // so entries reach the list only through that constructor.
                            new SmartCardManager(cardsFound, terminal.getName().trim(), cardName, atr.toString());
                            break;
                        default:
                            LOGGER.info("There is no card with this name: " + cardName);
                        }

                    }
                }
            }
        } catch (CardException e) {
            // A CardException from any terminal ends the scan; cards found before it are still
            // returned.
            LOGGER.error(e.getMessage(), e);
        }
        return cardsFound;
    }

    /**
     * The first AtrCardTypes list that contains the ATR decides the name, so an ATR present in two
     * lists takes the earlier one. Each name returned here is accepted by the switch in findCards,
     * and an ATR in no list gives "unknown".
     */
    private String getCardNameByAtr(String atr) {
        String cardName;
        if (AtrCardTypes.GEMALTO.contains(atr)) {
            cardName = "gemalto";
        } else if (AtrCardTypes.CRYPTOVISION.contains(atr)) {
            cardName = "jcop";
        } else if (AtrCardTypes.SIEMENS.contains(atr)) {
            cardName = "siemens";
        } else if (AtrCardTypes.BIT4ID.contains(atr)) {
            cardName = "bit4id";
        } else if (AtrCardTypes.IDEMIA.contains(atr)) {
            cardName = "idemia";
        } else {
            cardName = "unknown";
            LOGGER.info("getCardNameByATR return unknown!");
        }
        return cardName;
    }

    /**
     * Generate a key pair with the given id unless one already exists
     */
    public void ensureKeyPair(String keyId, char[] pin, Integer keySize) {
        // Generate a new keypair
        KeyPair keyPair = findKeyPair(keyId, pin);
        // The same find-or-generate step as in createCsr, without building a request. The pair is
        // not returned, so callers look it up again by keyId.
        if (keyPair == null) {
            keyPair = generateKeyPair(keyId, pin, keySize);
            LOGGER.info("New keypair generated");
        } else {
            LOGGER.info("Keypair already generated");
        }
    }

}
