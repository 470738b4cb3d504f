/*
 * Wraps a chat title as a value type whose equality and hash depend only on that title. A stored
 * selection can therefore match a freshly loaded entry with the same title, and the two can sit in
 * the same set.
 */
package data;

/**
 * One chat of the chat lists, known by its title (the contact or group name). Two entries are
 * equal when their titles are, so selections keep matching rows after the list is reloaded.
 */
public class ChatEntry {

    private String title;

    public ChatEntry() {
    }

    public ChatEntry(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Same as {@link #getTitle()}. */
    public String getName() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatEntry)) return false;
        ChatEntry other = (ChatEntry) o;
        // A null title equals only another null title, and hashCode gives 0 for it, so equal
        // entries always share a hash.
        return title == null ? other.title == null : title.equals(other.title);
    }

    @Override
    public int hashCode() {
        return title == null ? 0 : title.hashCode();
    }
}
