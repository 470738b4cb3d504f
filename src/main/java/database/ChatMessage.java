/*
 * Immutable holder for one row read back from a message table, identified by its row id.
 */
package database;

/**
 * One stored message of a chat. {@code from} is "0" for a received message and "1" for one sent
 * from the app; {@code dateTime} is "yyyy-MM-dd HH:mm:ss.SSS". Messages are equal when their row
 * ids are.
 */
public class ChatMessage {

    private final long id;
    private final String message;
    private final String dateTime;
    private final String from;

    public ChatMessage(long id, String message, String dateTime, String from) {
        this.id = id;
        this.message = message;
        this.dateTime = dateTime;
        this.from = from;
    }

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getFrom() {
        return from;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatMessage)) return false;
        // Only ids are compared, so two messages with the same id but different text are equal.
        // Ids are unique only within one table, so messages from the two message tables can
        // compare equal.
        return id == ((ChatMessage) o).id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals.
        return Long.hashCode(id);
    }
}
