/*
 * Undoable merge of one layer into another. redo removes the layer and reassigns the moved items
 * to target, and undo puts the layer back and returns the items to it. Both mark the page dirty.
 */
package com.zalvarex.notes;

import java.util.ArrayList;
import java.util.List;

/** دمج طبقة إلى أخرى: الإلغاء يعيد الطبقة وملكية عناصرها. */
final class MergeAction extends Action {
  final Page page; final Layer removed; final int removedIndex; final int target; final List<Item> moved;
  MergeAction(Page page, Layer removed, int removedPos, int target, List<Item> merged) {
    // The merged list is copied so that later changes to the caller's list do not alter what undo
    // restores.
    this.page = page; this.removed = removed; this.removedIndex = removedPos; this.target = target; this.moved = new ArrayList<>(merged);
  }
  @Override void redo() { page.layers.remove(removed); for (Item it : moved) it.layer = target; page.dirty = true; }
  /**
   * The index is clamped to the current size so re-insertion stays in bounds if the page has fewer
   * layers than when the merge was recorded.
   */
  @Override void undo() { page.layers.add(Math.min(removedIndex, page.layers.size()), removed); for (Item it : moved) it.layer = removed.id; page.dirty = true; }
}
