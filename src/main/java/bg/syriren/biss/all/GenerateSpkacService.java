/*
 * Builds a certificate signing request from a key on a smart card and returns it Base64-encoded.
 * generateSpkac first asks ApiGuard whether GEN_SPKAC is allowed, then parses and validates the
 * request. It finds the card by vendor and serial number, and asks for the PIN. In external
 * library mode it generates a new key pair under a fresh label, releases the card, switches the
 * library mode to internal, reopens the card, and gives the new token to the card manager.
 * createCsr then uses the signature mechanism and algorithm that AtrLibraryResolver selects for
 * the manufacturer. Whichever CardInfo smartCard holds at the end is released in finally.
 */
package bg.syriren.biss.all;

import iaik.pkcs.pkcs11.TokenException;

import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("SPKACService")
public class GenerateSpkacService {
    private static final Logger log = LogManager.getLogger(GenerateSpkacService.class);

    public GenerateSpkacService() {
    }

    public GenerateSpkacResponse generateSpkac(JwsRequest jwsRequest) {
        log.info("Start generate new SPKAC request.");
        // The permission check runs before the request is parsed, so a disallowed call fails
        // without reading its content.
        ApiGuard.checkAllowed(OperationType.GEN_SPKAC);
        SpkacRequest request = JwsRequestParser.parse(jwsRequest, SpkacRequest.class, false);
        request.parseRequest();
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        CardInfo smartCard = null;
        try {
            smartCard = cardManager.findCard(request.getVendorName(), request.getSerialNum());
            if (smartCard == null) {
                throw new BissException("error.no-card-found");
            }
            String pin = DialogUtils.promptPin(cardManager);
            AtrLibraryResolver locator = new AtrLibraryResolver();
            CardManufacturer manufacturer = SystemUtils.getManufacturer(request.getVendorName());
            String keyLabel = null;
            // With an external PKCS#11 library the key pair is generated first and the card is then reopened through the internal library
            if (ClientGuard.getLibraryMode() == LibraryMode.EXTERNAL_PKCS11_LIB) {
                // Key label: hex of a SHA-1 digest over token label, serial number and the current
                // time, so repeated calls get distinct labels. Outside this branch keyLabel stays
                // null and is passed on as null.
                keyLabel = SystemUtils.toHex(SystemUtils.digest((smartCard.token.getTokenInfo().getLabel() + smartCard.token.getTokenInfo().getSerialNumber() + new Date()).getBytes(), "SHA1")).toUpperCase();
                cardManager.generateKeyPair(keyLabel, pin.toCharArray(), request.getKeySize());
                // The first card is released here, before smartCard is replaced. After the
                // replacement, only the reopened card is released by the finally block.
                smartCard.release();
                ClientGuard.setLibraryMode(LibraryMode.INTERNAL_PKCS11_LIB);
                smartCard = new CardInfo(new ArrayList<>(), smartCard.slotDescription, request.getVendorName(), smartCard.platform);
                // A reopened card without a token is reported as error.no-card-found.
                if(smartCard.token == null) {
                    throw new BissException("error.no-card-found");
                }
                cardManager.setToken(smartCard.token);
            }
            // The mechanism is passed as a long, together with the requested key size. A
            // TokenException from this call, or from reading token info above, becomes a
            // BissException.
            byte[] spkac = cardManager.createCsr(null, keyLabel, locator.getSignatureMechanism(manufacturer).longValue(), locator.getSignatureAlgorithm(manufacturer), pin.toCharArray(), request.getKeySize());
            GenerateSpkacResponse response = new GenerateSpkacResponse();
            response.setPKCS10Data(spkac);
            log.info("Get confirm response: " + response.getReasonText());
            return response;
        } catch (TokenException e) {
            throw new BissException(e);
        } finally {
            if(smartCard != null) {
                smartCard.release();
            }
        }
    }
}
