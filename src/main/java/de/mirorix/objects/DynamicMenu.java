/*
 * Builds a navigation menu from a list of name and URL entries.
 */
package de.mirorix.objects;

import de.mirorix.utils.NavigationItem;

import java.util.ArrayList;

public class DynamicMenu {

    private ArrayList<MenuEntry> children;

    /**
     * Creates the menu sized to the entry count and adds one item per entry in list order, with a
     * null third argument; a null children list throws NullPointerException.
     */
    public NavigationItem getNavigationItem() {
        NavigationItem dynamicMenu = NavigationItem.createMenu(children.size());
        for (int i = 0; i < children.size(); i++) {
            MenuEntry entry = children.get(i);
            NavigationItem item = new NavigationItem(entry.getName(), entry.getUrl(), null);
            dynamicMenu.addNavigationItem(item);
        }
        return dynamicMenu;
    }

    public class MenuEntry {

        String name;
        String url;


        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
