package app.settings.model;

/**
 * A language the app offers: the name shown and its code.
 */
public class LanguageEntry {
    public String name;
    public String code;

    public LanguageEntry(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
