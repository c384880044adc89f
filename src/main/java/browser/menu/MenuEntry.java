/*
 * Holds one menu cell's data: a fixed id, plus a title, icon and added flag that can be changed in
 * place, either through the public fields or, for added, through setAdded.
 */
package browser.menu;

import android.graphics.drawable.Drawable;

public class MenuEntry {
    public final int id;
    public String title;
    public Drawable icon;
    public boolean added;

    public MenuEntry(int id, Drawable icon, String title, boolean added) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.added = added;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAdded() {
        return added;
    }


    public void setAdded(boolean added) {
        this.added = added;
    }

    @Override
    public String toString() {
        // The text label differs from the class name; the output includes id, title and added but
        // leaves out the icon.
        return "BrowserMenuWrapper{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", isAdded=" + added +
                '}';
    }
}
