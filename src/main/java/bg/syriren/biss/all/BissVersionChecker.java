/*
 * Checks whether a newer release exists for one operating system. checkForUpdate fetches JSON with
 * an HTTPS GET to the configured version-service URL, parses it with a Gson bean from the
 * configuration, and marks the result as new by comparing its version with the locally configured
 * one. Both the service URL and the local version come from the AppConfiguration singleton.
 */
package bg.syriren.biss.all;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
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
                // A URL whose scheme is not https yields another connection class, so this cast
                // throws, and the outer catch turns that into ProcessException.
                conn = (HttpsURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // This exception is caught by the outer catch and rewrapped, after the finally
                    // block has disconnected.
                    throw new RuntimeException("Failed : HTTP Error code : " + conn.getResponseCode());
                }

                // try-with-resources closes the stream before the finally block disconnects.
                try(InputStreamReader r = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
                    BufferedReader br = new BufferedReader(r);
                    StringBuilder sb = new StringBuilder();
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
                        // A failure while disconnecting is printed and swallowed, so it never
                        // replaces the returned result or the original exception.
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
        // The parser is looked up by bean name, so a bean named "Gson" must be registered.
        Gson gson  = (Gson) AppConfiguration.getBeanByName("Gson");
        BissVersionRequest newVersion = gson.fromJson(json, BissVersionRequest.class);
        // The comparison outcome is stored on the parsed object itself and returned with it.
        newVersion.setNew(isNewerVersion(newVersion));
        return newVersion;
    }

    /**
     * Compares the dot-separated parts as numbers, in order: "2.10" is newer than "2.9", "3.0"
     * equals "3" and "2.1.3" is newer than "2.1".
     */
    private boolean isNewerVersion(BissVersionRequest newVersion) {
        log.info("Actual version: '" + newVersion.getBissVersion() + "' vs current version: '" + AppConfiguration.getInstance().getBissVersion() + "'");
        String[] actualParts = newVersion.getBissVersion().split("\\.");
        String[] localParts = AppConfiguration.getInstance().getBissVersion().split("\\.");
        log.info("Comparing by parts: actual version '" + String.join(", ", actualParts) + "' vs current version: '" + String.join(", ", localParts) + "'");
        int comparison = 0;
        // The loop stops at the first differing part, and the shorter version is padded with "0".
        // Example: "1.10" against "1.9.5" gives 1 vs 1, then 10 vs 9, which is positive, so the
        // third part is never read.
        for (int i = 0; comparison == 0 && i < Math.max(actualParts.length, localParts.length); i++) {
            // BigInteger avoids overflow on long parts and treats "01" as "1". A part that is not
            // a number throws NumberFormatException, which this method does not catch.
            comparison = new BigInteger(i < actualParts.length ? actualParts[i] : "0").compareTo(new BigInteger(i < localParts.length ? localParts[i] : "0"));
        }
        // Equal versions, or a remote version that is older, report no update.
        if (comparison > 0) {
            log.info("New version exists!");
            return true;
        } else {
            log.info("No new version!");
            return false;
        }
    }
}
