/*
 * Holds three untyped lists, issuers, akis and keyUsages, with no setters; each getter returns the
 * stored list itself, not a copy.
 */
package bg.syriren.biss.all;

import java.util.List;

public class CertSelector
{
	private List issuers;
		
	private List akis;			

	private List keyUsages;		

	public List getIssuers()
	{
		return issuers;
	}
	
	public List getAkis()
	{
		return akis;
	}
	
	public List getKeyUsages()
	{
		return keyUsages;
	}	
	
	@Override
	public String toString()
	{
		return "Selector{issuers=" + issuers + ", akis=" + akis + ", keyUsages=" + keyUsages + "}";
	}
}
