/*
 * Records one text change on an item so undo and redo can each set the item's text to the old or
 * the new string, then touch the item and mark its page dirty.
 */
package com.zalvarex.notes;

/** A text edit, reversible: undo/redo swap the stored string. */
final class TextEditAction extends Action {
    final Page page;
    final Item item;
    final String old;
    final String now;

    TextEditAction(Page p, Item i, String old, String now) {
        this.page = p;
        this.item = i;
        this.old = old;
        this.now = now;
    }

    @Override
    void redo() {
        item.text = now;
        item.touch();
        page.dirty = true;
    }

    @Override
    void undo() {
        item.text = old;
        item.touch();
        page.dirty = true;
    }
}
