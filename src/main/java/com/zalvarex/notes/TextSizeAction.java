/*
 * Records one size change on an item so undo and redo can each set its size to the old or new
 * value, touch the item and mark its page dirty.
 */
package com.zalvarex.notes;

/** A text-size change; undo/redo swap the stored size. */
final class TextSizeAction extends Action {
    final Page page;
    final Item item;
    final float old;
    final float now;

    TextSizeAction(Page p, Item i, float old, float now) {
        this.page = p;
        this.item = i;
        this.old = old;
        this.now = now;
    }

    @Override
    void redo() {
        item.size = now;
        item.touch();
        page.dirty = true;
    }

    @Override
    void undo() {
        item.size = old;
        item.touch();
        page.dirty = true;
    }
}
