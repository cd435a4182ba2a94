/*
 * Operating systems the code tells apart; main and BissApplication branch on WINDOWS and LINUX.
 */
package bg.syriren.biss.all;

public enum OperatingSystem
{
	WINDOWS, LINUX, MAC;
}
