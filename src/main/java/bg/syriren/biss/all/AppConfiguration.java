/*
 * Loads per-user application settings from an XML properties file when the Spring container
 * initialises this component, and creates the file with defaults if it is absent. It serves the
 * settings through static accessors that share one static Properties object and one
 * ResourceBundle. Every static setter changes the in-memory value and then rewrites the whole file
 * via saveProperties. The static members read state that only initialize() sets, so they have
 * nothing to return before the bean is constructed. The remaining instance fields come from Spring
 * property placeholders or from paths computed in initialize.
 */
package bg.syriren.biss.all;

import bg.syriren.biss.BissSpringBootApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component(value = "Configuration")
public class AppConfiguration {

    private static final Logger logger = LogManager.getLogger(AppConfiguration.class.getName());

    /**
     * Static copy of settingsPath so the static saveProperties can find the file; setSettingsPath
     * does not update it, so saves keep going to the path computed at startup.
     */
    private static String activeSettingsPath;
    private static final String SIGN_API_KEY = "signAPI";
    private static final String PKCS11_PATH_KEY = "pkcs11Path";
    private static final String PFX_PATH_KEY = "pfxPath";
    private static final String OS_STARTED_KEY = "osStarted";
    private static final String LANGUAGE_KEY = "language";

    private static final String NEW_SAC_REQUIRED_KEY = "newSacRequired";


    /**
     * Shared by all static accessors; stays null if the settings file cannot be read at startup,
     * and getLocalizedText then returns an empty string.
     */
    private static ResourceBundle bundle;
    private static Properties properties;

    @Value("${biss.version}")
    private String bissVersion;

    @Value("${biss.version-service-url}")
    private String versionServiceUrl;

    @Value("${biss.signing-page}")
    private String signingPage;

    private String settingsPath;
    private String logPath;

    @Value("${biss.app.folder}")
    private String appFolder;

    @Value("${biss.admin}")
    private Boolean admin;

