package app.settings.model;

import java.util.Vector;

/**
 * One movie category of an Xtream panel with its movies.
 */
public class VodCategory2 {
    public String name;
    public Vector<VodItem> items = new Vector<>();
}
