/*
 * Wraps the signed request data as one string. parseRequest throws a RequestValidationException
 * with the key error.renew.cert-status-unsupported when that string is null or empty.
 */
package bg.syriren.biss.all;

public class JwsRequest {
    private String  jwsData;

    public JwsRequest() {
    }

    public String getJwsData() {
        return jwsData;
    }

    public void setJwsData(String jwsData) {
        this.jwsData = jwsData;
    }

    @Override
    public String toString() {
        return "InfoRequest{" +
                "jwsData=" + jwsData +
                '}';
    }


    public void parseRequest() {
        if(jwsData == null || jwsData.equalsIgnoreCase("")) {
            throw new RequestValidationException("error.renew.cert-status-unsupported");
        }
    }
}
