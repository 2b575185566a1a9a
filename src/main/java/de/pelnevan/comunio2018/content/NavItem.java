package de.pelnevan.comunio2018.content;

/**
 * One entry of the navigation drawer: its title, the R.string id that names the screen, and its
 * icon (-1 for none).
 */
public class NavItem {
    public final String title;
    public final int id;
    public final int iconResource;
    /**
     * The only mutable field. The others are fixed at construction.
     */
    public boolean selected = false;

    public NavItem(String title, int id, int iconResource) {
        this.title = title;
        this.id = id;
        this.iconResource = iconResource;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
