/*
 * Holds a track's type, id and language as an immutable value and renders it as a JSON object or a
 * debug string. UNKNOWN is a shared placeholder with id -1 and an empty language.
 */
package fi.lanrovia.hbx.mediaplayer;

/**
 * Represents a track
 *
 */
public class LanroviaTrackInfo {

    public static final LanroviaTrackInfo UNKNOWN = new LanroviaTrackInfo(0, -1, "");

    private final int type;
    private final int id;
    private final String language;

    public LanroviaTrackInfo(final int type, final int id, final String language) {
        this.type = type;
        this.id = id;
        this.language = language;
    }

    public int getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public int getType() {
        return type;
    }

    public String toJSON() {
        StringBuilder json = new StringBuilder();

        json.append("{");
        // Fields are written in a fixed order with no escaping: type 1, id 2 and language fi give
        // {"type":1,"id":2,"language":"fi"}. The language must therefore be free of quotes and
        // backslashes for the result to parse.
        json.append("\"type\":" + this.type + ",");
        json.append("\"id\":" + this.id + ",");
        json.append("\"language\":\"" + this.language + "\"");
        json.append("}");

        return json.toString();
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("LanroviaTrackInfo(");
        string.append(" type=");
        string.append(this.type);
        string.append(", id=");
        string.append(this.id);
        string.append(",language=");
        string.append(this.language);
        return string.toString();
    }

}
