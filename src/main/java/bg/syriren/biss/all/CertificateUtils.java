/*
 * Static helpers for X.509 certificates: they parse certificates from Base64 or DER bytes, read
 * key identifiers, custom extensions and DN fields, judge whether a certificate can sign, and
 * assemble issuer chains per operating system. On Windows, getChainWindows wraps the certificate
 * in a native Crypt32 context. buildChain then walks issuers through the CA and ROOT system stores
 * and falls back to downloading issuers from Authority Information Access URLs. On macOS the chain
 * follows AKI-to-SKI links among keychain certificate entries, and on Linux it is the certificate
 * alone. A separate path converts a generated key pair and builds a CSR, then writes a PKCS#12
 * file once the private key is proven to match the issued certificate. Most failures are logged
 * and rethrown as CertificateReadException or ProcessException, while some methods return null or
 * false instead.
 */
package bg.syriren.biss.all;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificateUtils {

    private static final Logger LOG = LogManager.getLogger(CertificateUtils.class.getName());
    /**
     * Type name given to CertificateFactory.getInstance by every parser here except
     * toX509Certificate, which spells the same value inline.
     */
    private static final String CERT_TYPE_X509 = "X.509";

    /**
     * The class only holds static methods, so instances are never created.
     */
    private CertificateUtils() {}

    /**
     * Builds a new set and leaves the input unchanged. Each certificate that fails
     * isValidSigningCertificate is dropped after that method logs its reason, and an empty input
     * gives an empty set.
     */
    public static Set<X509Certificate> filterValidCertificates(Set<X509Certificate> certificates) {
        Set<X509Certificate> resultToReturn = new HashSet<>();
        for (X509Certificate entry : certificates) {
            if (isValidSigningCertificate(entry)) {
                resultToReturn.add(entry);
            }
        }
        return resultToReturn;
    }

    /**
     * The basic Base64 decoder rejects line breaks and other characters outside the alphabet with
     * IllegalArgumentException, which is not caught here. Parse errors become
     * CertificateReadException.
     */
    public static X509Certificate certificateFromBase64(String initCertificate) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE_X509);
            return (X509Certificate) certificateFactory
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(initCertificate)));
        }
        catch (CertificateException e) {
            LOG.error(e.getMessage());
            throw new CertificateReadException(e);
        }
    }

    /**
     * Turns each byte into exactly two lowercase hex digits, so the output is twice as long as the
     * input, e.g. {0x05, (byte) 0xAB} gives "05ab".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        for (byte b : bytes) {
            // Integer.toHexString sign-extends negative bytes, e.g. (byte) 0xAB becomes
            // "ffffffab", so the length checks below normalise every case to two digits.
            String x = Integer.toHexString(b);
            if (x.length() == 2)
                hex.append(x);
            // Values below 16 give a single digit, e.g. 5 gives "5", which is padded to "05".
            if (x.length() < 2) {
                hex.append("0");
                hex.append(x);
            }
            // Only negative bytes reach this branch; the last two digits of the sign-extended form
            // are the byte's own value.
            if (x.length() > 2)
                hex.append(x.substring(x.length() - 2));
        }
        return hex.toString();
    }

    /**
     * Reads the hex string two digits at a time and appends the char with that code, e.g. "616263"
     * gives "abc". An odd-length input fails in substring on its last digit, and a non-hex pair
     * throws NumberFormatException.
     */
    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < hex.length(); i = i + 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /**
     * Parses DER or PEM bytes with the JCA factory. Any failure, including the checked
     * CertificateException, reaches the caller unchanged through sneakyThrow, without being
     * declared.
     */
    public static X509Certificate certificateFromBytes(byte[] certBytes) {
        InputStream in = null;
        X509Certificate cert = null;
        try {
            in = new ByteArrayInputStream(certBytes);
            CertificateFactory certFactory = CertificateFactory.getInstance(CERT_TYPE_X509);
            cert = (X509Certificate) certFactory.generateCertificate(in);
        }
        catch(Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies Java's rule that this
            // path must end abruptly.
            throw sneakyThrow(thrown);
        }
        return cert;
    }

    /**
     * Returns the keyIdentifier field of the Authority Key Identifier extension as hex from
     * SystemUtils.bytesToHex. It returns null when the extension is absent or parsing raises
     * IOException, which is logged.
     */
    public static String getAuthorityKeyId(X509Certificate certificate) {
        AuthorityKeyIdentifier keyid = null;
        try {
            // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING,
            // so two parsing layers follow: the outer octet string, then the
            // AuthorityKeyIdentifier SEQUENCE inside it.
            byte[] authkey = certificate.getExtensionValue(Extension.authorityKeyIdentifier.getId());
            if (authkey == null) {
                return null;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(authkey);
            ASN1InputStream asnInputStream = new ASN1InputStream(stream);
            DEROctetString oct = (DEROctetString) (asnInputStream.readObject());
            stream.close();
            asnInputStream.close();
            stream = new ByteArrayInputStream(oct.getOctets());
            asnInputStream = new ASN1InputStream(stream);
            keyid = AuthorityKeyIdentifier.getInstance((ASN1Sequence) asnInputStream.readObject());
            stream.close();
            asnInputStream.close();
        }
        catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        if (keyid != null) {
            return SystemUtils.bytesToHex(keyid.getKeyIdentifier());
        }
        return null;
    }

    /**
     * Reads the string value of the extension with this fixed OID through getExtensionStringValue.
     * It returns null when the certificate lacks that extension.
     */
    public static String getExtension100Value(X509Certificate cert) {
        return getExtensionStringValue(cert, "1.3.6.1.4.1.15862.100");
    }

    /**
     * Same as getExtension100Value, for the second fixed OID.
     */
    public static String getExtension200Value(X509Certificate cert) {
        return getExtensionStringValue(cert, "1.3.6.1.4.1.15862.200");
    }

    /**
     * Unwraps the outer OCTET STRING of the named extension and returns the inner value's bytes as
     * characters. It returns null when the extension is missing, and parse IOExceptions become
     * RuntimeException.
     */
    public static String getExtensionStringValue(X509Certificate cert, String extOid) {
        byte[] extOidVal = cert.getExtensionValue(extOid);

        if (extOidVal == null) {
            return null;
        }
        ASN1OctetString asn1OctetString = null;
        ASN1InputStream asn1InputStream;
        try {
            asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(extOidVal));
            asn1OctetString = ASN1OctetString.getInstance(asn1InputStream.readObject());
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (asn1OctetString == null) {
            return null;
        }

        // ASN1OctetString.toString renders "#" followed by the octets in hex. Dropping five
        // characters removes "#" plus one tag byte and one length byte, e.g. "#0c03616263" leaves
        // "616263", which hexToString turns into "abc".
        String content = asn1OctetString.toString().substring(5);
        return hexToString(content);
    }

    /**
     * A certificate qualifies only when it is not a CA (getBasicConstraints returns -1 for
     * end-entity certificates), the current time lies within its validity period, and its key
     * usage includes digitalSignature. When it fails, only the first failed check, in that order,
     * is logged.
     */
    public static boolean isValidSigningCertificate(X509Certificate cert) {
        boolean flag = false;
        if (cert.getBasicConstraints() < 0 && isWithinValidityPeriod(cert) && hasDigitalSignatureUsage(cert)) {
            flag = true;
        }
        else if (cert.getBasicConstraints() >= 0) {
            LOG.error("Could not Sign with this certificate : " + cert.getSerialNumber().intValue());
        }
        else if (!isWithinValidityPeriod(cert)) {
            LOG.error("Certificate : " + cert.getSerialNumber().longValue() + " is not yet valid or expired");
        }
        else if (!hasDigitalSignatureUsage(cert)) {
            LOG.error("Certificate : " + cert.getSerialNumber().longValue() + " does not have 'Digital Signature' in KeyUsage");
        }
        LOG.info("is valid certificate? " + flag);
        return flag;
    }

    /**
     * Uses strict before/after comparisons against the local clock, so a time exactly equal to
     * notBefore or notAfter counts as outside the period.
     */
    public static boolean isWithinValidityPeriod(X509Certificate cert) {
        Date certValidAfter = cert.getNotBefore();
        Date certValidBefore = cert.getNotAfter();
        Date nowDate = new Date();
        return nowDate.before(certValidBefore) && nowDate.after(certValidAfter);
    }

    /**
     * Index 0 of the KeyUsage bit array is digitalSignature. A certificate without the KeyUsage
     * extension yields null here and is treated as unusable for signing.
     */
    public static boolean hasDigitalSignatureUsage(X509Certificate cert) {
        boolean[] keyUsages = cert.getKeyUsage();
        if (keyUsages == null) {
            return false;
        }
        return keyUsages[0];
    }

    /**
     * When both SKI and AKI exist, a case-insensitive match of the two hex strings decides the
     * result without checking the signature. When either is missing, the subject and issuer DNs
     * must be equal ignoring case and the signature must verify with the certificate's own public
     * key.
     */
    public static boolean isSelfSigned(X509Certificate selectedCertificate) {
        boolean flag = false;
        String subjectKeyId = getSubjectKeyIdHex(selectedCertificate);
        String authorityKeyId = getAuthorityKeyId(selectedCertificate);
        if (subjectKeyId != null && authorityKeyId != null) {
            if (subjectKeyId.equalsIgnoreCase(authorityKeyId)) {
                flag = true;
            }
        }
        else if (selectedCertificate.getSubjectX500Principal().getName().equalsIgnoreCase(selectedCertificate.getIssuerX500Principal().getName())) {
            try {
                selectedCertificate.verify(selectedCertificate.getPublicKey());
                flag = true;
            }
            catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException | CertificateException e) {
                // A failed verification only logs, leaving flag false.
                LOG.error(e.getMessage(), e);
            }
        }
        return flag;
    }

    /**
     * Joins the names from getKeyUsageList with ", ", e.g. "digitalSignature, nonRepudiation", and
     * returns an empty string when the certificate has no key usage.
     */
    public static String getKeyUsageNames(X509Certificate cert) {
        List<String> keyUsageList = getKeyUsageList(cert);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < keyUsageList.size(); i++) {
            if (i != keyUsageList.size() - 1) {
                result.append(keyUsageList.get(i)).append(", ");
            }
            else {
                result.append(keyUsageList.get(i));
            }
        }
        return result.toString();
    }

    /**
     * Creates the file or overwrites it in full; try-with-resources closes the stream even when
     * the write fails.
     */
    public static void writeBytesToFile(byte[] pfxContent, String absoluteFilepath) throws IOException {
        try (FileOutputStream fileOuputStream = new FileOutputStream(absoluteFilepath)) {
            fileOuputStream.write(pfxContent);
        }
    }

    /**
     * Maps the KeyUsage bits to their names in bit order 0 to 8. It returns an empty list when the
     * extension is absent. matchesCriteria compares these exact spellings against its requested
     * usages.
     */
    public static List<String> getKeyUsageList(X509Certificate cert) {
        List<String> keyUsages = new ArrayList<>();
        boolean[] keyUsageBooleans = cert.getKeyUsage();
        if (keyUsageBooleans == null) {
            return keyUsages;
        }
        if (keyUsageBooleans[0]) {
            keyUsages.add("digitalSignature");
        }
        if (keyUsageBooleans[1]) {
            keyUsages.add("nonRepudiation");
        }
        if (keyUsageBooleans[2]) {
            keyUsages.add("keyEncipherment");
        }
        if (keyUsageBooleans[3]) {
            keyUsages.add("dataEncipherment");
        }
        if (keyUsageBooleans[4]) {
            keyUsages.add("keyAgreement");
        }
        if (keyUsageBooleans[5]) {
            keyUsages.add("keyCertSign");
        }
        if (keyUsageBooleans[6]) {
            keyUsages.add("cRLSign");
        }
        if (keyUsageBooleans[7]) {
            keyUsages.add("encipherOnly");
        }
        if (keyUsageBooleans[8]) {
            keyUsages.add("decipherOnly");
        }
        return keyUsages;
    }

    /**
     * SHA-1 over the full DER encoding, as uppercase hex. SystemUtils.hexToBytes in findCertByHash
     * reads this form, where the 20 digest bytes become 40 hex characters.
     */
    public static String getSha1Thumbprint(X509Certificate cert) throws CertificateEncodingException {
        final byte[] sha1Digest = SystemUtils.digest(cert.getEncoded(), "SHA-1");
        return SystemUtils.bytesToHex(sha1Digest).toUpperCase();
    }

    @SneakyThrows
    public static String getIssuerCnString(X509Certificate cert) {
        JcaX509CertificateHolder holder = new JcaX509CertificateHolder(cert);
        return "CN=" + getCommonName(holder.getIssuer());
    }

    /**
     * Same as getIssuerCnString, but for the subject name.
     */
    @SneakyThrows
    public static String getSubjectCnString(X509Certificate cert) {
        JcaX509CertificateHolder holder = new JcaX509CertificateHolder(cert);
        return "CN=" + getCommonName(holder.getSubject());
    }

    /**
     * Uses the first RDN that carries a CN. If the name has no CN at all, indexing [0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getCommonName(X500Name name) {
        RDN cnRdn = name.getRDNs(BCStyle.CN)[0];
        String commonName;
        // A multi-valued RDN such as CN=A+SERIALNUMBER=B holds several pairs, so the loop picks
        // the CN pair; if several CN pairs exist, the last one wins.
        if (cnRdn.isMultiValued()) {
            commonName = null;
            AttributeTypeAndValue[] typesAndValues = cnRdn.getTypesAndValues();
            for (AttributeTypeAndValue tv : typesAndValues) {
                if (tv.getType().equals(BCStyle.CN)) {
                    commonName = tv.getValue().toString();
                }
            }
        }
        else {
            commonName = cnRdn.getFirst().getValue().toString();
        }
        return commonName;
    }

    /**
     * Parses an RFC 2253 string with LdapName and returns the value of the first RDN whose type
     * equals rdn, ignoring case. LdapName lists RDNs from right to left, so with a repeated type
     * the rightmost one in the string is returned. For example, "CN=A,O=B,C=BG" with "o" gives
     * "B". A malformed DN is logged and gives null.
     */
    public static String getRdnValue(String mainName, String rdn) {
        String value = null;
        try {
            LdapName dn = new LdapName(mainName);
            Iterator iterator = dn.getRdns().iterator();
            while (iterator.hasNext()) {
                Rdn part = (Rdn) iterator.next();
                if (rdn.equalsIgnoreCase(part.getType())) {
                    value = part.getValue().toString();
                    break;
                }
            }
        }
        catch (InvalidNameException e) {
            LOG.error(e.getMessage(), e);
        }
        return value;
    }

    /**
     * This and the five helpers below return "" instead of null when the attribute is missing.
     * Each parses the DN twice, once to test and once to return the value.
     */
    public static String getCountry(String mainName) {
        if (getRdnValue(mainName, "C") == null) {
            return "";
        }
        return getRdnValue(mainName, "C");
    }

    public static String getStateOrProvince(String mainName) {
        if (getRdnValue(mainName, "ST") == null) {
            return "";
        }
        return getRdnValue(mainName, "ST");
    }

    /**
     * The type has to be spelled exactly as "OID.2.5.4.17" in the DN string, apart from letter
     * case, because getRdnValue compares type strings as text.
     */
    public static String getPostalCode(String mainName) {
        if (getRdnValue(mainName, "OID.2.5.4.17") == null) {
            return "";
        }
        return getRdnValue(mainName, "OID.2.5.4.17");
    }

    public static String getLocality(String mainName) {
        if (getRdnValue(mainName, "L") == null) {
            return "";
        }
        return getRdnValue(mainName, "L");
    }

    public static String getCommonNameFromDn(String mainName) {
        if (getRdnValue(mainName, "CN") == null) {
            return "";
        }
        return getRdnValue(mainName, "CN");
    }

    public static String getOrganization(String mainName) {
        if (getRdnValue(mainName, "O") == null) {
            return "";
        }
        return getRdnValue(mainName, "O");
    }

    /**
     * Like getAuthorityKeyId, this unwraps the outer OCTET STRING and then parses the inner key
     * identifier, returning it as hex. It returns null when the extension is absent or on
     * IOException, which is logged without a stack trace.
     */
    public static String getSubjectKeyIdHex(X509Certificate cert) {
        SubjectKeyIdentifier subjectKeyid = null;
        try {
            byte[] subjectKey = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
            if (subjectKey == null) {
                return null;
            }
            ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(subjectKey));
            ASN1OctetString oct = ASN1OctetString.getInstance(in.readObject());
            in.close();
            ASN1InputStream asnIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
            subjectKeyid = SubjectKeyIdentifier.getInstance(asnIn.readObject());
            asnIn.close();
        }
        catch (IOException e) {
            LOG.error(e.getMessage());
        }
        if (subjectKeyid != null) {
            return SystemUtils.bytesToHex(subjectKeyid.getKeyIdentifier());
        }
        return null;
    }

    /**
     * Dispatches on the detected operating system. An operating system other than the three
     * checked leaves chain null, and null is returned.
     */
    public static List<X509Certificate> getCertificateChain(X509Certificate cert) {
        List<X509Certificate> chain = null;
        if (SystemUtils.getOperatingSystem() == OperatingSystem.WINDOWS) {
            chain = getChainWindows(cert);
        }
        else if (SystemUtils.getOperatingSystem() == OperatingSystem.LINUX) {
            chain = getChainLinux(cert);
        }
        else if (SystemUtils.getOperatingSystem() == OperatingSystem.MAC) {
            chain = getChainMac(cert);
        }
        return chain;
    }

    /**
     * No store lookup is done here: the result is a one-element list holding the given
     * certificate.
     */
    public static List<X509Certificate> getChainLinux(X509Certificate cert) {
        List<X509Certificate> result = new ArrayList<>();
        result.add(cert);
        return result;
    }

    /**
     * Follows AKI to SKI links through the trusted certificate entries of the macOS keychain. It
     * stops when a certificate has no AKI, when no issuer matches, or after adding a self-signed
     * issuer. Store errors are wrapped in CertificateReadException.
     */
    public static List<X509Certificate> getChainMac(X509Certificate cert) {
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(cert);
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("KeychainStore");
            // Loading the keychain store with a null stream reads the entries from the system
            // keychain instead of a file.
            keyStore.load(null);
            Map<String, X509Certificate> bySkiHex = buildCertificateMap(keyStore);
            X509Certificate current = cert;
            while (true) {
                String aki = getAuthorityKeyId(current);

                if (aki == null) {
                    break;
                }
                // Trimming and uppercasing here makes the key match the normalised keys built in
                // buildCertificateMap, whatever case SystemUtils.bytesToHex produces.
                String akiKey = aki.trim().toUpperCase(Locale.ROOT);
                X509Certificate issuer = bySkiHex.get(akiKey);
                if (issuer == null) {
                    break;
                }
                chain.add(issuer);
                if (isSelfSigned(issuer)) {
                    break;
                }
                current = issuer;
            }
        }
        catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LOG.error(e.getMessage());
            throw new CertificateReadException(e);
        }
        return chain;
    }

    /**
     * Indexes the store's trusted certificate entries by uppercase SKI hex so getChainMac can find
     * each issuer in one lookup. Entries that are not certificate entries, that are not X.509, or
     * that lack an SKI are skipped. When two certificates share an SKI, putIfAbsent keeps the one
     * reached first.
     */
    private static Map<String, X509Certificate> buildCertificateMap(KeyStore keyStore) throws KeyStoreException {
        Map<String, X509Certificate> map = new HashMap<>();

        Enumeration<String> aliases = keyStore.aliases();
        while (true) {
            Certificate cert;
            // The inner loop skips aliases that are not certificate entries, and the outer loop
            // skips certificates that are not X.509. The method returns only once the aliases are
            // exhausted.
            do {
                String alias;
                do {
                    if (!aliases.hasMoreElements()) {
                        return map;
                    }

                    alias = aliases.nextElement();
                } while (!keyStore.isCertificateEntry(alias));

                cert = keyStore.getCertificate(alias);
            } while(!(cert instanceof X509Certificate));

            X509Certificate x509Cert = (X509Certificate) cert;
            String ski = getSubjectKeyIdHex(x509Cert);
            if (ski != null) {
                String skiKey = ski.trim().toUpperCase(Locale.ROOT);
                map.putIfAbsent(skiKey, x509Cert);
            }
        }
    }

    /**
     * Scans every certificate entry of the store and returns the first one whose SKI equals the
     * certificate's AKI, ignoring case. It returns null for a null certificate, for one without
     * AKI, or when nothing matches. Store errors become CertificateReadException.
     */
    public static X509Certificate findIssuerInStore(KeyStore keyStore, X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        String aki = getAuthorityKeyId(cert);

        if (aki == null) {
            return null;
        }
        try {
            Enumeration<String> aliases = keyStore.aliases();
            String cleanedAki = aki.trim();

            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    Certificate certificate = keyStore.getCertificate(alias);
                    // The cast assumes every certificate entry is X.509; another type would throw
                    // ClassCastException here.
                    X509Certificate issuer = (X509Certificate)certificate;
                    String issuerSki = getSubjectKeyIdHex(issuer);
                    if (issuerSki != null && issuerSki.equalsIgnoreCase(cleanedAki)) {
                        return issuer;
                    }
                }
            }

            return null;
        }
        catch (KeyStoreException e) {
            LOG.error(e.getMessage());
            throw new CertificateReadException(e);
        }
    }

    /**
     * Applies at most one criterion, chosen in the order issuers, then AKIs, then key usages, by
     * the first list that is non-null and non-empty. When all three are empty or null the result
     * stays true.
     */
    public static boolean matchesCriteria(X509Certificate cert, CertSelector certSelector) {
        boolean matches = true;
        List<String> issuers = certSelector.getIssuers();
        List<String> akis = certSelector.getAkis();
        List<String> keyUsages = certSelector.getKeyUsages();
        String issuerName = cert.getIssuerX500Principal().getName();
        if (issuerName.contains("+")) {
            // In RFC 2253 output, '+' joins the attributes of a multi-valued RDN. Turning it into
            // ',' lets getRdnValue see each attribute as its own RDN and find a CN stored inside
            // one.
            issuerName = issuerName.replaceAll("\\+", ",");
        }
        if ((issuers != null) && (!issuers.isEmpty())) {
            // getCommonNameFromDn returns "" when the issuer has no CN, and every String contains
            // "", so any listed issuer then matches.
            String cn = getCommonNameFromDn(issuerName);
            // any listed issuer containing the CN is enough
            for (String entry : issuers) {
                if (entry.contains(cn)) {
                    matches = true;
                    break;
                }
                else {
                    matches = false;
                }
            }
        }
        else if ((akis != null) && (!akis.isEmpty())) {
            // A certificate without an AKI makes preparedAki null, so no entry can match and the
            // result is false.
            String preparedAki = getAuthorityKeyId(cert);
            // any listed AKI containing the certificate's AKI is enough
            for (String entry : akis) {
                LOG.info(entry);
                if (preparedAki != null && entry.contains(preparedAki)) {
                    matches = true;
                    break;
                }
                else {
                    matches = false;
                }
            }
        }
        else if ((keyUsages != null) && (!keyUsages.isEmpty())) {
            // every listed key usage is required
            for (String entry : keyUsages) {
                if (getKeyUsageList(cert).contains(entry)) {
                    matches = true;
                }
                else {
                    matches = false;
                    break;
                }
            }
        }

        return matches;
    }

    /**
     * Builds a Windows chain starting from the given context, adding one issuer per step until an
     * issuer is self-signed. For each step it tries the CA store, then the ROOT store, then
     * getIssuerFromSystemStores, which may download issuers. If any step finds no issuer, the
     * whole method returns null rather than a partial chain.
     */
    public static List<X509Certificate> buildChain(CertContextStruct startCert) {
        List<X509Certificate> chain = new ArrayList<>();
        CertContextStruct currentCert = startCert;
        chain.add(toX509(startCert));

        while (true) {
            LOG.info("*--------currentCert-SerialNumber:  " + CertificateUtils.toX509(currentCert).getSerialNumber()
                    + " _Issuer:  " + CertificateUtils.toX509(currentCert).getIssuerDN().toString());
            CertContextStruct issuerCert = CertificateUtils.getIssuerFromCaStore(currentCert);
            if (issuerCert != null) {
                LOG.info("*--------issuerCert(getIssuerCertificateCA) - Subject:  "
                        + CertificateUtils.toX509(issuerCert).getSubjectDN().toString());
            }
            if (issuerCert == null) {
                issuerCert = CertificateUtils.getIssuerFromRootStore(currentCert);
                if (issuerCert == null) {
                    issuerCert = CertificateUtils.getIssuerFromSystemStores(currentCert);
                    if (issuerCert != null) {
                        LOG.info("*--------issuerCert(getIssuerOrRootByAIA):  "
                                + CertificateUtils.toX509(issuerCert).getSubjectDN().toString());
                    }
                    if (issuerCert == null) {
                        return null;
                    }
                }
            }
            chain.add(CertificateUtils.toX509(issuerCert));

            // isRootContext treats any self-signed issuer as the end of the chain, so the root is
            // included before the loop stops.
            if (CertificateUtils.isRootContext(issuerCert)) {
                break;
            }
            currentCert = issuerCert;
        }

        return chain;
    }

    /**
     * Returns the parsed Authority Information Access extension or null. A missing extension is
     * raised as IOException only so that it shares the logging path with parse failures.
     * parseExtensionValue strips the outer OCTET STRING that getExtensionValue leaves.
     */
    public static AuthorityInformationAccess getAuthorityInfoAccess(X509Certificate cer) {
        byte[] obj = cer.getExtensionValue(Extension.authorityInfoAccess.getId());

        AuthorityInformationAccess aia = null;
        try {
            if (null == obj) {
                throw new IOException("Authority Information Access extension (" +
                        Extension.authorityInfoAccess.getId() + ") is not present in certificate: " + cer);
            }

            aia = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(obj));
        }
        catch (IOException e) {
            System.out.println("[ERROR]: COULD NOT GET AUTHORITY INFORMATION ACCESS" +
                    " OF CERTIFICATE: " + e);
            LOG.error("COULD NOT GET AUTHORITY INFORMATION ACCESS OF CERTIFICATE");
        }
        return aia;
    }

    /**
     * Downloads one certificate for each caIssuers access description whose location is a URI, in
     * extension order. Other access methods, such as OCSP, and non-URI locations are ignored. It
     * returns an empty list when the certificate has no AIA. Any network or parse failure aborts
     * the whole download with ProcessException.
     */
    public static ArrayList<X509Certificate> downloadIssuerCertificates(X509Certificate selectedCertificate) {
        ArrayList<X509Certificate> results = new ArrayList<>(); // return value
        AuthorityInformationAccess aia = CertificateUtils.getAuthorityInfoAccess(selectedCertificate);
        try {
            if (aia != null) {
                LOG.info("Try to download certificate!");
                AccessDescription[] ads = aia.getAccessDescriptions();
                for (AccessDescription ad : ads) {
                    if (ad.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_caIssuers)) {
                        GeneralName location = ad.getAccessLocation();
                        if (location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            String value = location.getName().toString();
                            LOG.info("Issuer URL: " + value);
                            URL url = new URL(value);

                            CertificateFactory factory = CertificateFactory.getInstance(CERT_TYPE_X509);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(15000);
                            // Redirects are not followed automatically, so a 302 can be resolved
                            // and logged by hand below; only a single 302 hop is handled.
                            connection.setInstanceFollowRedirects(false);
                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                // The Location header is URL-decoded and then resolved against the
                                // original URL, so a relative location such as "/ca.cer" keeps the
                                // original host.
                                String downloadUrl = URLDecoder.decode(connection.getHeaderField("Location"), "UTF-8");
                                URL originalUrl = new URL(url.toString());
                                URL newURL = new URL(originalUrl, downloadUrl);
                                url = new URL(newURL.toExternalForm());
                                LOG.info("Issuer URL after redirect: " + url);
                            }
                            if ("https".equalsIgnoreCase(url.getProtocol())) {
                                SSLContext sc = SSLContext.getInstance("SSL");
                                sc.init(null, null, new SecureRandom());
                                // setDefaultSSLSocketFactory changes the factory used by every
                                // later HttpsURLConnection in the process. The context is built
                                // with null key and trust managers, so it uses the defaults.
                                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                                // url.openStream opens a new connection for the actual download;
                                // the probe connection above only served to detect the redirect.
                                results.add((X509Certificate) factory.generateCertificate(url.openStream()));
                            }
                            else {
                                LOG.info("TRYING GET ISSUER CERTIFICATE FROM AIA");
                                results.add((X509Certificate) factory.generateCertificate(url.openStream()));
                            }
                        }
                    }
                }
            }
        }
        catch (CertificateException | IOException | KeyManagementException e) {
            System.out.println("[ERROR]: COULD NOT GET AUTHORITY INFORMATION ACCESS" +
                    " OF CERTIFICATE: " + e);
            LOG.error("COULD NOT GET ISSUER CERTIFICATE FROM AIA", e);
            throw new ProcessException("error.url.cert-chain-not-found");

        }
        catch (NoSuchAlgorithmException e) {
            System.out.println("[ERROR]: " + e);
            LOG.error(e);
            throw new ProcessException(" .");
        }

        return results;
    }

    /**
     * Finds a native issuer context for certificates that the direct store lookups missed. It
     * downloads the current certificate's issuer from AIA and looks for that issuer's SKI in the
     * CA store, then the ROOT store. If neither holds it, it moves up to the downloaded issuer and
     * repeats. It gives up with null once a self-signed certificate is reached without a store
     * match.
     */
    public static CertContextStruct getIssuerFromSystemStores(CertContextStruct currentCert) {
        X509Certificate issuerCert = null;
        X509Certificate xCurrentCert = CertificateUtils.toX509(currentCert);
        while (true) {
            ArrayList<X509Certificate> downloadedIssuers = CertificateUtils.downloadIssuerCertificates(xCurrentCert);

            if (downloadedIssuers.size() > 0) {
                // Only the first downloaded certificate is used when the AIA lists several issuer
                // URLs.
                issuerCert = downloadedIssuers.get(0);
                Pointer pCAStore = Crypt32.INST.CertOpenSystemStoreA(null, "CA");
                Pointer pRootStore = Crypt32.INST.CertOpenSystemStoreA(null, "ROOT");
                String issuerKeyId = CertificateUtils.getSubjectKeyIdHex(issuerCert);
                CertContextStruct listCertHandle = CertificateUtils.findCertByKeyId(issuerKeyId, pCAStore);
                if (listCertHandle != null) {
                   return listCertHandle;
                }
                listCertHandle = CertificateUtils.findCertByKeyId(issuerKeyId, pRootStore);
                if (listCertHandle != null) {
                    return listCertHandle;
                }
                else if (CertificateUtils.isSelfSigned(xCurrentCert)) {
                    return null;
                }
                xCurrentCert = issuerCert;
            }
            else {
                break;
            }
        }

        // Reached when a download returns no certificates, for example when the current
        // certificate has no AIA. The current certificate's AKI is then looked up directly as a
        // key identifier in the CA and ROOT stores.
        Pointer pCAStore = Crypt32.INST.CertOpenSystemStoreA(null, "CA");
        Pointer pRootStore = Crypt32.INST.CertOpenSystemStoreA(null, "ROOT");
        String certAKI = CertificateUtils.getAuthorityKeyId(xCurrentCert);
        CertContextStruct listCertHandle = CertificateUtils.findCertByKeyId(certAKI, pCAStore);
        if (listCertHandle != null) {
            return listCertHandle;
        }
        listCertHandle = CertificateUtils.findCertByKeyId(certAKI, pRootStore);
        if (listCertHandle != null) {
            return listCertHandle;
        }

        return null;
    }

    /**
     * Creates a native certificate context from the DER encoding and lets buildChain walk the
     * Windows stores. It frees that context afterwards and returns the chain. All failures,
     * including ProcessException from chain building, are wrapped in CertificateReadException.
     */
    public static List<X509Certificate> getChainWindows(X509Certificate cert) {
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(cert);
        try {
            CertContextByReference certPtr = Crypt32.INST.CertCreateCertificateContext(WinCrypt.X509_ASN_ENCODING,
                    cert.getEncoded(), cert.getEncoded().length);
            chain = buildChain(certPtr);
            if (certPtr != null) {
                Crypt32.INST.CertFreeCertificateContext(certPtr);
            }
            LOG.info("Certificate chain size: " + chain.size());
            return chain;
        }
        catch (CertificateEncodingException | ProcessException e2) {
            LOG.error("Error in getCertificateChainWindows!!!");
            LOG.error(e2.getMessage(), e2);
            throw new CertificateReadException(e2);
        }
        catch (Exception e) {
            LOG.error("Common exception in getCertificateChainWindows!!!");
            LOG.error(e.getMessage(), e);
            throw new CertificateReadException(e);
        }
    }


    /**
     * Opens a store that lives only in memory. The caller owns the handle and must release it with
     * closeCertStore.
     */
    public static Pointer openMemoryCertStore() {
        return Crypt32.INST.CertOpenStore("Memory", 0, null, 0, null);
    }

    /**
     * Null handles are ignored, so calling this with a handle that failed to open does nothing.
     */
    public static void closeCertStore(Pointer hStore) {
        if (hStore != null) {
            Crypt32.INST.CertCloseStore(hStore, 0);
        }
    }

    /**
     * Copies the DER bytes out of the native context and parses them; parse errors become the
     * unchecked ProcessException.
     */
    public static X509Certificate toX509(CertContextStruct cert) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE_X509);
            ByteArrayInputStream is = new ByteArrayInputStream(getEncodedBytes(cert));
            return (X509Certificate) certificateFactory.generateCertificate(is);
        }
        catch (CertificateException e) {
            LOG.error(e.getMessage());
            throw new ProcessException(e);
        }
    }

    /**
     * Opens the named Windows system store, such as "CA" or "ROOT", and reports whether it holds a
     * certificate whose key identifier equals the hex value.
     */
    public static boolean hasCertInSystemStore(String keyIdentifier, String storeName) {
        Pointer store = Crypt32.INST.CertOpenSystemStoreA(null, storeName);
        return findCertByKeyId(keyIdentifier, store) != null;
    }

    /**
     * Converts the hex key identifier to bytes and copies them into native memory, whose size and
     * cbData both equal the byte count. It then searches the store and returns the first match, or
     * null when nothing matches.
     */
    public static CertContextStruct findCertByKeyId(String keyIdHex, Pointer certStore) {
        byte[] keyId = SystemUtils.hexToBytes(keyIdHex);
        BitBlob keyIdBlob = new BitBlob();
        keyIdBlob.pbData = new Memory(keyId.length);
        keyIdBlob.pbData.write(0L, keyId, 0, keyId.length);
        keyIdBlob.cbData = keyId.length;

        return Crypt32.INST.CertFindCertificateInStore(certStore, WinCrypt.X509_ASN_ENCODING, 0, 983040, keyIdBlob, null);
    }

    /**
     * Same search pattern as findCertByKeyId, keyed by the SHA-1 thumbprint; a 40-character hex
     * thumbprint becomes a 20-byte blob.
     */
    public static CertContextStruct findCertByHash(String certSHA1Thumbprint, Pointer certStore) {
        byte[] hash = SystemUtils.hexToBytes(certSHA1Thumbprint);
        BitBlob hashBlob = new BitBlob();
        hashBlob.pbData = new Memory(hash.length);
        hashBlob.pbData.write(0L, hash, 0, hash.length);
        hashBlob.cbData = hash.length;
        return Crypt32.INST.CertFindCertificateInStore(certStore, WinCrypt.X509_ASN_ENCODING, 0, 65536, hashBlob, null);
    }

    /**
     * Passing the previously found context as firstCert continues the search after it, and passing
     * null starts from the beginning of the store.
     */
    public static CertContextStruct findNextCertInStore(String subject, CertContextStruct firstCert, Pointer certStore) {
        return Crypt32.INST.CertFindCertificateInStore(certStore, WinCrypt.X509_ASN_ENCODING, 0, 458759, subject, firstCert);
    }

    public static boolean addCertToStore(Pointer storeHandle, CertContextStruct cert) {
        return Crypt32.INST.CertAddCertificateContextToStore(storeHandle, cert,
                6, null);
    }

    /**
     * Standard Base64 with no line breaks, which certificateFromBase64 accepts back.
     */
    public static String toBase64(CertContextStruct cert) {
        return Base64.getEncoder().encodeToString(getEncodedBytes(cert));
    }

    /**
     * Reads exactly cbCertEncoded bytes from the native buffer at pbCertEncoded, giving the
     * certificate's encoded bytes.
     */
    public static byte[] getEncodedBytes(CertContextStruct cert) {
        return cert.pbCertEncoded.getByteArray(0L, cert.cbCertEncoded);
    }

    /**
     * Asks Crypt32 for the issuer of currentCert in the CA system store, and returns null when
     * none is found. The flags start at 0, so no extra signature or time checks are requested.
     */
    public static CertContextByReference getIssuerFromCaStore(CertContextStruct currentCert) {
        Pointer pCAStore = Crypt32.INST.CertOpenSystemStoreA(null, "CA");
        IntByReference pdwFlags = new IntByReference();
        CertContextByReference issuerCertPtr = Crypt32.INST.CertGetIssuerCertificateFromStore(pCAStore, currentCert, null, pdwFlags);
        Crypt32.INST.CertCloseStore(pCAStore, 0);
        return issuerCertPtr;
    }

    /**
     * Same lookup as getIssuerFromCaStore, against the ROOT system store.
     */
    public static CertContextByReference getIssuerFromRootStore(CertContextStruct currentCert) {
        Pointer pRootStore = Crypt32.INST.CertOpenSystemStoreA(null, "ROOT");
        IntByReference pdwFlags = new IntByReference();
        CertContextByReference issuerCertPtr = Crypt32.INST.CertGetIssuerCertificateFromStore(pRootStore, currentCert, null, pdwFlags);
        Crypt32.INST.CertCloseStore(pRootStore, 0);
        return issuerCertPtr;
    }

    /**
     * A context counts as a root when isSelfSigned holds for its decoded certificate; parse errors
     * become ProcessException.
     */
    public static boolean isRootContext(CertContextStruct cxt) {
        try {
            return CertificateUtils.isSelfSigned(toX509Certificate(cxt));
        }
        catch (CertificateException e) {
            LOG.error(e.getMessage());
            throw new ProcessException(e);
        }
    }

    public static X509Certificate toX509Certificate(CertContextStruct cxt) throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(getEncodedBytes(cxt)));
    }

    /**
     * Shows the native certificate details dialog with the given title; a false return becomes
     * ProcessException.
     */
    public static void showCertificateDialog(CertContextStruct certificate, String title) {
        boolean result = CryptUiLibrary.INST.CryptUIDlgViewContext(1, certificate, null, title, 0, null);

        if (!result) {
            throw new ProcessException("CryptUIDlgViewContext call failed.");
        }
    }

    /**
     * Uses the current foreground window as the dialog's owner. A null context, as when no
     * certificate is chosen, becomes ProcessException.
     */
    public static CertContextStruct selectCertificate(String title, String description, Pointer storeHandle) {
        HWND hWND = User32Library.INST.GetForegroundWindow();
        CertContextByReference result = CryptUiLibrary.INST.CryptUIDlgSelectCertificateFromStore(storeHandle, hWND, title, description, 0, 0, null);
        if (result == null) {
            throw new ProcessException("Select Certificate UI failed.");
        }

        return result;
    }

    /**
     * Re-encodes the key pair as PKCS#8 and SubjectPublicKeyInfo so the JCA RSA KeyFactory can
     * rebuild it. Only RSA keys are supported, and failures print a stack trace and return null.
     */
    public static KeyPair toJavaKeyPair(AsymmetricCipherKeyPair keyPair) {
        try {
            byte[] bpriv = PrivateKeyInfoFactory.createPrivateKeyInfo(keyPair.getPrivate()).getEncoded();
            PKCS8EncodedKeySpec priv = new PKCS8EncodedKeySpec(bpriv);
            byte[] bpub = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keyPair.getPublic()).getEncoded();
            X509EncodedKeySpec pub = new X509EncodedKeySpec(bpub);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return new KeyPair(kf.generatePublic(pub), kf.generatePrivate(priv));
        }
        catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a DER-encoded PKCS#10 request with a fixed subject of C=BG and a placeholder CN,
     * signed SHA256withRSA by the private key. The "BC" provider must already be registered;
     * otherwise the signer build fails and null is returned.
     */
    public static byte[] createCsr(KeyPair jcaKeyPair) {
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        nameBuilder.addRDN(BCStyle.C, "BG");
        nameBuilder.addRDN(BCStyle.CN, "DO NOT USE THIS COMMON NAME");

        final X500Name name = nameBuilder.build();
        try {
            final ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC")
                    .build(jcaKeyPair.getPrivate());

            final JcaPKCS10CertificationRequestBuilder certificationRequestBuilder = new JcaPKCS10CertificationRequestBuilder(
                    name, jcaKeyPair.getPublic());
            final PKCS10CertificationRequest pkcs10CertificationRequest = certificationRequestBuilder
                    .build(contentSigner);
            return pkcs10CertificationRequest.getEncoded();
        }
        catch (OperatorCreationException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the bytes do not parse; the stream closes
     * automatically.
     */
    public static X509Certificate parseX509Quietly(byte[] certBytes) {
        X509Certificate cert = null;
        try (InputStream in = new ByteArrayInputStream(certBytes)) {
            cert = (X509Certificate) CertificateFactory.getInstance(CERT_TYPE_X509).generateCertificate(in);
        }
        catch (IOException | CertificateException e) {
            e.printStackTrace();
        }
        return cert;
    }

    /**
     * Writes the private key and its certificate chain to a PKCS#12 file the user picks, protected
     * by exportPassword. It returns true once the file is written and false on the listed checked
     * exceptions. A key that does not match the certificate, missing CA files, or a cancelled
     * dialog throw ProcessException instead.
     */
    public static boolean exportToPkcs12(String exportPassword, byte[] jcaPrivateKeyEncoded, byte[] certEncoded) {
        try {
            // Registers the provider needed for KeyFactory.getInstance("RSA", "BC") below; adding
            // an already installed provider again leaves the list unchanged.
            Security.addProvider(new BouncyCastleProvider());
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            final KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
            final PKCS8EncodedKeySpec specPriv = new PKCS8EncodedKeySpec(jcaPrivateKeyEncoded);
            final PrivateKey jcaPrivateKey = kf.generatePrivate(specPriv);
            final X509Certificate x509Certificate = parseX509Quietly(certEncoded);
            // The chain always has three slots: index 0 holds the leaf, 1 the intermediate CA, 2
            // the root, filled from the files below.
            final X509Certificate[] chain = new X509Certificate[3];
            chain[0] = x509Certificate;
            final PublicKey pk = x509Certificate.getPublicKey();
            try {
                // Signs and verifies random data to prove the private key belongs to the
                // certificate's public key before anything is stored.
                if (!verifyKeyPair(jcaPrivateKey, pk)) {
                    LOG.error("Wrong key pair!");
                    throw new ProcessException("wrong_pair");
                }
            }
            catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            catch (SignatureException e) {
                e.printStackTrace();
            }
            try {
                final CertificateFactory certFactory = CertificateFactory.getInstance(CERT_TYPE_X509);
                LOG.info("MAIN_DIR is found!" + AppConfiguration.getInstance().getAppFolder());
                String issuerCN = getCommonNameFromDn(x509Certificate.getIssuerX500Principal().toString());
                String caOper = "B-TrustOperationalACA.cer";
                String caRoot = "B-TrustRootACA.cer";
                // An issuer CN containing "TEST" switches both CA files to the test pair;
                // otherwise the production pair in the same folders is used.
                if (issuerCN.contains("TEST")) {
                    caOper = "TestOperACA.cer";
                    caRoot = "TestRootACA.cer";
                }
                InputStream resource = new FileInputStream(AppConfiguration.getInstance().getAppFolder() + "/BTrustCA/oper/" + caOper);
                chain[1] = (X509Certificate) certFactory.generateCertificate(resource);
                LOG.info("chain[01] is found!");
                resource = new FileInputStream(AppConfiguration.getInstance().getAppFolder() + "/BTrustCA/root/" + caRoot);
                chain[2] = (X509Certificate) certFactory.generateCertificate(resource);
                LOG.info("chain[02] is found!");
            }
            catch (Exception e) {
                LOG.info("Cert chain was not found!!");
                throw new ProcessException("error.url.cert-chain-not-found");
            }
            X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
            // The key entry's alias is the subject's CN, and the same password protects both the
            // entry and the whole store.
            store.setKeyEntry(getCommonName(x500name), jcaPrivateKey, exportPassword.toCharArray(), chain);

            File file = DialogUtils.chooseSaveFile("Изберете къде да се запише сертификата!",
                    new ExtensionFilter("PKCS12 files", "*.pfx", "*.p12"), null);
            if (file == null) {
                throw new ProcessException("error.user-canceled");
            }
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, exportPassword.toCharArray());
            }
            return true;
        }
        catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchProviderException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Signs 10000 random bytes with the private key and verifies them with the public key. The
     * result is true only when the two keys form a pair. SHA256withRSA limits this to RSA keys.
     */
    public static boolean verifyKeyPair(PrivateKey privateKey, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        byte[] data = new byte[10000];
        ThreadLocalRandom.current().nextBytes(data);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(privateKey);
        sig.update(data);
        byte[] signatureBytes = sig.sign();
        sig.initVerify(publicKey);
        sig.update(data);
        return sig.verify(signatureBytes);
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased at runtime,
        // so the original throwable propagates even when it is a checked exception.
        throw (T) thrown;
    }
}
