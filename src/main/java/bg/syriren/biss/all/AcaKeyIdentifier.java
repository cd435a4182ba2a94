/*
 * Two fixed subject key identifiers, one of them marked as a test value, each handed out by
 * getValue as its stored hex string.
 */
package bg.syriren.biss.all;

/**
 * Each value is 40 lowercase hex characters, i.e. 20 bytes.
 */
public enum AcaKeyIdentifier
{
	TEST_ACA_SUBJECT_KEY_IDENTIFIER( "f527ccf7db9b28942b9b66f029720e8a3d62dc98" ),
	ACA_SUBJECT_KEY_IDENTIFIER    ( "07dcaa307698b7854b6d0318c8e3cda77b3682ef" );

	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private String certKeyIdent;

	private AcaKeyIdentifier( String certKeyIdent )
	{
		this.certKeyIdent = certKeyIdent;
	}

	public String getValue()
	{
		return certKeyIdent;
	}
}