    @PostConstruct
    public void initialize() {
        // Both paths follow the Windows roaming profile layout under the user's home directory.
        settingsPath = System.getProperty("user.home") + "/AppData/Roaming/BISS/Settings.xml";
        logPath = System.getProperty("user.home") + "/AppData/Roaming/BISS/BISS.log";
        activeSettingsPath = settingsPath;

        File settingsFile = new File(activeSettingsPath);

        properties = new Properties();

        if (!settingsFile.exists()) {
            try {
                // createNewFile returns false if the file appeared in the meantime; then no
                // defaults are written and the existing file is loaded below.
                if (settingsFile.createNewFile()) {
                    try (FileOutputStream fileOutput = new FileOutputStream(settingsFile)) {
                        properties.setProperty(SIGN_API_KEY, "PKCS11");
                        properties.setProperty(PFX_PATH_KEY, "");
                        properties.setProperty(PKCS11_PATH_KEY, "");
                        properties.setProperty(LANGUAGE_KEY, "bg");
                        properties.setProperty(OS_STARTED_KEY, "true");
                        // Written as UTF-16; saveProperties uses the same encoding, and
                        // loadFromXML reads the encoding from the XML declaration.
                        properties.storeToXML(fileOutput, "", "UTF-16");
                        fileOutput.flush();
                    }
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }

        // Runs for both new and existing files, so defaults just written are read back the same
        // way as stored settings; read errors are only logged.
        try (FileInputStream fileInput = new FileInputStream(settingsFile)) {
            properties.loadFromXML(fileInput);
            bundle = ResourceBundle.getBundle("locale/locale", new Locale(properties.getProperty(LANGUAGE_KEY)));

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static AppConfiguration getInstance() {
        // Looks the bean up by the name given in the @Component annotation above.
        return (AppConfiguration) getBeanByName("Configuration");
    }

    public static Object getBeanByType(Class type) {
        return BissSpringBootApplication.context.getBean(type);
    }

    public static Object getBeanByName(String name) {
        return BissSpringBootApplication.context.getBean(name);
    }

    public static boolean isOsStarted() {
        // Boolean.valueOf yields true only for the text true in any case; a missing key gives
        // false.
        return Boolean.valueOf(properties.getProperty(OS_STARTED_KEY));
    }

    public static void setOsStarted( boolean osStarted ) {
        properties.setProperty(OS_STARTED_KEY, String.valueOf(osStarted));
        saveProperties();
    }

    public static String getLanguage() {
        return properties.getProperty(LANGUAGE_KEY);
    }

    public static void setLanguage( String language ) {
        properties.setProperty(LANGUAGE_KEY, language);
        // The bundle switches before the save, so lookups use the new language even if writing the
        // file fails.
        bundle = ResourceBundle.getBundle("locale/locale", new Locale(language));
        saveProperties();
    }

    public static ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * Switches lookups to the bg bundle without changing the stored language.
     */
    public static void loadDefaultBundle() {
        bundle = ResourceBundle.getBundle("locale/locale", new Locale("bg"));
    }

    /**
     * Any failure, including a missing key or a null bundle, yields an empty string instead of an
     * exception.
     */
    public static String getLocalizedText( String key ) {
        try {
            return bundle.getString(key);
        } catch (Throwable throwable) {
            return "";
        }
    }

    public static KeyStoreType getSignApiType() {
        try {
            // An unknown constant name is logged and reported as null.
            return KeyStoreType.valueOf(properties.getProperty(SIGN_API_KEY));
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public static void setSignApiType( KeyStoreType signApiType ) {
        // Stored with toString and read back with valueOf, so the round trip holds only while
        // toString returns the constant name.
        properties.setProperty(SIGN_API_KEY, signApiType.toString());
        saveProperties();
    }

    public static String getPfxPath() {
        // An empty stored path means no file is configured; setPfxPath stores null as empty, so
        // null round-trips. getPkcs11Path, by contrast, returns the empty string as is.
        if (properties.getProperty(PFX_PATH_KEY).equalsIgnoreCase("")) {
            return null;
        } else {
            return properties.getProperty(PFX_PATH_KEY);
        }
    }

    public static void setPfxPath( String pfxPath ) {
        if (pfxPath != null) {
            properties.setProperty(PFX_PATH_KEY, pfxPath);
        } else {
            properties.setProperty(PFX_PATH_KEY, "");
        }
        saveProperties();
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static void setProperty(String key, String value) {
        properties.setProperty(key, value);
        saveProperties();
    }

    public static void setPkcs11Path( String pkcs11Path ) {
        if (pkcs11Path != null) {
            properties.setProperty(PKCS11_PATH_KEY, pkcs11Path);
        } else {
            properties.setProperty(PKCS11_PATH_KEY, "");
        }
        saveProperties();
    }

    public static String getPkcs11Path() {
        return properties.getProperty(PKCS11_PATH_KEY);
    }

    public static boolean isNewSacRequired() {
        try {
            // A missing key defaults to true; any stored value other than true, ignoring case,
            // gives false.
            return Boolean.parseBoolean(properties.getProperty(NEW_SAC_REQUIRED_KEY, "true"));
        } catch (Exception e) {
            return false;
        }
    }

    public static void setNewSacRequired( boolean newSacRequired ) {
        properties.setProperty(NEW_SAC_REQUIRED_KEY, String.valueOf(newSacRequired));
        saveProperties();
    }


    /**
     * Replaces the file's content with every property currently held, including keys added through
     * setProperty; on an IOException the error is only logged and the in-memory values stay
     * changed.
     */
    public static void saveProperties() {
        try (FileOutputStream fileOutput = new FileOutputStream(new File(activeSettingsPath))) {
            properties.storeToXML(fileOutput, "", "UTF-16");
            fileOutput.flush();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public String getBissVersion() {
        return bissVersion;
    }

    public void setBissVersion( String bissVersion ) {
        this.bissVersion = bissVersion;
    }

    public String getVersionServiceUrl() {
        return versionServiceUrl;
    }

    public void setVersionServiceUrl( String versionServiceUrl ) {
        this.versionServiceUrl = versionServiceUrl;
    }

    public String getSigningPage() {
        return signingPage;
    }

    public void setSigningPage( String signingPage ) {
        this.signingPage = signingPage;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath( String logPath ) {
        this.logPath = logPath;
    }

    public String getAppFolder() {
        return appFolder;
    }

    public void setAppFolder( String appFolder ) {
        this.appFolder = appFolder;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public String getSettingsPath() {
        return settingsPath;
    }

    public void setSettingsPath( String settingsPath ) {
        this.settingsPath = settingsPath;
    }
}
