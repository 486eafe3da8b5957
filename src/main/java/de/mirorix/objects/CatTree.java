/*
 * Holds a two-level category tree, a list of top-level categories that may each hold child
 * categories, and looks entries up in it. getPositionInTree turns a name, tag or id into an index
 * pair, and getCategoryNameById reads a name back from that pair; getCategoryId reads an id from
 * given indexes. The two readers catch any index or null error and return null.
 */
package de.mirorix.objects;

import de.mirorix.utils.Log;

import java.util.ArrayList;

public class CatTree {

    private ArrayList<Category> category;

    public ArrayList<Category> getCategory() {
        return category;
    }

    public void setCategory(ArrayList<Category> category) {
        this.category = category;
    }

    /**
     * get the position of a category OR tag in a tree of categories
     *
     * @param categoryNameOrTag
     * @return the position of the category as {child index, parent index}, -1 where not found
     */
    public int[] getPositionInTree(String categoryNameOrTag, String categoryId) {
        int[] tmp = {-1, -1};
        if (getCategory() != null) {
            Log.e(CatTree.class, "getPositionInTree(): looking for " + categoryNameOrTag + " " + categoryId + ", cats.length = " + getCategory().size());
            for (int i = 0; i < getCategory().size(); i++) {
                Category parentCat = getCategory().get(i);
                if (parentCat != null) {
                    // A top-level match only sets index 1, leaving {-1, i}, and the loop keeps
                    // going: a later top-level match overwrites it and any child match still wins.
                    // A null argument never matches, as equals(null) is false.
                    if (((parentCat.getName() != null && parentCat.getName().equals(categoryNameOrTag))
                            || (parentCat.getTag() != null && parentCat.getTag().equals(categoryNameOrTag))
                            || (parentCat.getId() != null && parentCat.getId().equals(categoryId)))) {
                        tmp[1] = i;
                        tmp[0] = -1;
                        Log.d(CatTree.class, "getPositionInTree, found in level one " + tmp[0] + ", " + tmp[1]);
                    }
                    if (parentCat.getCategory() != null) {
                        for (int j = 0; j < parentCat.getCategory().size(); j++) {
                            Category cat = parentCat.getCategory().get(j);
                            if (cat != null && ((cat.getName() != null && cat.getName().equals(categoryNameOrTag))
                                    || (cat.getTag() != null && cat.getTag().equals(categoryNameOrTag))
                                    || (cat.getId() != null && cat.getId().equals(categoryId)))) {
                                // The first child match returns at once, e.g. child 2 of top-level
                                // 4 gives {2, 4}.
                                tmp[1] = i;
                                tmp[0] = j;
                                return tmp;
                            }
                        }
                    }

                }
            }
        }

        return tmp;
    }

    /**
     * Takes parent first, then child, the reverse of the array order from getPositionInTree; child
     * -1 means the top-level category itself. (-1, 3) is swapped to read top-level 3, and (2, 4)
     * reads child 4 of top-level 2.
     */
    public String getCategoryId(int parentCategory, int category) {
        try {
            if (parentCategory == -1 && category != -1) {
                parentCategory = category;
                category = -1;
            }
            return category == -1 ? getCategory().get(parentCategory).getId()
                    : getCategory().get(parentCategory).getCategory().get(category).getId();
        } catch (Exception all) {
            all.printStackTrace();
        }
        return null;
    }

    public String getCategoryNameById(String categoryId) {
        // Only the id is searched; when it is not found positions[1] is -1, get(-1) throws and the
        // caught error yields null.
        int[] positions = getPositionInTree(null, categoryId);
        String s = null;
        try {
            return positions[0] != -1 ? getCategory().get(positions[1]).getCategory().get(positions[0]).getName()
                    : getCategory().get(positions[1]).getName();
        } catch (Exception all) {
            all.printStackTrace();
        }
        return s;
    }

    public enum TreeType {
        TOUR, POI, TOPTIP, SKIRESORT;
    }
}
