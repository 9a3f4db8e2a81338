package mc.bluewave.cmap.models;

/**
 * A dotted version number such as "2.10.1". Versions compare part by part as numbers, a missing
 * part counting as 0, so "2.10" is newer than "2.9" and "1.0" equals "1".
 */
public class Version implements Comparable<Version> {
    private String version;

    /**
     * Throws IllegalArgumentException for null or for text that is not dot-separated digits.
     */
    public Version(String version) {
        if (version == null || !version.trim().matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        this.version = version.trim();
    }

    public String get() {
        return version;
    }

    /**
     * Returns -1, 0 or 1.
     */
    @Override
    public int compareTo(Version other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.version.split("\\.");
        int length = Math.max(parts.length, otherParts.length);
        for (int i = 0; i < length; i++) {
            long part = i < parts.length ? Long.parseLong(parts[i]) : 0;
            long otherPart = i < otherParts.length ? Long.parseLong(otherParts[i]) : 0;
            if (part != otherPart) {
                return part < otherPart ? -1 : 1;
            }
        }
        return 0;
    }
}
