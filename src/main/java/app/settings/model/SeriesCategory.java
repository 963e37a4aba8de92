package app.settings.model;

import java.util.Vector;

/**
 * One series category of an Xtream panel with its series.
 */
public class SeriesCategory {
    public String name;
    public Vector<SeriesItem> items = new Vector<>();
}
