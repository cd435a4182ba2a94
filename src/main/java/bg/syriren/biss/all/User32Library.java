package bg.syriren.biss.all;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The functions of the Windows user32.dll that the certificate dialogs need. Loading works only on Windows:
 * the first use of {@link #INST} elsewhere fails.
 */
public interface User32Library extends StdCallLibrary {

    User32Library INST = Native.load("user32", User32Library.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * @return the window the user is currently working with, used as the owner of a dialog; may be null
     */
    HWND GetForegroundWindow();
}
