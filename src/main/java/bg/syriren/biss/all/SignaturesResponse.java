package bg.syriren.biss.all;

import java.util.List;

/**
 * The answer of POST /sign: one Base64 signature for each content, in the order of the contents.
 */
public class SignaturesResponse extends BaseResponse
{
	private List signatures;

	public List getSignatures()
	{
		return signatures;
	}

	public void setSignatures( List signatures )
	{
		this.signatures = signatures;
	}
}
