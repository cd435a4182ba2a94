// Stand-in for the PC/SC card readers, used only to run the program here: the list of readers,
// read afresh from the system property stub.readers at every call, so a reader (and its card)
// comes and goes with its entry. Format: "<name>=<ATR hex>;<name>=<ATR hex>..." (spaces around
// the ATR hex are ignored; the name is taken as written, without leading/trailing blanks).
package stubs.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

final class ReaderList extends CardTerminals {
    static final String PROPERTY = "stub.readers";
    static final long POLL_MILLIS = 200;

    private Set<String> seen;                       // names at the end of the last waitForChange
    private Set<String> inserted = Collections.emptySet();
    private Set<String> removed = Collections.emptySet();

    /** Current readers, name to ATR bytes, in the order given. */
    static Map<String, byte[]> configured() throws CardException {
        Map<String, byte[]> map = new LinkedHashMap<>();
        String value = System.getProperty(PROPERTY, "");
        for (String entry : value.split(";")) {
            if (entry.isBlank()) {
                continue;
            }
            int eq = entry.lastIndexOf('=');
            String name = eq < 0 ? "" : entry.substring(0, eq).strip();
            if (name.isEmpty()) {
                throw new CardException(PROPERTY + ": entry is not <name>=<ATR hex>: " + entry);
            }
            map.put(name, parseHex(entry.substring(eq + 1).replaceAll("\\s", ""), entry));
        }
        return map;
    }

    private static byte[] parseHex(String hex, String entry) throws CardException {
        if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]+")) {
            throw new CardException(PROPERTY + ": bad ATR hex in entry: " + entry);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    @Override
    public synchronized List<CardTerminal> list(State state) throws CardException {
        if (state == null) {
            throw new NullPointerException("state");
        }
        Set<String> now = configured().keySet();
        List<CardTerminal> out = new ArrayList<>();
        switch (state) {
            case ALL:
            case CARD_PRESENT:
                for (String name : now) {
                    out.add(new Reader(name));
                }
                break;
            case CARD_ABSENT:
                break;    // a listed reader always holds a card
            case CARD_INSERTION:
                for (String name : inserted) {
                    out.add(new Reader(name));
                }
                break;
            case CARD_REMOVAL:
                for (String name : removed) {
                    out.add(new Reader(name));
                }
                break;
        }
        return Collections.unmodifiableList(out);
    }

    @Override
    public synchronized boolean waitForChange(long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        Set<String> before = seen != null ? seen : new TreeSet<>(configured().keySet());
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (true) {
            Set<String> now = new TreeSet<>(configured().keySet());
            if (!now.equals(before)) {
                Set<String> in = new TreeSet<>(now);
                in.removeAll(before);
                Set<String> out = new TreeSet<>(before);
                out.removeAll(now);
                inserted = in;
                removed = out;
                seen = now;
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                inserted = Collections.emptySet();
                removed = Collections.emptySet();
                seen = now;
                return false;
            }
            try {
                wait(Math.min(POLL_MILLIS, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CardException("interrupted", e);
            }
        }
    }
}
