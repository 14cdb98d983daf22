/*
 * Undoable resize or reshape of items. The gesture has already changed the items; the action keeps
 * the geometry from before (snapshots taken at touch down) and after, and copies one or the other
 * back.
 */
package com.zalvarex.notes;

import java.util.ArrayList;
import java.util.List;

/** تكبير/تصغير أو تعديل شكل: الإلغاء يرجّع النقاط والعرض والحجم. */
final class ScaleAction extends Action {
  final Page page; final List<Item> items; final Item[] before, after;
  /** before[i] is the copy of items.get(i) taken at touch down; after is snapshotted here. */
  ScaleAction(Page page, List<Item> items, Item[] before) { this.page = page; this.items = new ArrayList<>(items); this.before = before; after = new Item[this.items.size()]; for (int i = 0; i < after.length; i++) after[i] = this.items.get(i).copy(); }
  @Override void undo() { apply(before); }
  @Override void redo() { apply(after); }
  private void apply(Item[] from) { for (int i = 0; i < items.size(); i++) { Item it = items.get(i), f = from[i]; it.xs = f.xs.clone(); it.ys = f.ys.clone(); it.pointCount = f.pointCount; it.width = f.width; it.size = f.size; it.touch(); } page.dirty = true; }
}
