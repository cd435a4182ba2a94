/*
 * Carries one signature as Base64 text, set either from raw bytes or from text already encoded.
 */
package bg.syriren.biss.all;

import java.util.Base64;

public class SignByCertLabelResponse extends BaseResponse
{
	private String pkcs1Signature;

	/**
	 * Uses standard Base64 with padding: bytes 0x01 0x02 become "AQI=".
	 */
	public void setPkcs1Signature( byte[] signed )
	{
		this.pkcs1Signature = Base64.getEncoder().encodeToString( signed );
	}

	@Override
	public String toString()
	{
		return "ChainFoundResponse{status='" + getStatus() + "', reasonCode=" + getReasonCode() + ", reasonText='" + getReasonText() + "', " + "pkcs1Signature=" + pkcs1Signature + "}";
	}	

	public String getPkcs1Signature() 
	{
		return pkcs1Signature;
	}

	/**
	 * Stores the text as given, without checking that it is Base64.
	 */
	public void setPkcs1Signature( String pkcs1Signature ) 
	{
		this.pkcs1Signature = pkcs1Signature;
	}
}
