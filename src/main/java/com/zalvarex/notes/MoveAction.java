/*
 * Undoable move of a fixed set of items by one offset; undo applies the negated offset, and both
 * directions mark the page dirty.
 */
package com.zalvarex.notes;

import java.util.ArrayList;
import java.util.List;

/** تحريك عناصر (رسم/صور): الإلغاء يعكس الإزاحة. */
final class MoveAction extends Action {
  final Page page; final List<Item> items; final float dx, dy;
  /**
   * The item list is copied so the action keeps the same items even if the caller's selection
   * changes.
   */
  MoveAction(Page page, List<Item> items, float dx, float dy) { this.page = page; this.items = new ArrayList<>(items); this.dx = dx; this.dy = dy; }
  @Override void redo() { for (Item i : items) i.translate(dx, dy); page.dirty = true; }
  @Override void undo() { for (Item i : items) i.translate(-dx, -dy); page.dirty = true; }
}
