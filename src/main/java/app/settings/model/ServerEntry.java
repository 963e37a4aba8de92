package app.settings.model;

/**
 * One saved playlist: its name and URL.
 */
public class ServerEntry {
    public String name;
    public String url;

    public ServerEntry(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
