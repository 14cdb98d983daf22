/*
 * Base for an undoable edit: subclasses reverse and reapply one change.
 */
package com.zalvarex.notes;

/* undo/redo: an undoable step */
abstract class Action {
    abstract void undo();
    abstract void redo();
}
