/*
 * Four certificate request kinds: renew or rekey, each as a request or an update.
 */
package bg.syriren.biss.all;

public enum CertRequestType
{
	RENEW_REQUEST,
	REKEY_REQUEST,
	RENEW_UPDATE,
	REKEY_UPDATE;
}
