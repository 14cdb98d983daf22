/*
 * Undoable swap of items on a page: erasing (originals out, fragments in), deleting (nothing in)
 * and replacing a selection. Each removed item carries the index it had in page.items when it was
 * taken, so undo puts it back in its place in the stacking order.
 */
package com.zalvarex.notes;

import java.util.ArrayList;
import java.util.List;

/** استبدال عناصر بعناصر: الإلغاء يرجّع القديم مكانه ويشيل الجديد. */
final class ReplaceAction extends Action {
  final Page page; final List<Item> removed, added; final List<Integer> at;
  /**
   * at.get(k) is the index removed.get(k) had when it was taken. The lists are copied so later
   * changes to the caller's selection stay out of undo and redo.
   */
  ReplaceAction(Page page, List<Item> removed, List<Integer> at, List<Item> added) { this.page = page; this.removed = new ArrayList<>(removed); this.at = new ArrayList<>(at); this.added = new ArrayList<>(added); }
  /** The new items take the place of the lowest removed one. */
  @Override void redo() { page.items.removeAll(removed); int i = page.items.size(); for (int a : at) i = Math.min(i, Math.max(0, a)); page.items.addAll(i, added); page.dirty = true; }
  /** Removed items go back in ascending index order, so each index is right when it is used. */
  @Override void undo() {
    page.items.removeAll(added);
    ArrayList<Integer> order = new ArrayList<>(); for (int k = 0; k < removed.size(); k++) order.add(k);
    java.util.Collections.sort(order, (p, q) -> Integer.compare(at.get(p), at.get(q)));
    for (int k : order) page.items.add(Math.max(0, Math.min(at.get(k), page.items.size())), removed.get(k));
    page.dirty = true;
  }
}
