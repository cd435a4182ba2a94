/*
 * Certificate info structure that JNA handles by pointer rather than by value.
 */
package bg.syriren.biss.all;

import com.sun.jna.Structure;

public class CertInfoByReference extends CertInfoStruct implements Structure.ByReference {
}
