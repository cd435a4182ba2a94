/*
 * Holds a key identifier and a store name. parseRequest first requires both to be non-null and
 * non-empty, so length() is never called on null. It then requires the identifier to be exactly 40
 * characters, so a 39-character value fails with error.request.bad-type.
 */
package bg.syriren.biss.all;

public class KeyInfoRequest {
    private String keyIdentifier;
    private String  store;


    public String getKeyIdentifier() {
        return keyIdentifier;
    }

    public String getStore() {
        return store;
    }

    @Override
    public String toString() {
        return "InfoRequest{" +
                "keyIdentifier=" + keyIdentifier +
                ", store=" + store +
                '}';
    }

    public void parseRequest() {
        if(keyIdentifier == null || store == null || keyIdentifier.equalsIgnoreCase("") || store.equalsIgnoreCase("")) {
            throw new RequestValidationException("error.request.mandatory-params");
        }
        if(keyIdentifier.length() != 40) {
            throw new RequestValidationException("error.request.bad-type");
        }
    }
}
