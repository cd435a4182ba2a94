package bg.syriren.biss.all;

/**
 * The operation the current request performs, as ApiGuard records it.
 */
public enum OperationType
{
	GET_SIGNER, GEN_SPKAC, GEN_RSA_PAIR, REKEY_REQUEST;
}
