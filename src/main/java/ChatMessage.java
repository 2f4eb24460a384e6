/**
 * One line of a log: its text and its type (1 incoming, 2 outgoing, 3 status, 4 quit, 5 notice,
 * 6 CTCP reply), which LogCanvas draws in the type's colour. <code>lineStart</code> marks the
 * first row of a wrapped message.
 */
public final class ChatMessage {
    private String text;
    private int level;
    public boolean lineStart = false;

    public ChatMessage(String text, int level) {
        this.text = text;
        this.level = level;
    }

    public final String getText() {
        return text;
    }

    public final int getLevel() {
        return level;
    }
}
