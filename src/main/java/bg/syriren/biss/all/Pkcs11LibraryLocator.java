/*
 * Maps a card ATR to its vendor and that vendor to a PKCS11 library file for the running operating
 * system, plus the signing mechanism and algorithm to use with it. getLibraryPathByAtr picks the
 * vendor and delegates to findLibrary, which builds a base file name and then tries OS-specific
 * locations in order, returning the first existing file or null. On Windows the Gemalto case also
 * reads the installed SAC library version, can switch the global library mode in ClientGuard, and
 * can throw Pkcs11Exception instead of returning.
 */
package bg.syriren.biss.all;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PKCS11 library path resolver.
 */
public class Pkcs11LibraryLocator {
    
    private static final Logger LOG = LogManager.getLogger(Pkcs11LibraryLocator.class.getName());
    
    /**
     * Select PKCS11 library for the specified ATR.
     * 
     * @param atr reader ATR
     * @return PKCS11 library path, "vm" for virtual readers or null
     */
    public String getLibraryPathByAtr(String atr) {
        LOG.info("ATR: " + atr);

        // The ATR sets are tested in this order and the first match wins, so an ATR present in two
        // sets is served by the earlier vendor.
        if (AtrCardTypes.GEMALTO.contains(atr)) {
            return findLibrary(CardManufacturer.GEMALTO, atr);
        }
        
        if (AtrCardTypes.CRYPTOVISION.contains(atr)) {
            return findLibrary(CardManufacturer.CRYPTOVISION, atr);
        }
        
        if (AtrCardTypes.SIEMENS.contains(atr)) {
            return findLibrary(CardManufacturer.SIEMENS, atr);
        }
        
        if (AtrCardTypes.IDEMIA.contains(atr)) {
            return findLibrary(CardManufacturer.IDEMIA, atr);
        }

        if (AtrCardTypes.BIT4ID.contains(atr)) {
            return findLibrary(CardManufacturer.BIT4ID, atr);
        }

        if (AtrCardTypes.MICROSOFT_VMWARE.contains(atr)) {
            return "vm";
        }

        return null;
    }
    
    /**
     * Get PKCS11 library path for a specific vendor.
     * 
     * @param vendor selected library vendor
     * @return PKCS11 library path
     */
    public String getLibraryPath(CardManufacturer vendor) {
        return findLibrary(vendor, null);
    }
    
