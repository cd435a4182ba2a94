/*
 * Enumerates the card manufacturers known to the application as constants.
 */
package bg.syriren.biss.all;

public enum CardManufacturer
{	
	GEMALTO,
	
	CRYPTOVISION,

	CHARISMATHICS,
	
	SIEMENS,
	
	IDEMIA,
	
	BIT4ID;
}
