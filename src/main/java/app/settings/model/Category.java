package app.settings.model;

/**
 * A cached live category name and its place in the list.
 */
public class Category {
    public String categoryName;
    public int sortOrder;
}
