package bg.syriren.biss.all;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BissVersionChecker {
    private static final Logger log = LogManager.getLogger(BissVersionChecker.class.getName());

    public BissVersionChecker() {
    }

    /**
     * Fetches the version JSON for the given system. Every failure, including a non-200 status,
     * surfaces as ProcessException.
     */
    public String downloadVersionInfo(OperatingSystem operatingSystem) {
        try {
            // The system name is appended to the configured URL as is, with no separator added.
            String urlAddress = AppConfiguration.getInstance().getVersionServiceUrl() + operatingSystem.toString();
            URL url = new URL(urlAddress);
            HttpsURLConnection conn = null;
            String result;
            try {
                conn = (HttpsURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                if(conn.getResponseCode() != 200) {
                    throw new RuntimeException("Failed : HTTP Error code : " + conn.getResponseCode());
                }

                try(InputStreamReader r = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
                    BufferedReader br = new BufferedReader(r);
                    StringBuilder sb = new StringBuilder();
                    String output = null;
                    String line;
                    // readLine drops line breaks, so the result is the body with its lines joined.
                    while((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                }
            } finally {
                if(conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return result;
        } catch (Exception e) {
            log.error("Exception in getActualBISSVersion:- " + e);
            throw new ProcessException(e);
        }
    }

    public BissVersionRequest checkForUpdate(OperatingSystem operatingSystem) {
        String json = downloadVersionInfo(operatingSystem);
        Gson gson  = (Gson) AppConfiguration.getBeanByName("Gson");
        BissVersionRequest newVersion = gson.fromJson(json, BissVersionRequest.class);
        newVersion.setNew(isNewerVersion(newVersion));
        return newVersion;
    }

    /**
     * Compares as decimal numbers, not version strings: "2.10" vs "2.9" gives 2.10 < 2.9, and
     * "3.0" equals "3". Text such as "2.1.3" throws NumberFormatException.
     */
    private boolean isNewerVersion(BissVersionRequest newVersion) {
        log.info("Actual version: '" + newVersion.getBissVersion() + "' vs current version: '" + AppConfiguration.getInstance().getBissVersion() + "'");
        BigDecimal actualDecimal = new BigDecimal(newVersion.getBissVersion());
        BigDecimal localDecimal = new BigDecimal(AppConfiguration.getInstance().getBissVersion());
        log.info("Comparing by decimals: actual version '" + actualDecimal + "' vs current version: '" + localDecimal + "'");
        if (actualDecimal.compareTo(localDecimal) > 0) {
            log.info("New version exists!");
            return true;
        } else {
            log.info("No new version!");
            return false;
        }
    }
}
