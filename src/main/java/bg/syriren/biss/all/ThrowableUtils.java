/*
 * Walks a throwable's cause chain looking for an exact class match, so subclasses of the given
 * class don't count; a null start gives null or false.
 */
package bg.syriren.biss.all;

public class ThrowableUtils
{
    public static Throwable findCause(Throwable e, Class cause) {
        if (e == null) {
            return null;
        }
        if (e.getClass().equals(cause)) {
            return e;
        }
        return findCause(e.getCause(), cause);
    }

    public static boolean hasCause(Throwable t, Class cause) {
        return findCause(t, cause) != null;
    }

    private ThrowableUtils() {
    }
}
