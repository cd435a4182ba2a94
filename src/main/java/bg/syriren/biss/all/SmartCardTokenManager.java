/*
 * Finds the PKCS#11 token that holds a given X.509 certificate, then uses that token to check
 * PINs, sign, generate RSA key pairs, build PKCS#7 signatures and PKCS#10 requests, and replace
 * certificates. The module and token fields are the state these operations share. A load method,
 * findCard or setToken must set token before any operation that opens a session, and release
 * closes the token's sessions and finalizes the module. Card readers are reached through
 * javax.smartcardio to read ATRs, and collectLibraries turns those ATRs into the library paths
 * that the module-scanning methods take. Most token failures become CertificateRuntimeException,
 * while a few expected PKCS#11 error codes are only logged or ignored.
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
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import java.util.Iterator;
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
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.springframework.lang.NonNull;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class SmartCardTokenManager {

    private static final Logger LOG = LogManager.getLogger(SmartCardTokenManager.class.getName());
    private static final String MICROSOFT_VIRTUAL_SMART_CARD = "Microsoft Virtual Smart Card";
    /**
     * These error names are compared with TokenException messages, in some places exactly and in
     * others ignoring case.
     */
    private static final String TOKEN_NOT_RECOGNIZED = "CKR_TOKEN_NOT_RECOGNIZED";
    private static final String CRYPTOKI_ALREADY_INITIALIZED = "CKR_CRYPTOKI_ALREADY_INITIALIZED";
    private static final String MECHANISM_INVALID = "CKR_MECHANISM_INVALID";
    /**
     * Holds the library loaded by the most recent scan. loadTokenForCertificate,
     * loadTokenFromModules and collectCertificates set it, and release finalizes it.
     * findModuleForCertificate works with a local module instead.
     */
    private Module module;
    /**
     * Used by every method that opens a session. It is null until a load method, findCard or
     * setToken sets it, and those session methods use it without a null check.
     */
    private Token token;

    /**
     * Initializes the library through Pkcs11PinFunctions. A token that is not recognized, or a
     * library that is already initialized, is expected and is not logged. Any other failure is
     * logged but not thrown, so the caller carries on.
     */
    private void initializeModule(Module module) {
        try {
            Pkcs11PinFunctions.initialize(module);
        } catch (TokenException e) {
            if (!e.getMessage().equalsIgnoreCase(TOKEN_NOT_RECOGNIZED)
                    && !e.getMessage().equalsIgnoreCase(CRYPTOKI_ALREADY_INITIALIZED)) {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Loads the PKCS#11 library at certPath and keeps, as token, the first token holding a
     * certificate object whose value equals the DER encoding of signingCertificate byte for byte.
     * Unlike loadTokenFromModules, finding nothing is an error here.
     */
    public void loadTokenForCertificate(String certPath, X509Certificate signingCertificate) {
        // Cleared first so that a token left from an earlier call cannot pass the null check at
        // the end.
        token = null;
        try {
            module = Module.getInstance(certPath);
            initializeModule(module);
            // true asks only for slots that have a token present.
            Slot[] slots = module.getSlotList(true);
            LOG.info("Slot size: " + slots.length);
            for (Slot slot : slots) {
                LOG.info("Slot description: " + slot.getSlotInfo().getSlotDescription().trim());
                // Slots of the virtual smart card reader are skipped, as are slots whose getToken
                // returns null.
                if (!slot.getSlotInfo().getSlotDescription().contains(MICROSOFT_VIRTUAL_SMART_CARD) && slot.getToken() != null) {
                    LOG.warn("CerONE ->" + signingCertificate.getIssuerX500Principal().getName() + "+ Module lib descr: " + module.getInfo().getLibraryDescription() + " slots->" + slot.getSlotInfo().getSlotDescription().trim());
                    try {
                        Session session = slot.getToken().openSession(true, false, null, null);
                        X509PublicKeyCertificate template = new X509PublicKeyCertificate();
                        // Searching on CKA_VALUE alone matches the certificate by its exact
                        // encoding, so a certificate with the same subject but a different serial
                        // does not match.
                        template.getValue().setByteArrayValue(signingCertificate.getEncoded());
                        session.findObjectsInit(template);
                        // Fetches at most one handle, because one hit is enough.
                        iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
                        session.findObjectsFinal();
                        // The search is finalized and the session closed before the token is kept,
                        // so the probe leaves no session open.
                        session.closeSession();
                        if (objects.length == 1) {
                            token = slot.getToken();
                            break;
                        }
                    } catch (TokenException e) {
                        LOG.warn("The error is: CKR_TOKEN_NOT_RECOGNIZED");
                        // Only an unrecognized token is skipped; any other token error aborts the
                        // whole scan.
                        if (!e.getMessage().equals(TOKEN_NOT_RECOGNIZED)) {
                            throw new CertificateRuntimeException(e);
                        }
                    }
                }
            }
        } catch (IOException | TokenException | CertificateEncodingException e) {
            LOG.error(e.getMessage(), e);
            // A library that is already initialized is tolerated; control then reaches the null
            // check below, which decides the outcome.
            if (!e.getMessage().equals(CRYPTOKI_ALREADY_INITIALIZED)) {
                throw new CertificateRuntimeException(e);
            }
        }
        if (token == null) {
            throw new CertificateRuntimeException("error.token-not-found");
        }
    }

    /**
     * Tries each library path in turn, casting the raw Set elements to String, and stops at the
     * first slot whose token holds signingCertificate, leaving module and token pointing at it. If
     * no library matches, the method returns normally with token null, so callers must check token
     * themselves.
     */
    public void loadTokenFromModules(final Set libraries, final X509Certificate signingCertificate) {
        for (final Object library : libraries) {
            try {
                final String path = (String) library;
                module = Module.getInstance(path);
                initializeModule(module);
                final Slot[] slots = module.getSlotList(true);
                for (final Slot slot : slots) {
                    LOG.info("readerNameInSet is: " + slot.getSlotInfo().getSlotDescription().trim());
                    if (!slot.getSlotInfo().getSlotDescription().contains(MICROSOFT_VIRTUAL_SMART_CARD) && slot.getToken() != null) {
                        // findCertificateToken turns token errors into null, so one failing slot
                        // does not stop the scan of the others.
                        this.token = findCertificateToken(signingCertificate, module, slot);
                        if (this.token != null) {
                            // The finally block still runs on this return, but token is now set,
                            // so the matching module stays loaded.
                            return;
                        }
                    }
                }
            } catch (IOException | TokenException e) {
                LOG.error(e.getMessage(), e);
                if (!e.getMessage().equals(CRYPTOKI_ALREADY_INITIALIZED)) {
                    throw new CertificateRuntimeException(e);
                }
            } finally {
                if (token == null) {
                    release();
                }
            }
        }
    }

    /**
     * Probes one slot with the same CKA_VALUE search as loadTokenForCertificate. Returns the
     * slot's token on a hit, and null on a miss or on any token or encoding error.
     */
    private Token findCertificateToken(X509Certificate signingCertificate, Module module, Slot slot) {
        try {
            LOG.warn("Certssss ->" + signingCertificate.getIssuerX500Principal().getName() + "+ Module lib descr: " + module.getInfo().getLibraryDescription() + " slots->" + slot.getSlotInfo().getSlotDescription().trim());
            Session session = slot.getToken().openSession(true, false, null, null);
            X509PublicKeyCertificate template = new X509PublicKeyCertificate();
            template.getValue().setByteArrayValue(signingCertificate.getEncoded());
            session.findObjectsInit(template);
            iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
            session.findObjectsFinal();
            session.closeSession();
            if (objects.length == 1) {
                LOG.warn("Defind module + token with:" + "Certssss ->" + signingCertificate.getIssuerX500Principal().getName() + "+ Module lib descr: " + module.getInfo().getLibraryDescription() + " slots->" + slot.getSlotInfo().getSlotDescription().trim());
                return slot.getToken();
            }
            return null;
        } catch (TokenException | CertificateEncodingException e) {
            LOG.warn("Error in getCertToken !");
            // The two expected codes are not logged in full; every other error is logged with its
            // stack trace.
            if (!e.getMessage().equalsIgnoreCase(TOKEN_NOT_RECOGNIZED) && !e.getMessage().equalsIgnoreCase(CRYPTOKI_ALREADY_INITIALIZED)) {
                LOG.error(e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Gathers, as parsed X509Certificate objects, the certificates found on every non-virtual slot
     * of every library in the set. A token or IO error for one library is logged and the next
     * library is tried, so the result may be partial or empty. Certificate.equals compares
     * encodings, so a certificate seen through two libraries is kept once.
     */
    public Set collectCertificates(final Set libraries) {
        final Set<X509Certificate> certificates = new HashSet<>();
        for (final Object library : libraries) {
            try {
                final String path = (String) library;
                module = Module.getInstance(path);
                this.initializeModule(this.module);
                final Slot[] slots = this.module.getSlotList(true);
                for (final Slot slot : slots) {
                    if (!slot.getSlotInfo().getSlotDescription().contains(MICROSOFT_VIRTUAL_SMART_CARD)) {
                        LOG.info("getCertificates readerNameIn is: " + slot.getSlotInfo().getSlotDescription().trim());
                        if (slot.getToken() != null) {
                            addCertificatesFromSlot(certificates, slot);
                        }
                    }
                }
            } catch (IOException | TokenException e) {
                LOG.error(e.getMessage());
            } finally {
                try {
                    module.finalize(null);
                } catch (Exception ex) {
                    //ignore this
                }
            }
        }
        return certificates;
    }


    /**
     * Adds the certificates found on the token of the given slot to the given set.
     * Token errors are logged and not rethrown.
     */
    private void addCertificatesFromSlot(Set<X509Certificate> certificates, Slot slot) {
        Session session = null;
        try {
            // A read-only session is enough, because certificates are public objects that can be
            // read without login.
            session = slot.getToken().openSession(true, false, null, null);
            // A template with nothing set beyond its object type matches every X.509 certificate
            // object the session can see.
            session.findObjectsInit(new X509PublicKeyCertificate());
            // Only one findObjects call is made, so at most ten certificates are read from a slot.
            iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(10);
            for (iaik.pkcs.pkcs11.objects.Object object : objects) {
                // An unparsable value makes toCertificate throw CertificateRuntimeException. That
                // is not caught here or in collectCertificates, so it ends the whole collection.
                certificates.add(toCertificate(object));
            }
            session.findObjectsFinal();
            session.closeSession();
        } catch (TokenException e) {
            LOG.error("Error in getCerts!!!!" + e.getMessage());
            // The full stack trace is logged only for codes other than the two expected ones.
            if (!"CKR_TOKEN_NOT_RECOGNIZED".equalsIgnoreCase(e.getMessage()) && !"CKR_CRYPTOKI_ALREADY_INITIALIZED".equalsIgnoreCase(e.getMessage())) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Sets the current token
     */
    public void setToken(Token token) {
        this.token = token;
    }

    /**
     * Closes the token's sessions and finalizes the pkcs11 library
     */
    public void release() {
        // Sessions are closed before the module is finalized. Each step catches its own failure,
        // so a failed close still lets finalize run.
        if (token != null) {
            try {
                Pkcs11PinFunctions.closeAllSessions(token);
            } catch (Exception e) {
                LOG.error("Token closeAllSessions error: " + e.getMessage());
            }
        }
        if (module != null) {
            try {
                module.finalize(null);
            } catch (Exception e) {
                LOG.error("Module finalize error: " + e.getMessage());
            }
        }

    }

    /**
     * Closes the session a method opened, if it got one; a failure is only logged. The other card
     * classes close theirs here too.
     */
    static void closeSession(Session session) {
        if (session != null) {
            try {
                session.closeSession();
            } catch (TokenException e) {
                LOG.warn("Failed to close session: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Tries a user login with PIN and reports the outcome as text: an empty string on success,
     * otherwise the TokenException message.
     */
    public String checkPin(char[] PIN) {
        Session session = null;
        try {
            session = token.openSession(true, false, null, null);
            try {
                session.login(true, PIN);
            } catch (TokenException e) {
                // A session that is already logged in counts as a valid PIN. The logout that
                // follows still ends that login.
                if (!"CKR_USER_ALREADY_LOGGED_IN".equals(e.getMessage())) {
                    throw e;
                }
            }
            session.logout();
        } catch (TokenException e) {
            LOG.error("PIN authentication check failed: " + e.getMessage(), e);
            return e.getMessage();
        } finally {
            if (session != null) {
                try {
                    // Closed here directly rather than through closeSession, with the same
                    // behaviour of logging a failure and carrying on.
                    session.closeSession();
                } catch (TokenException e) {
                    LOG.warn("Failed to close session: " + e.getMessage(), e);
                }
            }
        }
        return "";
    }

    /**
     * Boolean form of the PIN check: true when both login and logout succeed. Unlike checkPin, a
     * token that is already logged in counts as a failure here, and the error text is only logged.
     */
    public boolean isPinValid(char[] PIN) {
        Session session = null;
        try {
            session = token.openSession(true, false, null, null);
            session.login(true, PIN);
            session.logout();
        } catch (TokenException e) {
            LOG.error(e.getMessage());
            return false;
        } finally {
            closeSession(session);
        }
        return true;
    }

    /**
     * Parses the CKA_VALUE bytes of a certificate object as X.509. The object must be an
     * X509PublicKeyCertificate; otherwise the cast throws ClassCastException, which is not
     * wrapped.
     */
    public X509Certificate toCertificate(iaik.pkcs.pkcs11.objects.Object object) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream in = new ByteArrayInputStream(((X509PublicKeyCertificate) object).getValue().getByteArrayValue());
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(in);
            in.close();
            return certificate;
        } catch (CertificateException | IOException e) {
            LOG.error(e.getMessage());
            throw new CertificateRuntimeException(e);
        }
    }

    /**
     * Collects the ATR hex strings of all readers with a card present, except the virtual smart
     * card reader. A failure whose message is exactly "connect() failed" skips that reader; any
     * other failure aborts. Two cards with the same ATR give one entry.
     */
    public Set getTerminalAtrs() {
        final Set atrs = new HashSet();
        for (Object o : terminalList()) {
            final CardTerminal terminal = (CardTerminal) o;
            if (!terminal.getName().contains(MICROSOFT_VIRTUAL_SMART_CARD)) {
                try {
                    atrs.add(readAtr(terminal));
                } catch (CertificateRuntimeException ex) {
                    if (!"connect() failed".equalsIgnoreCase(ex.getMessage())) {
                        throw ex;
                    }
                }
            }
        }
        return atrs;
    }

    /**
     * Returns the ATR of the first card-present reader whose name contains readerName, or null
     * when none does. A connect failure is thrown, not skipped.
     */
    private String findAtrByTerminalName(String readerName) {
        for (Object o : terminalList()) {
            CardTerminal terminal = (CardTerminal) o;
            if (terminal.getName().contains(readerName)) {
                return readAtr(terminal);
            }
        }
        return null;
    }

    private String readAtr(CardTerminal terminal) {
        LOG.info("Trying to connect to terminal: " + terminal.getName());
        String atr;
        try {
            // "*" lets the reader choose any protocol; the card is held only long enough to read
            // its ATR.
            Card card = terminal.connect("*");
            atr = SystemUtils.bytesToHex(card.getATR().getBytes());
            // false disconnects without resetting the card.
            card.disconnect(false);
        } catch (CardException e) {
            if (e.getMessage().equalsIgnoreCase("connect() failed")) {
                LOG.info("Connection to terminal: " + terminal.getName() + " failed!");
            }
            throw new CertificateRuntimeException(e);
        }
        return atr;
    }

    /**
     * Allows two attempts in total: after the first failure the PC/SC context is reset and the
     * list is tried once more.
     */
    private List terminalList() {
        return listTerminals(2);
    }

    /**
     * Lists readers with a card present, retrying after a context reset while count allows. With
     * count 2, the first CardException lowers count to 1, resets and recurses; a second failure
     * lowers it to 0 and throws CertificateRuntimeException. A failed reset is only logged, and
     * the retry still happens.
     */
    private List listTerminals(int count) {
        List terminals;
        try {
            // Only readers in the CARD_PRESENT state are returned, so empty readers never reach
            // the ATR or card code.
            terminals = TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT);
            LOG.info("Terminals list size.................{}", terminals.size());
        } catch (CardException e) {
            LOG.error("Getting terminals failed. {}", e.getMessage(), e);
            if (--count > 0) {
                try {
                    resetTerminalContext();
                } catch (Exception ex) {
                    LOG.error("Error in terminal reset operation {}", ex.getMessage(), ex);
                }
                terminals = listTerminals(count);
            } else {
                throw new CertificateRuntimeException(e);
            }
        }
        return terminals;
    }

    /**
     * Replaces the PC/SC context that the JDK smartcardio provider keeps in a static field of
     * PCSCTerminals, and clears the provider's cached terminal map, so that the next list call
     * runs against a fresh context. All of this goes through reflection on JDK-internal classes,
     * so their fields and methods must be accessible at run time.
     */
    private void resetTerminalContext() {
        try {
            LOG.info("Terminal reset operation start.");
            Class<?> terminalClazz = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field contextIdField = terminalClazz.getDeclaredField("contextId");
            contextIdField.setAccessible(true);
            // contextId is static, so the object passed to getLong is ignored. A value of 0 means
            // no context was established, and nothing is reset.
            long contextId = contextIdField.getLong(terminalClazz);
            if (contextId != 0L) {
                Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
                Method scardEstablishContextMethod = pcsc.getDeclaredMethod("SCardEstablishContext", int.class);
                scardEstablishContextMethod.setAccessible(true);
                Field scard_scope_userField = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                scard_scope_userField.setAccessible(true);
                Integer scard_scope_user = scard_scope_userField.getInt(pcsc);
                // Creates a new context with user scope through the provider's
                // SCardEstablishContext and stores it back in the static field.
                contextId = (Long) scardEstablishContextMethod.invoke(pcsc, scard_scope_user);
                contextIdField.setLong(terminalClazz, contextId);
                TerminalFactory factory = TerminalFactory.getDefault();
                CardTerminals terminals = factory.terminals();
                Field mapField = terminalClazz.getDeclaredField("terminals");
                mapField.setAccessible(true);
                Class<?> mapClazz = Class.forName("java.util.Map");
                Method clearMethod = mapClazz.getDeclaredMethod("clear");
                // Clearing the map held in the terminals field drops the reader objects made under
                // the old context.
                clearMethod.invoke(mapField.get(terminals));
            }
            LOG.info("Terminal reset operation done.");
        } catch (Throwable e) {
            // Every failure, checked ones included, is rethrown unchanged without wrapping.
            // listTerminals catches it as an Exception and only logs it.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Signs dataToBeSigned with the private key whose modulus matches signingCertificate. The
     * CKM_SHAx_RSA_PKCS mechanisms hash on the token, so the input is the raw data, not a digest;
     * for example "SHA256" selects CKM_SHA256_RSA_PKCS.
     */
    public byte[] sign(byte[] dataToBeSigned, X509Certificate signingCertificate, String signatureAlgorithm, char[] PIN) {
        Session session = null;
        byte[] signature = null;
        // Computed before any session opens. An unknown name gives -1, which is still passed to
        // Mechanism.get below.
        long signAlg = mechanismForHash(signatureAlgorithm);
        try {
            session = token.openSession(true, false, null, null);
            // The private key is a private object, so login must come before
            // findPrivateKeyInSession searches for it.
            session.login(true, PIN);
            LOG.info("sign alg" + signAlg);
            LOG.info("Mechanism.get(signAlg)" + Mechanism.get(signAlg));
            Pkcs11PinFunctions.signInit(session, Mechanism.get(signAlg), findPrivateKeyInSession(session, signingCertificate));
            signature = session.sign(dataToBeSigned);
        } catch (TokenException e) {
            LOG.warn("Error in sign !");
            if (e.getMessage().equalsIgnoreCase(MECHANISM_INVALID)) {
                LOG.error("Invalid hash mechanism:" + Mechanism.get(signAlg));
                throw new CertificateRuntimeException(e);
            } else if (!e.getMessage().equalsIgnoreCase(TOKEN_NOT_RECOGNIZED) && !e.getMessage().equalsIgnoreCase(CRYPTOKI_ALREADY_INITIALIZED)) {
                LOG.warn("Signing failed: {}", e.getMessage());
                LOG.debug("Signing error detail", e);
                throw new CertificateRuntimeException(e);
            }
        } finally {
            if (session != null) {
                try {
                    // The nested try makes closeSession run even when logout fails; either failure
                    // is then only logged.
                    try {
                        session.logout();
                    } finally {
                        session.closeSession();
                    }
                } catch (TokenException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
        return signature;
    }

    /**
     * Replaces oldCertificate on the token with newCertificate. The old object's label and ID are
     * kept so that the new certificate stays linked to the same key pair. The session is
     * read-write because objects are created and destroyed.
     */
    public void renewCertificate(final X509Certificate oldCertificate, final X509Certificate newCertificate, char[] PIN) {
        Session session = null;
        try {
            session = token.openSession(true, true, null,null);
            X509PublicKeyCertificate oldCertificateObject = new X509PublicKeyCertificate();
            oldCertificateObject.getValue().setByteArrayValue(oldCertificate.getEncoded());
            session.findObjectsInit(oldCertificateObject);
            iaik.pkcs.pkcs11.objects.Object[] oldCertificateObjects = session.findObjects(1);
            session.findObjectsFinal();
            // This not-found exception is a CertificateRuntimeException, which the catch below
            // does not list, so it reaches the caller unwrapped and with its own message key.
            if (oldCertificateObjects.length != 1) {
                LOG.error("Old certificate was not found");
                throw new CertificateRuntimeException("error.renew.cert-not-found");
            }
            iaik.pkcs.pkcs11.objects.Object oldCertObject = oldCertificateObjects[0];
            X509PublicKeyCertificate oldCertificateObj = (X509PublicKeyCertificate) oldCertObject;
            X509PublicKeyCertificate newCertificateObject = new X509PublicKeyCertificate();
            newCertificateObject.getToken().setBooleanValue(true);
            newCertificateObject.getPrivate().setBooleanValue(false);
            newCertificateObject.getLabel().setCharArrayValue(oldCertificateObj.getLabel().getCharArrayValue());
            newCertificateObject.getId().setByteArrayValue(oldCertificateObj.getId().getByteArrayValue());
            newCertificateObject.getSubject().setByteArrayValue(newCertificate.getSubjectX500Principal().getEncoded());
            newCertificateObject.getIssuer().setByteArrayValue(newCertificate.getIssuerX500Principal().getEncoded());
            // BigInteger.toByteArray gives the two's-complement form, so a serial whose top bit is
            // set gains a leading zero byte; for example, 128 becomes 00 80.
            newCertificateObject.getSerialNumber().setByteArrayValue(newCertificate.getSerialNumber().toByteArray());
            newCertificateObject.getValue().setByteArrayValue(newCertificate.getEncoded());
            // Login comes after the lookup because the certificate is a public object. Creating
            // and destroying objects use the logged-in read-write session opened above; the old
            // certificate goes only once the new one is on the token.
            session.login(true, PIN);
            session.createObject( newCertificateObject);
            LOG.info("New certificate created");
            session.destroyObject(oldCertObject);
            LOG.info("Old certificate destroyed");
            session.logout();
        } catch (TokenException | CertificateEncodingException e) {
            LOG.info(e.getMessage());
            throw new CertificateRuntimeException("error.renew.failed", e);
        } finally {
            closeSession(session);
        }
    }

    /**
     * Stores newCertificate next to the key pair it was issued for, then removes oldCertificate
     * and the old keys. The new key pair must already be on the token: it is found by matching its
     * public key modulus with the certificate's, and its label and ID become the certificate's.
     */
    public void rekeyCertificate(X509Certificate oldCertificate, X509Certificate newCertificate, char[] PIN) {
        Session session = null;
        try {
            session = token.openSession(true, true, null,null);
            BigInteger newCertModul = ((RSAPublicKey) newCertificate.getPublicKey()).getModulus();
            // CKA_MODULUS holds the unsigned big-endian value, so the extra sign byte that
            // BigInteger.toByteArray can add must not be in the template.
            byte[] modul = Util.unsignedBigIntergerToByteArray(newCertModul);
            iaik.pkcs.pkcs11.objects.RSAPublicKey publicKey = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
            publicKey.getModulus().setByteArrayValue(modul);
            session.findObjectsInit(publicKey);
            iaik.pkcs.pkcs11.objects.Object[] foundPublicKey = session.findObjects(1);
            if (foundPublicKey.length != 1) {
                throw new CertificateRuntimeException("error.keypair.not-found");
            }
            iaik.pkcs.pkcs11.objects.Object publicKeyObject = foundPublicKey[0];
            session.findObjectsFinal();
            publicKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) publicKeyObject;
            X509PublicKeyCertificate newCertificateObject = new X509PublicKeyCertificate();
            newCertificateObject.getToken().setBooleanValue(true);
            newCertificateObject.getPrivate().setBooleanValue(false);
            newCertificateObject.getLabel().setCharArrayValue(publicKey.getLabel().getCharArrayValue());
            newCertificateObject.getId().setByteArrayValue(publicKey.getId().getByteArrayValue());
            newCertificateObject.getSubject().setByteArrayValue(newCertificate.getSubjectX500Principal().getEncoded());
            newCertificateObject.getIssuer().setByteArrayValue(newCertificate.getIssuerX500Principal().getEncoded());
            newCertificateObject.getSerialNumber().setByteArrayValue(newCertificate.getSerialNumber().toByteArray());
            newCertificateObject.getValue().setByteArrayValue(newCertificate.getEncoded());
            session.login(true, PIN);
            session.createObject(newCertificateObject);
            LOG.info("New certificate created");
            // The caller's logged-in session is passed on, so replaceCertificateObjects neither
            // opens nor closes a session of its own.
            replaceCertificateObjects(session, oldCertificate, PIN);
            session.logout();
        } catch (TokenException | CertificateException | CertificateRuntimeException e) {
            LOG.error(e.getMessage());
            throw new CertificateRuntimeException("error.rekey.failed", e);
        } finally {
            closeSession(session);
        }
    }

    /**
     * Destroys oldCertificate and then, where it can, the RSA public and private keys with the
     * same modulus. With a null session it opens, logs into and closes its own read-write session.
     * A session passed in must already be logged in and writable.
     */
    public void replaceCertificateObjects(Session session, X509Certificate oldCertificate, char[] PIN) {
        boolean closeSession = session == null;
        try {
            if (closeSession) {
                session = token.openSession(true, true, null, null);
                session.login(true, PIN);
            }
            X509PublicKeyCertificate oldCertificateObject = new X509PublicKeyCertificate();
            oldCertificateObject.getValue().setByteArrayValue(oldCertificate.getEncoded());
            session.findObjectsInit(oldCertificateObject);
            iaik.pkcs.pkcs11.objects.Object[] oldCertificateObjects = session.findObjects(1);
            session.findObjectsFinal();
            if (oldCertificateObjects.length != 1) {
                throw new CertificateRuntimeException("error.rekey.cert-not-found");
            }
            iaik.pkcs.pkcs11.objects.Object oldCertObject = oldCertificateObjects[0];
            // Parsed before the object is destroyed, because the old modulus is needed afterwards
            // to find the old keys.
            X509Certificate oldX509Certificate = toCertificate(oldCertObject);

            session.destroyObject(oldCertObject);
            LOG.info("Old certificate destroyed");

            // Clean old key pair from token
            try {
                BigInteger oldCertModule = ((RSAPublicKey) oldX509Certificate.getPublicKey()).getModulus();
                byte[] oldModule = Util.unsignedBigIntergerToByteArray(oldCertModule);

                iaik.pkcs.pkcs11.objects.RSAPublicKey oldPublicKey = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
                oldPublicKey.getModulus().setByteArrayValue(oldModule);
                session.findObjectsInit(oldPublicKey);
                // findObjects returns an empty array when nothing matches, so [0] throws. The
                // catch below turns that, like any other failure here, into a warning, and the
                // certificate stays removed.
                iaik.pkcs.pkcs11.objects.Object publicKeyObject = session.findObjects(1)[0];
                session.findObjectsFinal();
                session.destroyObject(publicKeyObject);
                LOG.info("Old public key destroyed");

                RSAPrivateKey oldPrivateKey = new RSAPrivateKey();
                oldPrivateKey.getModulus().setByteArrayValue(oldModule);
                session.findObjectsInit(oldPrivateKey);
                iaik.pkcs.pkcs11.objects.Object privateKeyObject = session.findObjects(1)[0];
                session.findObjectsFinal();
                session.destroyObject(privateKeyObject);
                LOG.info("Old private key destroyed");
            } catch (Exception e) {
                LOG.warn("Old public or private key was not destroyed!");
                LOG.warn(e.getMessage());
            }

            if (closeSession) {
                session.logout();
                session.closeSession();
            }
        } catch (TokenException | CertificateException | CertificateRuntimeException e) {
            LOG.error(e.getMessage());
            // A CKR_FUNCTION_FAILED message is raised as FunctionFailedException; every other
            // error becomes error.rekey.failed.
            if ("CKR_FUNCTION_FAILED".equals(e.getMessage())) {
                throw new FunctionFailedException(e.getMessage());
            }
            throw new CertificateRuntimeException("error.rekey.failed", e);
        }
    }

    /**
     * Returns the private key object whose modulus equals that of signingCertificate. It logs in
     * first, because private keys are not visible before login. The session that found the object
     * is closed before the method returns.
     */
    public PrivateKey findPrivateKey(X509Certificate signingCertificate, char[] PIN) {
        Session session = null;
        try {
            session = token.openSession(true, false, null,null );
            BigInteger signCertModule = ((RSAPublicKey) signingCertificate.getPublicKey()).getModulus();
            byte[] modul = Util.unsignedBigIntergerToByteArray(signCertModule);
            RSAPrivateKey privateKey = new RSAPrivateKey();
            privateKey.getModulus().setByteArrayValue(modul);

            session.login(true, PIN);
            session.findObjectsInit(privateKey);
            iaik.pkcs.pkcs11.objects.Object[] foundPrivateKey = session.findObjects(1);
            if (foundPrivateKey.length != 1) {
                throw new CertificateRuntimeException("error.keypair.not-found");
            }
            PrivateKey foundKey = (PrivateKey) foundPrivateKey[0];
            session.findObjectsFinal();

            session.logout();

            return foundKey;
        } catch (TokenException e) {
            throw new CertificateRuntimeException(e.getMessage(), e);
        } finally {
            closeSession(session);
        }
    }

    /**
     * Does the same modulus search as findPrivateKey, but on a session that the caller owns and
     * has already logged in. It neither logs in nor closes anything.
     */
    private PrivateKey findPrivateKeyInSession(Session session, X509Certificate signingCertificate) {
        BigInteger signCertModule = ((RSAPublicKey) signingCertificate.getPublicKey()).getModulus();
        byte[] modul = Util.unsignedBigIntergerToByteArray(signCertModule);
        RSAPrivateKey privateKey = new RSAPrivateKey();
        privateKey.getModulus().setByteArrayValue(modul);
        try {
            session.findObjectsInit(privateKey);
            iaik.pkcs.pkcs11.objects.Object[] foundPrivateKey = session.findObjects(1);
            if (foundPrivateKey.length != 1) {
                throw new CertificateRuntimeException("error.keypair.not-found");
            }
            PrivateKey foundKey = (PrivateKey) foundPrivateKey[0];
            session.findObjectsFinal();
            return foundKey;
        } catch (TokenException e) {
            throw new CertificateRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Maps a hash name to the PKCS#11 RSA PKCS signature mechanism (CKM_SHAx_RSA_PKCS), -1 if unknown.
     */
    public long mechanismForHash(String signatureAlgorithm) {
        long alg;
        switch (signatureAlgorithm) {
            case "SHA1":
                alg = PKCS11Constants.CKM_SHA1_RSA_PKCS;
                break;
            case "SHA256":
                alg = PKCS11Constants.CKM_SHA256_RSA_PKCS;
                break;
            case "SHA384":
                alg = PKCS11Constants.CKM_SHA384_RSA_PKCS;
                break;
            case "SHA512":
                alg = PKCS11Constants.CKM_SHA512_RSA_PKCS;
                break;
            default:
                alg = -1;
                break;
        }
        return alg;
    }

    /**
     * This method finds a corresponding module for input certificate
     */
    public String findModuleForCertificate(final Set libraries, final X509Certificate signingCertificate) {
        // Returns the first library path whose tokens hold signingCertificate, or null. It works
        // with a local module and finalizes it before returning, leaving the module and token
        // fields untouched, so a caller must load the returned path again.
        for (final Object library : libraries) {
            Module rootModule = null;
            try {
                final String path = (String) library;
                rootModule = Module.getInstance(path);
                initializeModule(rootModule);
                final Slot[] slots = rootModule.getSlotList(true);
                for (final Slot slot : slots) {
                    if (!slot.getSlotInfo().getSlotDescription().contains(MICROSOFT_VIRTUAL_SMART_CARD)) {
                        final Session session = slot.getToken().openSession(true, false, null, null);
                        final X509PublicKeyCertificate template = new X509PublicKeyCertificate();
                        template.getValue().setByteArrayValue(signingCertificate.getEncoded());
                        session.findObjectsInit(template);
                        final iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
                        // An empty result gives null rather than an index error.
                        final iaik.pkcs.pkcs11.objects.Object object = objects.length > 0 ? objects[0] : null;
                        session.findObjectsFinal();
                        session.closeSession();
                        if (object != null) {
                            // Finalized before the early return, since the module is local and no
                            // other code releases it.
                            rootModule.finalize(null);
                            return path;
                        }
                    }
                }
                rootModule.finalize(null);
            } catch (IOException | TokenException | CertificateEncodingException e) {
                LOG.error(e.getMessage(), e);
                if (rootModule != null) {
                    try {
                        rootModule.finalize(null);
                    } catch (TokenException ex) {
                        LOG.error("Module finalize error: " + ex.getMessage());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the token serial as text. A serial that starts with a control character (code below
     * 0x20) is treated as binary: its ISO-8859-1 bytes, which map one to one to the characters,
     * are turned into hex, characters 2 to 17 of that hex are kept, and the result is upper-cased.
     */
    public String getTokenSerial() {
        String serial;
        try {
            String tokenSerial = token.getTokenInfo().getSerialNumber();
            char[] val = tokenSerial.toCharArray();
            if (tokenSerial.length() > 0 && val[0] < 0x20) {
                byte[] bytes = tokenSerial.getBytes(StandardCharsets.ISO_8859_1);
                // With two hex digits per byte, a 10-byte serial gives 20 digits. The first byte's
                // two digits and the last byte's two are dropped, which leaves bytes 1 to 8. Fewer
                // than 9 bytes make substring throw.
                serial = SystemUtils.bytesToHex(bytes).substring(2, 18).toUpperCase();
            } else {
                serial = token.getTokenInfo().getSerialNumber();
            }
        } catch (TokenException e) {
            throw new CertificateRuntimeException(e.getMessage(), e);
        }
        return serial;
    }

    /**
     * cert - signing certificate
     * input - the data to be signed
     * hashAlgorithm - the digest algorithm name
     * mechanism - the PKCS#11 signature mechanism
     * pin - the pin of the token to sign with
     */
    public byte[] createPkcs7(final X509Certificate cert, final byte[] input, final String hashAlgorithm, long mechanism, final char[] pin) {
        Session session = null;
        try {
            // hashAlgorithm must be a name that both AlgorithmId.get and MessageDigest.getInstance
            // accept, such as "SHA-256". The same value names the digest in the SignerInfo.
            final AlgorithmId alg = AlgorithmId.get(hashAlgorithm);
            final ByteArrayOutputStream bo = new ByteArrayOutputStream();
            final DerOutputStream derOut = new DerOutputStream(bo.size());
            final AlgorithmId[] digestAlgorithmIds = new AlgorithmId[1];
            digestAlgorithmIds[0] = alg;
            // The three signed attributes are the content type (data), the signing time (now) and
            // the digest of input. The signature covers these attributes, not input itself.
            final PKCS9Attribute[] attributes = new PKCS9Attribute[3];
            attributes[0] = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID);
            attributes[1] = new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date());
            attributes[2] = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digest(input, hashAlgorithm));
            final PKCS9Attributes authenticatedAttributes = new PKCS9Attributes(attributes);
            session = this.token.openSession(true, false, null, null);
            session.login(true, pin);
            // mechanism is applied to the attribute encoding, so a hashing mechanism such as
            // CKM_SHA256_RSA_PKCS pairs with hashAlgorithm "SHA-256".
            Pkcs11PinFunctions.signInit(session, Mechanism.get(mechanism), this.findPrivateKeyInSession(session, cert));
            // The DER encoding of the attribute set is what gets signed. The SignerInfo below
            // carries the same attributes object, so a verifier rebuilds the same bytes.
            final byte[] encodedAttributes = authenticatedAttributes.getDerEncoding();
            session.signUpdate(encodedAttributes, 0, encodedAttributes.length);
            // 0 lets the wrapper take the length the library reports
            final byte[] signatureValue = session.signFinal(0);
            session.logout();
            // The data is embedded, so the result is an attached signature.
            final ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString, input));
            final X509Certificate[] certs = new X509Certificate[1];
            certs[0] = cert;
            final BigInteger serialNumber = cert.getSerialNumber();
            final SignerInfo[] signerInfos = new SignerInfo[1];
            // The signer is identified by issuer and serial number. RSAEncryption marks the
            // signature value as RSA over the digest of the attributes.
            signerInfos[0] = new SignerInfo(new X500Name(cert.getIssuerDN().getName()), serialNumber, alg, authenticatedAttributes, new AlgorithmId(AlgorithmId.RSAEncryption_oid), signatureValue, null);
            final PKCS7 p7 = new PKCS7(digestAlgorithmIds, contentInfo, certs, signerInfos);
            p7.encodeSignedData(derOut);
            return derOut.toByteArray();
        } catch (IOException | NoSuchAlgorithmException | TokenException e) {
            LOG.error(e.getMessage());
            LOG.error("Signing pkcs7 failed : ", e);
            throw new CertificateRuntimeException("error.pkcs7.create-failed", e);
        } finally {
            closeSession(session);
        }
    }

    /**
     * Label-based entry point. The label itself becomes the key ID, because resolveKeyId returns a
     * given keyId unchanged.
     */
    public byte[] createCsrForLabel(String label, long mechanism, String signatureAlgorithm, char[] PIN, Integer keySize) {
        return createCsr(null, label, mechanism, signatureAlgorithm, PIN, keySize);
    }

    /**
     * Certificate-based entry point. The key ID is a SHA-1 hex value of the certificate's issuer,
     * serial and expiry, so the same certificate always maps to the same key pair.
     */
    public byte[] createCsrForCertificate(X509Certificate certificate, long mechanism, String signatureAlgorithm, char[] PIN, Integer keySize) {
        return createCsr(certificate, null, mechanism, signatureAlgorithm, PIN, keySize);
    }

    /**
     * Builds a DER-encoded PKCS#10 request for the key pair under the resolved key ID, generating
     * the pair only when findKeyPair finds none. The subject is fixed except for the CN, which
     * joins the token's manufacturer ID, the serial from getTokenSerial and today's date in
     * dd-MM-yyyy form. The request is signed on the token through Pkcs10Signer.
     */
    public byte[] createCsr(X509Certificate certificate, String label, long mechanism, String signatureAlgorithm,
                            char[] PIN, Integer keySize) {
        try {
            String keyLabel = resolveKeyId(certificate, label);
            KeyPair generatedKeys = findKeyPair(keyLabel, PIN);
            if (generatedKeys == null) {
                generatedKeys = generateKeyPair(keyLabel, PIN, keySize);
                LOG.info("New keypair generated");
            } else {
                LOG.info("Keypair already generated");
            }
            iaik.pkcs.pkcs11.objects.RSAPublicKey publicKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) generatedKeys.getPublicKey();
            // The token returns the modulus and exponent as unsigned bytes, so signum 1 keeps a
            // set top bit from making them negative.
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(
                    new BigInteger(1, publicKey.getModulus().getByteArrayValue()),
                    new BigInteger(1, publicKey.getPublicExponent().getByteArrayValue()));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPublicKey rsaKey = (RSAPublicKey) kf.generatePublic(rsaPublicKeySpec);
            LOG.info("this.token.getTokenInfo().getManufacturerID():" + this.token.getTokenInfo().getManufacturerID() + "----"
                    +  this.token.getTokenInfo().getSerialNumber() + "----" +
                    new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime()));
            String csrSerialStr = getTokenSerial();
           String subjectStr = "CN="
                    + token.getTokenInfo().getManufacturerID().trim()
                    + " "
                    + csrSerialStr.trim()
                    + " "
                    + new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime())
                    + ", O=Example Organization"
                    + ", emailAddress=office@company.example"
                    + ", C=BG";
            org.bouncycastle.asn1.x500.X500Name subject = new org.bouncycastle.asn1.x500.X500Name(subjectStr);
            // The public key goes into the request in X.509 SubjectPublicKeyInfo form, taken from
            // the JCA key's encoding.
            SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(rsaKey.getEncoded());

            PKCS10CertificationRequestBuilder requestBuilder = new PKCS10CertificationRequestBuilder(subject, subjectPublicKeyInfo);
            // This sets the algorithm written into the request, while mechanism sets how the token
            // actually signs. The two are passed separately and are not checked against each
            // other.
            AlgorithmIdentifier signatureAlgorithmIdentifier = toSignatureAlgorithmIdentifier(signatureAlgorithm);

            Session session = token.openSession(true, false, null,null);
            PrivateKey privateKey;
            try {
                session.login(true, PIN);
                byte[] modulus = publicKey.getModulus().getByteArrayValue();
                privateKey = findPrivateKeyByModulus(session, modulus);

                ContentSigner signer = new Pkcs10Signer(this, signatureAlgorithmIdentifier, session, mechanism, privateKey);
                // build runs the signer while the logged-in session is still open; logout and
                // close happen only afterwards, in the finally block.
                PKCS10CertificationRequest csr = requestBuilder.build(signer);
                return csr.getEncoded();
            } finally {
                try {
                    try {
                        session.logout();
                    } finally {
                        session.closeSession();
                    }
                } catch (TokenException closeEx) {
                    LOG.warn("Failed to close session after PKCS10 generation: " + closeEx.getMessage());
                }
            }
        } catch (IOException | NoSuchAlgorithmException | TokenException | InvalidKeySpecException e) {
            LOG.warn("PKCS#10 generation failed: {}", e.getMessage());
            LOG.debug("PKCS#10 generation error detail", e);
            throw new CertificateRuntimeException("error.pkcs10.create-failed", e);
        }
    }

    /**
     * Needs a logged-in session, since the private key is visible only after login. Exactly one
     * hit is required.
     */
    private PrivateKey findPrivateKeyByModulus(Session session, byte[] modulus) throws TokenException {
        RSAPrivateKey template = new RSAPrivateKey();
        template.getModulus().setByteArrayValue(modulus);
        session.findObjectsInit(template);
        iaik.pkcs.pkcs11.objects.Object[] privateKeys = session.findObjects(1);
        session.findObjectsFinal();
        if (privateKeys.length != 1) {
            throw new CertificateRuntimeException("error.keypair.not-found");
        }
        return (PrivateKey) privateKeys[0];
    }

    /**
     * Picks the RSA signature OID by substring, so "SHA256withRSA" and "SHA256" both give
     * sha256WithRSAEncryption. A name without a known hash, such as "MD5withRSA", falls back to
     * SHA-256 with RSA.
     */
    @NonNull
    private static AlgorithmIdentifier toSignatureAlgorithmIdentifier(String signatureAlgorithm) {
        String signatureOid;
        if (signatureAlgorithm.contains("SHA256")) {
            signatureOid = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
        } else if (signatureAlgorithm.contains("SHA384")) {
            signatureOid = PKCSObjectIdentifiers.sha384WithRSAEncryption.getId();
        } else if (signatureAlgorithm.contains("SHA512")) {
            signatureOid = PKCSObjectIdentifiers.sha512WithRSAEncryption.getId();
        } else if (signatureAlgorithm.contains("SHA1")) {
            signatureOid = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
        } else {
            signatureOid = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
        }

        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(signatureOid));
    }

    /**
     * Shortcut for resolveKeyId with a certificate only.
     */
    public String keyIdForCertificate(final X509Certificate cert) {
        return resolveKeyId(cert, null);
    }

    /**
     * Derives the key ID. A certificate takes priority over keyId: its issuer DN, serial and
     * expiry strings are joined, hashed with SHA-1 and turned into upper-case hex. A keyId alone
     * is returned as is. With neither, the token label, the token serial and the current time are
     * hashed, so each such call gives a new ID. SneakyThrows lets the TokenException from
     * getTokenInfo pass unchecked.
     */
    @SneakyThrows
    public String resolveKeyId(final X509Certificate cert, final String keyId) {
        String input = "";
        if (null != cert) {
            input = cert.getIssuerDN().toString() + cert.getSerialNumber().toString() + cert.getNotAfter
                    ().toString();
        } else if (null != keyId) {
            return keyId;
        } else {
            input = token.getTokenInfo().getLabel() + token.getTokenInfo().getSerialNumber() +
                    new Date();
        }
        // getBytes uses the platform charset, so a DN with non-ASCII characters can hash
        // differently on another platform.
        return SystemUtils.bytesToHex(SystemUtils.digest(input.getBytes(), "SHA1")).toUpperCase();
    }

    /**
     * Shortcut for resolveKeyId with a label only; the label comes back unchanged.
     */
    public String keyIdForLabel(String label) {
        return resolveKeyId(null, label);
    }

    /**
     * Creates a persistent RSA key pair with CKM_RSA_PKCS_KEY_PAIR_GEN. Both keys get label as
     * CKA_ID and, in the usual branch, as CKA_LABEL, which are the two attributes findKeyPair
     * matches on. The first supported RSA mechanism in the order below only supplies the flags
     * that set the keys' allowed uses.
     */
    public KeyPair generateKeyPair(String label, char[] PIN, Integer keySize) {
        Session session = null;
        try {
            session = token.openSession(true, true, null, null);
            // The token's mechanism list lets the checks below test support without making a call
            // that fails.
            Set<Mechanism> supportedMechanisms = new HashSet<>(Arrays.asList(session.getToken().getMechanismList()));
            MechanismInfo mechanismInfo;
            // in order of preference
            if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS))) {
                mechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS));
            } else if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_X_509))) {
                mechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_X_509));
            } else if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_9796))) {
                mechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_9796));
            } else if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
                mechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP));
            } else {
                throw new CertificateRuntimeException("error.keypair.no-supported-mechanisms-found");
            }
            iaik.pkcs.pkcs11.objects.RSAPublicKey publicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
            RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
            // Public exponent bytes 01 00 01, which is 65537 in big-endian.
            byte[] publicExponent = new byte[] {0x1, 0x0, 0x1};
            // A null key size means 2048 bits.
            if (keySize == null) {
                keySize = 2048;
            }
            LOG.info("Generate keypair with size {} and label {}", keySize, label);
            publicKeyTemplate.getModulusBits().setLongValue((long) keySize);
            publicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);
            publicKeyTemplate.getToken().setBooleanValue(true);
            // String.getBytes uses the platform charset, the same call findKeyPair uses, so both
            // sides agree on one machine.
            publicKeyTemplate.getId().setByteArrayValue(label.getBytes());
            // Sensitive and private: the private key's value cannot be read out, and the key is
            // visible only after login.
            privateKeyTemplate.getSensitive().setBooleanValue(true);
            privateKeyTemplate.getToken().setBooleanValue(true);
            privateKeyTemplate.getPrivate().setBooleanValue(true);
            privateKeyTemplate.getId().setByteArrayValue(label.getBytes());
            // Each usage flag copies what the chosen mechanism supports. For example, a mechanism
            // that can sign but not decrypt yields a private key with CKA_SIGN true and
            // CKA_DECRYPT false.
            if (mechanismInfo != null) {
                publicKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());
                publicKeyTemplate.getVerify().setBooleanValue(mechanismInfo.isVerify());
                publicKeyTemplate.getVerifyRecover().setBooleanValue(mechanismInfo.isVerifyRecover());
                publicKeyTemplate.getEncrypt().setBooleanValue(mechanismInfo.isEncrypt());
                publicKeyTemplate.getDerive().setBooleanValue(mechanismInfo.isDerive());
                publicKeyTemplate.getWrap().setBooleanValue(mechanismInfo.isWrap());
                privateKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());
                privateKeyTemplate.getSign().setBooleanValue(mechanismInfo.isSign());
                privateKeyTemplate.getSignRecover().setBooleanValue(mechanismInfo.isSignRecover());
                privateKeyTemplate.getDecrypt().setBooleanValue(mechanismInfo.isDecrypt());
                privateKeyTemplate.getDerive().setBooleanValue(mechanismInfo.isDerive());
                privateKeyTemplate.getUnwrap().setBooleanValue(mechanismInfo.isUnwrap());
            } else {
                privateKeyTemplate.getSign().setBooleanValue(true);
                privateKeyTemplate.getDecrypt().setBooleanValue(true);
                publicKeyTemplate.getVerify().setBooleanValue(true);
                publicKeyTemplate.getEncrypt().setBooleanValue(true);
            }
            // Class and key type are left out of both templates, so the key generation mechanism
            // sets them.
            publicKeyTemplate.getKeyType().setPresent(false);
            publicKeyTemplate.getObjectClass().setPresent(false);
            privateKeyTemplate.getKeyType().setPresent(false);
            privateKeyTemplate.getObjectClass().setPresent(false);
            // Login comes just before generation, because creating private token objects needs a
            // user session.
            session.login(true, PIN);
            KeyPair generatedKeys = Pkcs11PinFunctions.generateKeyPair(session, Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN), publicKeyTemplate, privateKeyTemplate);
            session.logout();
            return generatedKeys;
        } catch (TokenException e) {
            LOG.warn("Key pair generation failed: {}", e.getMessage());
            LOG.debug("Key pair generation error detail", e);
            throw new CertificateRuntimeException("error.gen-keypair.gen-failed", e);
        } finally {
            closeSession(session);
        }
    }

    /**
     * Looks up a key pair whose ID and label both equal keyId, and returns null when either half
     * is missing. The public key is found without login; the private key search logs in first and
     * logs out right after.
     */
    public KeyPair findKeyPair(String keyId, char[] PIN) {
        KeyPair kp = null;
        Session session = null;
        try {
            session = token.openSession(true, false, null, null);
            PublicKey publicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
            PrivateKey privateKeyTemplate = new RSAPrivateKey();
            publicKeyTemplate.getId().setByteArrayValue(keyId.getBytes());
            publicKeyTemplate.getLabel().setCharArrayValue(keyId.toCharArray());
            privateKeyTemplate.getId().setByteArrayValue(keyId.getBytes());
            privateKeyTemplate.getLabel().setCharArrayValue(keyId.toCharArray());
            session.findObjectsInit(publicKeyTemplate);
            iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
            session.findObjectsFinal();
            // The PIN is used only when the public key is present, so a missing key pair never
            // triggers a login.
            if (objects.length == 1) {
                PublicKey publicKey = (PublicKey) objects[0];
                session.login(true, PIN);
                session.findObjectsInit(privateKeyTemplate);
                iaik.pkcs.pkcs11.objects.Object[] privateKeys = session.findObjects(1);
                session.findObjectsFinal();
                session.logout();
                if (privateKeys.length == 1) {
                    PrivateKey privateKey = (PrivateKey) privateKeys[0];
                    kp = new KeyPair(publicKey, privateKey);
                }
            }
        } catch (TokenException e) {
            LOG.warn("Key pair lookup failed: {}", e.getMessage());
            LOG.debug("Key pair lookup error detail", e);
            throw new CertificateRuntimeException("error.keypair.gen-failed", e);
        } finally {
            closeSession(session);
        }
        return kp;
    }

    /**
     * Hashes input in one update with the named JCA algorithm. An unknown algorithm name becomes a
     * CertificateRuntimeException.
     */
    private byte[] digest(byte[] input, String algorithm) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(input);
        } catch (NoSuchAlgorithmException e) {
            LOG.error(e.getMessage(), e);
            throw new CertificateRuntimeException(e.getMessage(), e);
        }
        return messageDigest.digest();
    }

    /**
     * Turns the ATRs of inserted cards into PKCS#11 library paths for the module-scanning methods.
     * A known ATR adds its mapped library, unless the mapping is "vm", which adds nothing. An
     * unknown ATR adds the configured PKCS#11 path, or asks the user through a dialog when no path
     * is set. If reading the ATRs fails, the error is logged and an empty set is returned.
     */
    public Set collectLibraries() {
        Set libs = new HashSet();
        Set atrsSet = null;
        try {
            atrsSet = getTerminalAtrs();
        } catch (CertificateRuntimeException e) {
            LOG.error(e.getMessage(), e);
        }
        AtrLibraryResolver locator = new AtrLibraryResolver();
        if (atrsSet != null) {
            for (Iterator it = atrsSet.iterator(); it.hasNext(); ) {
                final String atr = (String) it.next();
                final String lib = locator.getLibraryPathByAtr(atr);
                if (lib != null) {
                    if (!lib.equals("vm")) {
                        libs.add(lib);
                        LOG.info("Add library: " + lib);
                    }
                } else {
                    final String pkcs11Path = AppConfiguration.getPkcs11Path();
                    // An empty configured path counts as unset.
                    if (pkcs11Path != null && !pkcs11Path.equalsIgnoreCase("")) {
                        LOG.info("Add path to library: " + pkcs11Path);
                        libs.add(pkcs11Path);
                    } else {
                        final String chosenLibrary = DialogUtils.selectLibraryPath();
                        if (chosenLibrary != null) {
                            LOG.info("Add chosen library: " + chosenLibrary);
                            libs.add(chosenLibrary);
                        } else {
                            LOG.error("Choosing library for ATR : " + atr + " canceled by user.");
                        }
                    }
                }
            }
        }
        return libs;
    }

    /**
     * Tests a security officer login on a read-write session; false selects the SO user type.
     * Returns an empty string on success, otherwise the error message.
     */
    public String checkProtectedLogin(char[] PIN) {
        Session session = null;
        try {
            session = token.openSession(true, true, null, null);
            // With a protected authentication path, such as a PIN pad on the reader, the PIN is
            // entered on the device, so null is passed instead of PIN.
            if (session.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
                session.login(false, null);
            } else {
                session.login(false, PIN);
            }
            session.logout();
        } catch (TokenException e) {
            LOG.error(e.getMessage());
            return e.getMessage();
        } finally {
            closeSession(session);
        }
        return "";
    }


    /**
     * Lists cards of the given kind and returns the first one whose token serial equals serial,
     * ignoring case; that card's token becomes the current token. An error ends the search and the
     * method returns null. The finally block cleans up every other card.
     */
    public CardInfo findCard(String cardName, String serial) {
        List cards = null;
        CardInfo matchedCard = null;
        try {
            cards = listCards(cardName);
            for (Iterator it = cards.iterator(); it.hasNext(); ) {
                final CardInfo card = (CardInfo) it.next();
                // Serials are compared as the token reports them, without the hex conversion that
                // getTokenSerial applies.
                if (card.token.getTokenInfo().getSerialNumber().equalsIgnoreCase(serial)) {
                    matchedCard = card;
                    this.token = card.token;
                    break;
                }
            }
        } catch (CertificateRuntimeException | TokenException e) {
            LOG.warn("Card lookup by serial number failed: {}", e.getMessage());
            LOG.debug("Card lookup error detail", e);
        } finally {
            // Every card except the match is cleaned up. Cards of the matched card's vendor only
            // have their sessions closed and are not released. All other cards are released in
            // full. When nothing matches, matchedCard is null and every card is released.
            if (cards != null) {
                for (final Object object : cards) {
                    final CardInfo card = (CardInfo) object;
                    if (matchedCard != card) {
                        if (matchedCard == null || !matchedCard.vendor.equals(card.vendor)) {
                            card.release();
                        } else {
                            try {
                                Pkcs11PinFunctions.closeAllSessions(card.token);
                            } catch (Exception e) {
                                LOG.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        }
        return matchedCard;
    }

    /**
     * Builds a CardInfo for each card-present reader whose ATR maps to cardName, or for every card
     * when cardName is empty. A CardException from any reader ends the loop, and the cards found
     * so far are returned.
     */
    public List listCards(String cardName) {
        List<CardInfo> result = new ArrayList();
        try {
            List<CardTerminal> terminals = terminalList();
            for (Iterator it = terminals.iterator(); it.hasNext(); ) {
                CardTerminal terminal = (CardTerminal) it.next();
                // Virtual smart card readers are skipped by name.
                if (!terminal.getName().trim().contains("Microsoft Virtual Smart")) {
                    Card card = terminal.connect("*");
                    ATR atr = card.getATR();
                    card.disconnect(false);
                    byte[] bytes = atr.getBytes();
                    // ATR bytes become upper-case hex with two digits each. For example, bytes
                    // 0x3B 0x8F give "3B8F", the form compared against AtrCardTypes.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < bytes.length; i++)
                        sb.append(String.format("%02X", bytes[i]));



                    LOG.info("ATR tr is: " + sb);
                    String name = cardNameForAtr(sb.toString());
                    LOG.info("Card name is: " + name);
                    // An empty cardName accepts every kind, including unknown.
                    if (cardName.equalsIgnoreCase(name) || cardName.equalsIgnoreCase("")) {
                        switch (name) {
                            case "gemalto":
                            case "siemens":
                            case "jcop":
                            case "bit4id":
                            case "idemia":
                            case "unknown": {
                                // the card registers itself in the result list
                                new CardInfo(result, terminal.getName().trim(), name, sb.toString());
                                continue;
                            }
                            default: {
                                LOG.info("There is no card with this name: " + name);
                                continue;
                            }
                        }
                    } else {
                        continue;
                    }
                }
            }

        } catch (CardException e) {
            LOG.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Maps a hex ATR to a card kind by checking the AtrCardTypes entries in a fixed order. The
     * first entry whose contains accepts the ATR wins, and no match gives "unknown".
     */
    private String cardNameForAtr(final String atr) {
        if (AtrCardTypes.GEMALTO.contains(atr)) {
            return "gemalto";
        }
        if (AtrCardTypes.CRYPTOVISION.contains(atr)) {
            return "jcop";
        }
        if (AtrCardTypes.SIEMENS.contains(atr)) {
            return "siemens";
        }
        if (AtrCardTypes.BIT4ID.contains(atr)) {
            return "bit4id";
        }
        if (AtrCardTypes.IDEMIA.contains(atr)) {
            return "idemia";
        }
        LOG.info("getCardNameByATR return unknown!");
        return "unknown";
    }

    /**
     * Makes sure a key pair with keyId exists, generating one of keySize bits (2048 if null) only
     * when findKeyPair finds none. Unlike createCsr, it returns nothing.
     */
    public void ensureKeyPair(String keyId, char[] PIN, Integer keySize) {
        KeyPair keyPair = findKeyPair(keyId, PIN);
        if (keyPair == null) {
            generateKeyPair(keyId, PIN, keySize);
            LOG.info("New keypair generated");
        } else {
            LOG.info("Keypair already generated");
        }
    }

    /**
     * Throws any Throwable unchanged. At the call site T is inferred as RuntimeException, so
     * checked exceptions need not be declared. The RuntimeException return type lets callers write
     * throw before the call, so no return is needed after it; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
