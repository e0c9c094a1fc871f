package app.bridge;

import java.util.ArrayList;

/**
 * One allowlist entry. DeviceTask skips the install check when kind is "test".
 */
public final class AllowedPackage {
    public final String packageName;
    public final String name;
    public final String kind;
    /**
     * Compared as an ordered list, so the same hashes in a different order make entries unequal.
     */
    public final ArrayList certSha256;

    /**
     * All four arguments must be non-null; equals and hashCode dereference every field.
     */
    public AllowedPackage(String packageName, String name, String kind, ArrayList certSha256) {
        this.packageName = packageName;
        this.name = name;
        this.kind = kind;
        this.certSha256 = certSha256;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AllowedPackage)) return false;
        AllowedPackage that = (AllowedPackage) o;
        return packageName.equals(that.packageName)
                && name.equals(that.name)
                && kind.equals(that.kind)
                && certSha256.equals(that.certSha256);
    }

    @Override
    public int hashCode() {
        int result = packageName.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + kind.hashCode();
        result = 31 * result + certSha256.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AllowedPackage(packageName=" + packageName
                + ", name=" + name
                + ", kind=" + kind
                + ", certSha256=" + certSha256 + ")";
    }
}
