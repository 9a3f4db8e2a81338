/*
 * Wraps a mutable ArrayList of Item values and exposes list operations over it. getItems hands out
 * that same list, so changes made through it and through this class show up on both sides.
 */
package mc.bluewave.cmap.models;

import java.util.ArrayList;

import mc.bluewave.cmap.tools.AppUtils;

public class CatalogItem {
    private ArrayList<Item> mcatalogItem = new ArrayList<>();

    public void add(Item item) {
        mcatalogItem.add(item);
    }

    /**
     * Inserts at idx, but if the index is outside 0..size the catch appends the item instead. For
     * example, idx 5 on a list of 3 puts the item at position 3.
     */
    public void add(Item item, int idx) {
        try {
            mcatalogItem.add(idx, item);
        } catch (Exception e) {
            this.add(item);
        }
    }

    public void addAll(CatalogItem citem) {
        if (citem != null)
            mcatalogItem.addAll(citem.getItems());
    }

    /**
     * Unlike add(item, idx), an index outside 0..size throws IndexOutOfBoundsException here.
     */
    public void addItem(Item item, int index) {
        mcatalogItem.add(index, item);
    }

    public Item getItem(int index) {
        return mcatalogItem.get(index);
    }

    public ArrayList<Item> getItems() {
        return mcatalogItem;
    }

    public int indexof(Item item) {
        return mcatalogItem.indexOf(item);
    }

    public void removeItem(Item item) {
        if (mcatalogItem.remove(item)) {
            AppUtils.logInfo("[Remove]", "Object removed");
        }
    }

    public int size() {
        return mcatalogItem.size();
    }

    /**
     * Copies the half-open range [startingIndex, endingIndex) into a new list, so later edits to
     * that list do not change the catalog. The Item objects themselves are still shared.
     */
    public ArrayList<Item> subList(int startingIndex, int endingIndex) {
        return new ArrayList<Item>(mcatalogItem.subList(startingIndex, endingIndex));
    }

}
