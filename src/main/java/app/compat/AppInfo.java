package app.compat;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class AppInfo {
    /**
     * Shared placeholder with null label and version fields but empty cert lists, because equals
     * and hashCode call methods on both lists directly.
     */
    public static final AppInfo EMPTY = new AppInfo(null, null, null, EmptyList.INSTANCE, EmptyList.INSTANCE);

    public final String label;
    public final String versionName;
    public final Long versionCode;
    public final Object certSha256;
    public final Object certHistorySha256;

    /**
     * Both cert lists must be non-null. The other three fields may be null and are compared
     * null-safely.
     */
    public AppInfo(String label, String versionName, Long versionCode, List certSha256, List certHistorySha256) {
        this.label = label;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.certSha256 = certSha256;
        this.certHistorySha256 = certHistorySha256;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppInfo)) return false;
        AppInfo that = (AppInfo) o;
        // Nullable fields use areEqual. The cert lists are compared with their own equals, so list
        // order matters.
        return Intrinsics.areEqual(label, that.label)
                && Intrinsics.areEqual(versionName, that.versionName)
                && Intrinsics.areEqual(versionCode, that.versionCode)
                && certSha256.equals(that.certSha256)
                && certHistorySha256.equals(that.certHistorySha256);
    }

    @Override
    public int hashCode() {
        int result = label == null ? 0 : label.hashCode();
        result = 31 * result + (versionName == null ? 0 : versionName.hashCode());
        result = 31 * result + (versionCode == null ? 0 : versionCode.hashCode());
        result = 31 * result + certSha256.hashCode();
        result = 31 * result + certHistorySha256.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AppInfo(label=" + label
                + ", versionName=" + versionName
                + ", versionCode=" + versionCode
                + ", certSha256=" + certSha256
                + ", certHistorySha256=" + certHistorySha256 + ")";
    }
}
