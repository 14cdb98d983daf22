/*
 * Records a colour change on several page items as one undo step. The constructor copies the item
 * list and each current colour without changing any item. Undo restores the colours pairwise, redo
 * applies the new colour, and both mark the page dirty.
 */
package com.zalvarex.notes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Retint is one undo step. Undo replays the recorded colours; redo takes one common target. */
final class RecolorAction extends Action {

    final Page page;
    final List<Item> items;
    final int now;
    final int[] old;

    RecolorAction(Page page, List<Item> items, int newColor) {
        this.page = page;
        this.items = new ArrayList<>(items);
        now = newColor;
        old = new int[items.size()];
        for (int i = 0; i < old.length; i++) old[i] = items.get(i).color;
    }

    @Override void undo() {
        for (int i = 0; i < old.length; i++) items.get(i).color = old[i];
        page.dirty = true;
    }

    @Override void redo() {
        for (Item it : items) it.color = now;
        page.dirty = true;
    }
}