    /**
     * Find PKCS11 library path
     * 
     * @param vendor selected library vendor
     * @param atr reader ATR
     * @return PKCS11 library path or null if none is found
     */
    public String findLibrary(CardManufacturer vendor, String atr) {
        // Gives the vendor's base file name without prefix or extension. SIEMENS and CRYPTOVISION
        // share cvP11, so both resolve to the same library file.
        String name = "";
        switch (vendor) {
            case GEMALTO:
                name = "idprimepkcs11";
                break;
            case SIEMENS:
            case CRYPTOVISION:
                name = "cvP11";
                break;
            case CHARISMATHICS:
                name = "cmP11";
                break;
            case IDEMIA:
                name = "OcsPKCS11Wrapper";
                break;
            case BIT4ID:
                name = "bit4ipki";
                break;
        }
        
        // Directory of the libraries shipped with the application, reused by the Windows, Linux
        // and Mac branches below.
        String embeddedFolder = AppConfiguration.getInstance().getAppFolder() + "/p11_libs/";
        LOG.info("Embedded PKCS11 library folder: " + embeddedFolder);
        
        switch (SystemUtils.getOperatingSystem()) {
            case WINDOWS:
                name = embeddedFolder + name + ".dll";
                // For Gemalto the embedded idprimepkcs11.dll is the default; an installed SAC
                // library can replace it.
                if (vendor == CardManufacturer.GEMALTO) {
                    // keep the embedded library when the internal library mode is set
                    // or for Gemalto 840 cards
                    if (ClientGuard.getLibraryMode() == LibraryMode.INTERNAL_PKCS11_LIB || AtrCardTypes.GEMALTO840.contains(atr)) {
                        break;
                    }

                    // The version of the installed eTPKCS11.dll decides whether the embedded 940
                    // library is used; the installed file itself is never returned as the path.
                    File sacLibrary = new File("c:/Windows/System32/eTPKCS11.dll");
                    if (sacLibrary.exists()) {
                        FileVersion installedVersion = FileVersionReader.readVersion(sacLibrary);
                        LOG.info("Installed SAC PKCS11 library version: " + installedVersion);
                        // Compares major, minor and build against 10.8.2164. For 10.8.2164 the
                        // major and minor are equal and the build is not smaller, so it passes;
                        // 11.0.0 passes on the major alone; 10.7.9999 fails on the minor. A null
                        // version also fails.
                        if (installedVersion != null && (installedVersion.getVersionParts()[0] > 10 || installedVersion.getVersionParts()[0] == 10 && (installedVersion.getVersionParts()[1] > 8 || installedVersion.getVersionParts()[1] == 8 && installedVersion.getVersionParts()[2] >= 2164))) {
                            // This break skips the existence check below, so the 940 path is
                            // returned without testing that the file is there, and the mode change
                            // lasts after this call.
                            name = embeddedFolder + "IDPrimePKCS11_940.dll";
                            ClientGuard.setLibraryMode(LibraryMode.EXTERNAL_PKCS11_LIB);
                            break;
                        } else {
                            LOG.warn("Installed SAC PKCS11 library is older than 10.8.2164.0! Use embedded one.");
                            // if the installed library version is older than embedded one raise error if strict mode is on
                            if (AppConfiguration.isNewSacRequired()) {
                                throw new Pkcs11Exception("error.old.sac");
                            }
                        }
                    } else {
                        // With no SAC library installed, only the GET_SIGNER operation is refused;
                        // any other operation continues with the embedded Gemalto library.
                        if (ApiGuard.getOperationType() == OperationType.GET_SIGNER) {
                            throw new Pkcs11Exception("error.no.sac");
                        }
                    }
                } else if (vendor == CardManufacturer.BIT4ID) {
                    // check DLL in WINDOWS directory
                    String windowsName = "C:/WINDOWS/system32/bit4ipki.dll";
                    // A library installed in the system directory is preferred; otherwise the
                    // embedded DLL built from the base name is checked below.
                    if (new File(windowsName).exists()) {
                        name = windowsName;
                        break;
                    }
                } else if (vendor == CardManufacturer.IDEMIA) {
                    // check DLL in WINDOWS/System32 directory
                    String windowsName = "c:/Windows/System32/OcsPKCS11Wrapper.dll";
                    if (new File(windowsName).exists()) {
                        name = windowsName;
                        break;
                    }
                }
                // Every vendor reaching this point must have its candidate present on disk,
                // otherwise the result is null.
                if (!new File(name).exists()) {
                    name = null;
                }
                break;
            case LINUX:
                // Gemalto and BIT4ID use only system-installed libraries on Linux, tried in the
                // listed order, and no embedded copy is checked.
                if (vendor == CardManufacturer.GEMALTO) {
                    name = "/lib/libIDPrimePKCS11.so.10";
                    if (new File(name).exists()) {
                        break;
                    }

                    name = "/usr/lib/libIDPrimePKCS11.so.10";
                    if (new File(name).exists()) {
                        break;
                    }

                    name = "/usr/lib64/libIDPrimePKCS11.so.10";
                    if (new File(name).exists()) {
                        break;
                    }
                } else if (vendor == CardManufacturer.BIT4ID) {
                    name = "/usr/lib/libbit4ipki.so";
                    if (new File(name).exists()) {
                        break;
                    }
                    
                    name = "/usr/lib64/libbit4ipki.so";
                    if (new File(name).exists()) {
                        break;
                    }
                } else if (vendor == CardManufacturer.CRYPTOVISION || vendor == CardManufacturer.SIEMENS || vendor == CardManufacturer.CHARISMATHICS) {
                    // For the embedded libraries the base name gets the usual "lib" prefix and
                    // ".so" suffix, e.g. cvP11 becomes p11_libs/libcvP11.so, with
                    // p11_libs/usr/libcvP11.so as the fallback.
                    String baseName = name;
                    name = embeddedFolder + "lib" + baseName + ".so";
                    if (new File(name).exists()) {
                        break;
                    }

                    name = embeddedFolder + "usr/lib" + baseName + ".so";
                    if (new File(name).exists()) {
                        break;
                    }                    
                }
                // Reached when no candidate exists or the vendor has no Linux branch, as for
                // IDEMIA, so the result is null.
                name = null;
                break;
            case MAC:
                // On Mac only fixed install locations are checked; the embedded folder is not used
                // here.
                if (vendor == CardManufacturer.GEMALTO) {
                    name = "/Library/Frameworks/eToken.framework/Versions/A/libIDPrimePKCS11.dylib";
                    if (new File(name).exists()) {
                        break;
                    }

                    name = "/Library/Gemalto/libidprimepkcs11.dylib";
                    if (new File(name).exists()) {
                        break;
                    }
                } else if (vendor == CardManufacturer.CRYPTOVISION || vendor == CardManufacturer.SIEMENS) {
                    name = "/Library/cv cryptovision/libcvP11.dylib";
                    if (new File(name).exists()) {
                        break;
                    }
                } else if (vendor == CardManufacturer.BIT4ID) {
                    name = "/Library/bit4id/pkcs11/libbit4ipki.dylib";
                    if (new File(name).exists()) {
                        break;
                    }
                } else if (vendor == CardManufacturer.IDEMIA) {
                    name = "/Library/AWP/lib/libOcsCryptoki.dylib";
                    if (new File(name).exists()) {
                        break;
                    }
                }
                // Also reached by CHARISMATHICS, which has no Mac branch.
                name = null;
                break;
        }

        LOG.info("PKCS11 library file: " + name);
        return name;
    }
    
    /**
     * Get the PKCS#11 mechanism that signs with getSignatureAlgorithm's algorithm for a specific
     * vendor.
     * 
     * @param vendor selected library vendor
     * @return signature mechanism
     */
    public Long getSignatureMechanism(CardManufacturer vendor) {
        // The mechanism for each vendor must match getSignatureAlgorithm: SHA-256 with RSA PKCS#1
        // for most vendors and SHA-1 for CHARISMATHICS. Any other vendor gets null.
        switch (vendor) {
            case GEMALTO:
            case SIEMENS:
            case CRYPTOVISION:
            case IDEMIA:
            case BIT4ID:
                return PKCS11Constants.CKM_SHA256_RSA_PKCS;
            case CHARISMATHICS:
                return PKCS11Constants.CKM_SHA1_RSA_PKCS;
            default:
                return null;
        }
    }
    
    /**
     * Get signature algorithm name for a specific vendor.
     * 
     * @param vendor selected library vendor
     * @return signature algorithm name
     */
    public String getSignatureAlgorithm(CardManufacturer vendor) {
        // Java algorithm name paired with the mechanism above; a vendor whose case is changed in
        // one method needs the same change in the other.
        switch (vendor) {
            case GEMALTO:
            case SIEMENS:
            case CRYPTOVISION:
            case IDEMIA:
            case BIT4ID:
                return "SHA256withRSA";
            case CHARISMATHICS:
                return "SHA1withRSA";
            default:
                return null;
        }
    }
}
