/*
 * Records a batch of items added to a page, so undo removes them, redo re-adds them, and both mark
 * the page dirty.
 */
package com.zalvarex.notes;

import java.util.ArrayList;
import java.util.List;

/* adding a batch of items to a page */
final class AddAction extends Action {
    final Page page;
    final List<Item> items;

    AddAction(Page page, List<Item> items) {
        this.page = page;
        // Copying keeps later changes to the caller's list out of undo and redo.
        this.items = new ArrayList<>(items);
    }

    @Override void undo() { page.items.removeAll(items); page.dirty = true; }
    @Override void redo() { page.items.addAll(items); page.dirty = true; }
}
