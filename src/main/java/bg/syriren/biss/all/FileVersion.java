package bg.syriren.biss.all;

public class FileVersion
{
    private final short[] versionParts;

    FileVersion(short[] versionParts) {
        this.versionParts = versionParts;
    }

    public short[] getVersionParts() {
        return this.versionParts;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (short s : this.versionParts) {
            builder.append((int) s);
            builder.append('.');
        }
        // Drops the dot appended after the last part.
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }
}
