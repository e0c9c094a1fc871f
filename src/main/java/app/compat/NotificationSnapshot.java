package app.compat;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Equality covers every stored field, including both timestamps, so two snapshots of one
 * notification received at different times are unequal.
 */
public final class NotificationSnapshot {
    public final String packageName;
    public final AppInfo app;
    public final String key;
    public final int id;
    public final String tag;
    public final long postTime;
    public final long receivedAt;
    public final String channelId;
    public final String category;
    public final String group;
    public final boolean isGroupSummary;
    public final boolean isOngoing;
    public final String title;
    public final String titleBig;
    public final String text;
    public final String bigText;
    public final String subText;
    public final String infoText;
    public final String summaryText;
    public final String tickerText;
    /**
     * Declared as Object although the constructor takes a List, so callers must cast to iterate.
     */
    public final Object textLines;
    public final ArrayList messages;

    /**
     * packageName, app, key, textLines and messages must be non-null because equals and hashCode
     * dereference them. The remaining strings may be null.
     */
    public NotificationSnapshot(String packageName, AppInfo app, String key, int id, String tag, long postTime, long receivedAt, String channelId, String category, String group, boolean isGroupSummary, boolean isOngoing, String title, String titleBig, String text, String bigText, String subText, String infoText, String summaryText, String tickerText, List textLines, ArrayList messages) {
        this.packageName = packageName;
        this.app = app;
        this.key = key;
        this.id = id;
        this.tag = tag;
        this.postTime = postTime;
        this.receivedAt = receivedAt;
        this.channelId = channelId;
        this.category = category;
        this.group = group;
        this.isGroupSummary = isGroupSummary;
        this.isOngoing = isOngoing;
        this.title = title;
        this.titleBig = titleBig;
        this.text = text;
        this.bigText = bigText;
        this.subText = subText;
        this.infoText = infoText;
        this.summaryText = summaryText;
        this.tickerText = tickerText;
        this.textLines = textLines;
        this.messages = messages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificationSnapshot)) return false;
        NotificationSnapshot that = (NotificationSnapshot) o;
        // Fields are compared in the same order they are hashed. Keep both methods in step when
        // adding a field.
        return packageName.equals(that.packageName)
                && app.equals(that.app)
                && key.equals(that.key)
                && id == that.id
                && Intrinsics.areEqual(tag, that.tag)
                && postTime == that.postTime
                && receivedAt == that.receivedAt
                && Intrinsics.areEqual(channelId, that.channelId)
                && Intrinsics.areEqual(category, that.category)
                && Intrinsics.areEqual(group, that.group)
                && isGroupSummary == that.isGroupSummary
                && isOngoing == that.isOngoing
                && Intrinsics.areEqual(title, that.title)
                && Intrinsics.areEqual(titleBig, that.titleBig)
                && Intrinsics.areEqual(text, that.text)
                && Intrinsics.areEqual(bigText, that.bigText)
                && Intrinsics.areEqual(subText, that.subText)
                && Intrinsics.areEqual(infoText, that.infoText)
                && Intrinsics.areEqual(summaryText, that.summaryText)
                && Intrinsics.areEqual(tickerText, that.tickerText)
                && textLines.equals(that.textLines)
                && messages.equals(that.messages);
    }

    @Override
    public int hashCode() {
        // Null strings contribute 0. A field added here must also be added to equals, or equal
        // objects could hash differently.
        int result = packageName.hashCode();
        result = 31 * result + app.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + Integer.hashCode(id);
        result = 31 * result + (tag == null ? 0 : tag.hashCode());
        result = 31 * result + Long.hashCode(postTime);
        result = 31 * result + Long.hashCode(receivedAt);
        result = 31 * result + (channelId == null ? 0 : channelId.hashCode());
        result = 31 * result + (category == null ? 0 : category.hashCode());
        result = 31 * result + (group == null ? 0 : group.hashCode());
        result = 31 * result + Boolean.hashCode(isGroupSummary);
        result = 31 * result + Boolean.hashCode(isOngoing);
        result = 31 * result + (title == null ? 0 : title.hashCode());
        result = 31 * result + (titleBig == null ? 0 : titleBig.hashCode());
        result = 31 * result + (text == null ? 0 : text.hashCode());
        result = 31 * result + (bigText == null ? 0 : bigText.hashCode());
        result = 31 * result + (subText == null ? 0 : subText.hashCode());
        result = 31 * result + (infoText == null ? 0 : infoText.hashCode());
        result = 31 * result + (summaryText == null ? 0 : summaryText.hashCode());
        result = 31 * result + (tickerText == null ? 0 : tickerText.hashCode());
        result = 31 * result + textLines.hashCode();
        result = 31 * result + messages.hashCode();
        result = 31 * result; // keyguardLocked, always null
        result = 31 * result; // screenInteractive, always null
        return result;
    }

    @Override
    public String toString() {
        // keyguardLocked and screenInteractive are not stored, so they always print as null.
        return "NotificationSnapshot(packageName=" + packageName
                + ", app=" + app
                + ", key=" + key
                + ", id=" + id
                + ", tag=" + tag
                + ", postTime=" + postTime
                + ", receivedAt=" + receivedAt
                + ", channelId=" + channelId
                + ", category=" + category
                + ", group=" + group
                + ", isGroupSummary=" + isGroupSummary
                + ", isOngoing=" + isOngoing
                + ", title=" + title
                + ", titleBig=" + titleBig
                + ", text=" + text
                + ", bigText=" + bigText
                + ", subText=" + subText
                + ", infoText=" + infoText
                + ", summaryText=" + summaryText
                + ", tickerText=" + tickerText
                + ", textLines=" + textLines
                + ", messages=" + messages
                + ", keyguardLocked=" + null
                + ", screenInteractive=" + null + ")";
    }
}
