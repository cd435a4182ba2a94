// Stand-in for the PC/SC card readers: a javax.smartcardio provider used only to run the program
// here, next to a SoftHSM2 token. Its readers and their ATRs come from the system property
// stub.readers ("<reader name>=<ATR hex>;..."); a listed reader always holds a card.
// Active only when the JVM is started with -Djava.security.properties=<file with
// security.provider.N=stubs.reader.SoftHsmReadersProvider> and
// -Djavax.smartcardio.TerminalFactory.DefaultType=SoftHsmReaders.
package stubs.reader;

import java.security.Provider;

public final class SoftHsmReadersProvider extends Provider {
    public static final String TYPE = "SoftHsmReaders";

    public SoftHsmReadersProvider() {
        super("SoftHsmReaders", "1.0", "Stand-in card readers named after SoftHSM2 slots (local runs only)");
        put("TerminalFactory." + TYPE, ReaderFactorySpi.class.getName());
    }
}
