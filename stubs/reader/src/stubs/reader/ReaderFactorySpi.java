// Stand-in for the PC/SC card readers, used only to run the program here: the TerminalFactorySpi
// behind the type "SoftHsmReaders" (see SoftHsmReadersProvider).
package stubs.reader;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class ReaderFactorySpi extends TerminalFactorySpi {
    private final ReaderList terminals = new ReaderList();

    public ReaderFactorySpi() {
    }

    // TerminalFactory.getInstance(type, params) hands its params here; none are used.
    public ReaderFactorySpi(Object params) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        return terminals;
    }
}
