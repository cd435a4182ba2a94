// Stand-in for a PC/SC card reader, used only to run the program here: one entry of the system
// property stub.readers. The card is present while the entry is listed.
package stubs.reader;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

final class Reader extends CardTerminal {
    private final String name;

    Reader(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Card connect(String protocol) throws CardException {
        if (protocol == null) {
            throw new NullPointerException("protocol");
        }
        String p = protocol.toUpperCase();
        if (!p.equals("*") && !p.equals("T=0") && !p.equals("T=1") && !p.equals("T=CL") && !p.equals("DIRECT")) {
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        }
        byte[] atr = ReaderList.configured().get(name);
        if (atr == null) {
            // the same message the JDK's PC/SC readers give when no card can be reached
            throw new CardException("connect() failed");
        }
        // A real PC/SC reader reports the protocol the card negotiated when asked for "*", while
        // this stub always reports T=1.
        return new ReaderCard(this, new ATR(atr), p.equals("*") ? "T=1" : protocol);
    }

    @Override
    public boolean isCardPresent() throws CardException {
        return ReaderList.configured().containsKey(name);
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (isCardPresent() != present) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(Math.min(ReaderList.POLL_MILLIS, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CardException("interrupted", e);
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "Stand-in reader: " + name;
    }
}
