// Stand-in for a card in a PC/SC reader, used only to run the program here. It gives the ATR
// configured for its reader; it holds no card application, so it answers no APDUs (the token's
// contents are reached through the SoftHSM2 PKCS#11 library, not through this reader).
package stubs.reader;

import java.nio.ByteBuffer;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class ReaderCard extends Card {
    private final Reader reader;
    private final ATR atr;
    private final String protocol;
    private volatile boolean connected = true;
    private Thread exclusiveOwner;

    ReaderCard(Reader reader, ATR atr, String protocol) {
        this.reader = reader;
        this.atr = atr;
        this.protocol = protocol;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Card has been disconnected");
        }
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public CardChannel getBasicChannel() {
        checkConnected();
        return new Channel();
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        checkConnected();
        // The JDK's card opens a logical channel by sending MANAGE CHANNEL to the card, while this
        // stub always throws.
        throw new CardException("Stand-in reader " + reader.getName() + " has no logical channels");
    }

    @Override
    public synchronized void beginExclusive() throws CardException {
        checkConnected();
        if (exclusiveOwner != null) {
            throw new CardException("Exclusive access already held");
        }
        exclusiveOwner = Thread.currentThread();
    }

    @Override
    public synchronized void endExclusive() throws CardException {
        checkConnected();
        if (exclusiveOwner != Thread.currentThread()) {
            throw new IllegalStateException("Exclusive access not held by this thread");
        }
        exclusiveOwner = null;
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        checkConnected();
        throw new CardException("Stand-in reader " + reader.getName() + " takes no control commands");
    }

    @Override
    public void disconnect(boolean reset) throws CardException {
        // The reset argument is ignored here, whereas a real PC/SC card is reset when it is true.
        connected = false;
        synchronized (this) {
            exclusiveOwner = null;
        }
    }

    @Override
    public String toString() {
        return "Stand-in card in " + reader.getName() + ", ATR " + atr;
    }

    private final class Channel extends CardChannel {
        @Override
        public Card getCard() {
            return ReaderCard.this;
        }

        @Override
        public int getChannelNumber() {
            checkConnected();
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            checkConnected();
            throw new CardException("Stand-in card in " + reader.getName() + " answers no APDUs");
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            checkConnected();
            throw new CardException("Stand-in card in " + reader.getName() + " answers no APDUs");
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    }
}
