/*
 * Holds one page layer's id, name, visibility, lock state and opacity.
 */
package com.zalvarex.notes;

/** طبقة من طبقات الصفحة. */
final class Layer {
    int id;
    String name;
    boolean visible = true;
    boolean locked = false;
    float opacity = 1f;

    Layer(int id, String name) { this.id = id; this.name = name; }
}
