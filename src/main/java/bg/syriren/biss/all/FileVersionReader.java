/*
 * Reads the fixed version number of a Windows file through JNA calls into the version API. It asks
 * for the size of the version resource, fills a zeroed LocalAlloc buffer with GetFileVersionInfo,
 * and queries the root block for VS_FIXEDFILEINFO. It then splits that structure's two 32-bit
 * words into four 16-bit parts. Any Throwable along the way makes it return null, and the buffer
 * is freed on both paths.
 */
package bg.syriren.biss.all;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.VerRsrc.VS_FIXEDFILEINFO;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.Version;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

public class FileVersionReader
{
    public static FileVersion readVersion(File file) {
        FileVersion fileVersion = null;
        Pointer data = null;
        try {
            int size = Version.INSTANCE.GetFileVersionInfoSize(file.getAbsolutePath(), null);
            // The block is zeroed, and size is the value GetFileVersionInfoSize reported.
            data = Kernel32.INSTANCE.LocalAlloc(WinBase.LMEM_ZEROINIT, size);
            Version.INSTANCE.GetFileVersionInfo(file.getAbsolutePath(), 0, size, data);
            IntByReference outputSize = new IntByReference();
            PointerByReference outputData = new PointerByReference();
            // The Java literal is a single backslash, the root block, which points outputData at
            // the VS_FIXEDFILEINFO structure inside data.
            Version.INSTANCE.VerQueryValue(data, "\\", outputData, outputSize);
            VS_FIXEDFILEINFO fileInfo = new VS_FIXEDFILEINFO(outputData.getValue());
            // Each 32-bit word packs two 16-bit version parts (high word first)
            short[] versionParts = new short[4];
            // Example: dwFileVersionMS 0x00010002 shifted right by 16 gives part 1, and masking it
            // with 65535 gives part 2.
            versionParts[0] = (short) (fileInfo.dwFileVersionMS.longValue() >> 16);
            versionParts[1] = (short) (fileInfo.dwFileVersionMS.longValue() & 65535);
            versionParts[2] = (short) (fileInfo.dwFileVersionLS.longValue() >> 16);
            versionParts[3] = (short) (fileInfo.dwFileVersionLS.longValue() & 65535);
            fileVersion = new FileVersion(versionParts);
            // Errors from freeing are swallowed so they cannot discard the version already built.
            if (data != null) {
                try {
                    Kernel32.INSTANCE.LocalFree(data);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            if (data != null) {
                try {
                    Kernel32.INSTANCE.LocalFree(data);
                } catch (Throwable ignored) {
                }
            }
        }
        return fileVersion;
    }
}
