/*
 * Maps a smart card's ATR string, or a CardManufacturer, to the file path of a PKCS#11 library,
 * and maps each manufacturer to a matching PKCS#11 signature mechanism and Java algorithm name.
 * getLibraryPathByAtr finds the manufacturer from the first AtrCardTypes group that contains the
 * ATR and passes it to resolveLibraryPath. resolveLibraryPath builds an embedded library name
 * under the app folder's p11_libs directory, then per operating system prefers installed system
 * libraries found with File.exists. On Windows the Gemalto branch reads ClientGuard's library mode
 * and ApiGuard's operation type, and can switch the shared mode to EXTERNAL_PKCS11_LIB. Null means
 * the ATR matched no group or no candidate file exists; on an unrecognized OS the bare library
 * name is returned instead.
 */
package bg.syriren.biss.all;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AtrLibraryResolver {

    private static final Logger log = LogManager.getLogger(AtrLibraryResolver.class.getName());

    // Resolves the PKCS11 library path for the card identified by its ATR (Answer To Reset)
    public String getLibraryPathByAtr(String atr) {
        log.info("ATR: " + atr);
        // Groups are tested in a fixed order: Gemalto, Cryptovision, Siemens, Idemia, Bit4id. An
        // ATR listed in more than one group therefore resolves to the first of them.
        if (AtrCardTypes.GEMALTO.contains(atr)) {
            return resolveLibraryPath(CardManufacturer.GEMALTO, atr);
        }
        if (AtrCardTypes.CRYPTOVISION.contains(atr)) {
            return resolveLibraryPath(CardManufacturer.CRYPTOVISION,  atr);
        }
        if (AtrCardTypes.SIEMENS.contains(atr)) {
            return resolveLibraryPath(CardManufacturer.SIEMENS, atr);
        }
        if (AtrCardTypes.IDEMIA.contains(atr)) {
            return resolveLibraryPath(CardManufacturer.IDEMIA, atr);
        }
        if (AtrCardTypes.BIT4ID.contains(atr)) {
            return resolveLibraryPath(CardManufacturer.BIT4ID, atr);
        }
        if (AtrCardTypes.MICROSOFT_VMWARE.contains(atr)) {
            // For ATRs in the MICROSOFT_VMWARE group the result is the marker "vm", not a file
            // path.
            return "vm";
        }
        return null;
    }
    
    public String getLibraryPath(CardManufacturer manufacturer) {
        // Passes a null ATR, so the path is chosen from the manufacturer and the operating system
        // alone.
        return resolveLibraryPath(manufacturer, null);
    }

    /**
     * The manufacturer must be non-null, because a switch on a null enum throws
     * NullPointerException.
     */
    public String resolveLibraryPath(CardManufacturer manufacturer, String atr) {
        // Cryptovision and Siemens share cvP11. Unlisted manufacturers get "", which on Windows
        // yields p11_libs/.dll and on an unrecognized OS is returned as it is.
        String libSimpleName = switch (manufacturer) {
            case GEMALTO -> "IDPrimePKCS11_940";
            case CRYPTOVISION, SIEMENS -> "cvP11";
            case CHARISMATHICS -> "cmP11";
            case IDEMIA -> "OcsPKCS11Wrapper";
            case BIT4ID -> "bit4ipki";
            default -> "";
        };
        // For example, an app folder of /opt/app gives /opt/app/p11_libs/, so a Gemalto card on
        // Windows starts from /opt/app/p11_libs/IDPrimePKCS11_940.dll.
        String libraryFolder = AppConfiguration.getInstance().getAppFolder() + "/p11_libs/";
        log.info("Embedded PKCS11 library folder: " +  libraryFolder);
        
        String libraryPath;
        switch (SystemUtils.getOperatingSystem()) {
            case WINDOWS -> {
                // The embedded libraries are in 'app_folder'/p11_libs/
                libraryPath = libraryFolder + libSimpleName + ".dll";
                if (CardManufacturer.GEMALTO == manufacturer) {
                    // The installed SAC is only tried when the mode is not INTERNAL and the
                    // operation is a rekey, RSA pair or SPKAC generation or a signer lookup;
                    // otherwise the embedded library is returned.
                    if (ClientGuard.getLibraryMode() != LibraryMode.INTERNAL_PKCS11_LIB
                            && (ApiGuard.getOperationType() == OperationType.REKEY_REQUEST
                            || ApiGuard.getOperationType() == OperationType.GEN_RSA_PAIR
                            || ApiGuard.getOperationType() == OperationType.GEN_SPKAC
                            || ApiGuard.getOperationType() == OperationType.GET_SIGNER
                            )
                    ) {
                        // Try to use SafeNet Authentication Client if required
                        String sacLibraryPath = "c:/Windows/System32/eTPKCS11.dll";
                        // If the SAC file is missing, the embedded path is kept, except for
                        // GET_SIGNER, which throws error.no.sac.
                        File sacLibrary = new File(sacLibraryPath);
                        if (sacLibrary.exists()) {
                            // readVersion may return null; the condition below then fails and the
                            // code takes the "older" branch.
                            FileVersion fversion = FileVersionReader.readVersion(sacLibrary);
                            log.info("Installed SAC PKCS11 library version: " + fversion);
                            // The first three version parts are compared in order with 10.8.2164,
                            // so getVersionParts must hold at least three entries.
                            if (fversion != null 
                                    && (fversion.getVersionParts()[0] > 10
                                    || fversion.getVersionParts()[0] == 10 && (fversion.getVersionParts()[1] > 8
                                    || fversion.getVersionParts()[1] == 8 && fversion.getVersionParts()[2] >= 2164))
                            ) {

                                libraryPath = sacLibraryPath;
                                // The shared ClientGuard mode changes here, so later calls see
                                // EXTERNAL_PKCS11_LIB. The mode test above still lets them in,
                                // because it only excludes INTERNAL_PKCS11_LIB.
                                ClientGuard.setLibraryMode(LibraryMode.EXTERNAL_PKCS11_LIB);
                            } else {
                                log.warn("Installed SAC PKCS11 library is older than 10.8.2164.0! Use embedded one.");
                                // When a new SAC is not required, execution goes on with the
                                // embedded path and its existence check below.
                                if (AppConfiguration.isNewSacRequired()) {
                                    // new version of SAC is required but installed is older
                                    throw new Pkcs11Exception("error.old.sac");
                                }
                            }
                            
                        } else if(ApiGuard.getOperationType() == OperationType.GET_SIGNER) {
                            throw new Pkcs11Exception("error.no.sac");
                        }
                    } else {
                        // the embedded library is returned without checking that it exists
                        break;
                    }
                } else if (CardManufacturer.BIT4ID == manufacturer) {
                   // Bit4id and Idemia prefer the System32 copy when it exists; otherwise they
                   // keep the embedded path from p11_libs.
                   String bit4libraryPath = "C:/WINDOWS/system32/bit4ipki.dll";
                   if (new File(bit4libraryPath).exists()) {
                       libraryPath = bit4libraryPath;
                   }
                } else if (CardManufacturer.IDEMIA == manufacturer) {
                    String idemiaLibraryPath = "c:/Windows/System32/OcsPKCS11Wrapper.dll";
                    File idemiaLibrary = new File(idemiaLibraryPath);
                    if (idemiaLibrary.exists()) {
                        libraryPath = idemiaLibraryPath;
                    }
                }
                // Every Windows path that reaches here is checked, including the SAC path that was
                // already confirmed to exist. A Gemalto path that left through the earlier break
                // is not checked.
                if (!new File(libraryPath).exists()) {
                    // not able to locate PKCS11 library
                    libraryPath = null;
                }
            }
            case LINUX -> {
                // Linux starts from null, so Idemia and any manufacturer without a branch below
                // get null.
                libraryPath = null;
                if (CardManufacturer.GEMALTO == manufacturer) {
                    // Candidates are checked in list order and the first existing file wins. For
                    // example, /lib/libIDPrimePKCS11.so beats /usr/lib64/libIDPrimePKCS11.so.10.
                    List<String> lin_gemalto_libs = List.of(
                            "/lib/libIDPrimePKCS11.so",
                            "/usr/lib/libIDPrimePKCS11.so",
                            "/usr/lib64/libIDPrimePKCS11.so",
                            "/lib/libIDPrimePKCS11.so.10",
                            "/usr/lib/libIDPrimePKCS11.so.10", 
                            "/usr/lib64/libIDPrimePKCS11.so.10"
                    );
                    for (String libPath : lin_gemalto_libs) {
                        if (new File(libPath).exists()) {
                            libraryPath = libPath;
                            break;
                        }
                    }
                } else if (CardManufacturer.BIT4ID == manufacturer) {
                    libraryPath = "/usr/lib/libbit4ipki.so";
                    if (!new File(libraryPath).exists()) {
                        libraryPath = "/usr/lib64/libbit4ipki.so";
                        if (!new File(libraryPath).exists()) {
                            // not able to locate PKCS11 library
                            libraryPath = null;
                        }
                    }
                } else if (CardManufacturer.CRYPTOVISION == manufacturer
                        || CardManufacturer.SIEMENS == manufacturer
                        || CardManufacturer.CHARISMATHICS == manufacturer
                ) {
                    // The embedded libraries are in 'app_folder'/p11_libs/
                    libraryPath = libraryFolder + "lib" + libSimpleName + ".so";
                    // For Siemens this checks p11_libs/libcvP11.so first, then
                    // p11_libs/usr/libcvP11.so, and gives null if neither exists.
                    if (!new File(libraryPath).exists()) {
                        libraryPath = libraryFolder
                                + "usr/lib" + libSimpleName + ".so";
                        if (!new File(libraryPath).exists()) {
                            // not able to locate PKCS11 library
                            libraryPath = null;
                        }
                    }
                }
            }
            case MAC -> {
                // The libraries are in /Library for macOS
                if (CardManufacturer.GEMALTO == manufacturer) {
                    // macOS uses only installed libraries under /Library, never the embedded
                    // folder. Charismathics falls through to the final else and gets null.
                    libraryPath = "/Library/Frameworks/eToken.framework/Versions/A/libIDPrimePKCS11.dylib";
                    if (!new File(libraryPath).exists()) {
                        libraryPath = "/Library/Gemalto/libidprimepkcs11.dylib";
                        if (!new File(libraryPath).exists()) {
                            // not able to locate PKCS11 library
                            libraryPath = null;
                        }
                    }
                } else if (CardManufacturer.CRYPTOVISION == manufacturer
                        || CardManufacturer.SIEMENS == manufacturer) {
                    libraryPath = "/Library/cv cryptovision/libcvP11.dylib";
                    if (!new File(libraryPath).exists()) {
                        // not able to locate PKCS11 library path
                        libraryPath = null;
                    }
                } else if (CardManufacturer.BIT4ID == manufacturer) {
                    libraryPath = "/Library/bit4id/pkcs11/libbit4ipki.dylib";
                    if (!new File(libraryPath).exists()) {
                        // not able to locate PKCS11 library path
                        libraryPath = null;
                    }
                } else if (CardManufacturer.IDEMIA == manufacturer) {
                    libraryPath = "/Library/AWP/lib/libOcsCryptoki.dylib";
                    if (!new File(libraryPath).exists()) {
                        // not able to locate PKCS11 library path
                        libraryPath = null;
                    }
                } else {
                    libraryPath = null;
                }
            }
            default -> {
                // On an unrecognized OS the simple name is returned without a folder, an extension
                // or an existence check.
                libraryPath = libSimpleName;
            }
        }
        log.info("PKCS11 library file: " + libraryPath);
        return libraryPath;
    }

    /**
     * The PKCS#11 mechanism that signs with getSignatureAlgorithm's algorithm. Manufacturers not
     * listed get null rather than a default mechanism.
     */
    public Long getSignatureMechanism(CardManufacturer manufacturer) {
        return switch (manufacturer) {
            case GEMALTO, CRYPTOVISION, SIEMENS, IDEMIA, BIT4ID -> PKCS11Constants.CKM_SHA256_RSA_PKCS;
            case CHARISMATHICS -> PKCS11Constants.CKM_SHA1_RSA_PKCS;
            default -> null;
        };
    }

    /**
     * Returns the Java signature algorithm that pairs with getSignatureMechanism, using the same
     * hash for each manufacturer. For example, Charismathics gives SHA1withRSA here and
     * CKM_SHA1_RSA_PKCS there; any other unlisted manufacturer gets null.
     */
    public String getSignatureAlgorithm(CardManufacturer manufacturer) {
        return switch (manufacturer) {
            case GEMALTO, CRYPTOVISION, SIEMENS, IDEMIA, BIT4ID -> "SHA256withRSA";
            case CHARISMATHICS -> "SHA1withRSA";
            default -> null;
        };
    }
}
