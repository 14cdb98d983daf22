/*
 * Represents one page: its template, logical height, layers and items. write() and read()
 * serialize these in one fixed field order, and duplicate() makes a deep copy. The constructor
 * always creates layer 1, which read() clears before loading the stored layers.
 */
package com.zalvarex.notes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** صفحة: قالب + ارتفاع + طبقات + عناصر. */
final class Page {
  /**
   * Each new Page, including one made by duplicate(), takes a fresh id from System.nanoTime().
   */
  long id = System.nanoTime();
  int template = Page.T_LINED;
  /**
   * Defaults to the A4 height, 1.41421 × 1000 = 1414.21.
   */
  float height = Page.hFor(0); // إحداثيات منطقية
  ArrayList<Layer> layers = new ArrayList<>();
  ArrayList<Item> items = new ArrayList<>();
  int pdfIndex = -1;            // ≥0 = الصفحة هذا الرقم من PDF مرتبط
  boolean bookmark;             // إشارة مرجعية
  String bookmarkName = "", ocr = ""; // نص OCR
  boolean dirty = true;         // تغيّرت الصفحة
  /**
   * Starts at 2 because the constructor already uses id 1.
   */
  int nextLayerId = 2;

  Page() { layers.add(new Layer(1, "الطبقة 1")); }

  /**
   * Linear scan by id; returns null when no layer has that id.
   */
  Layer layer(int id) { for (Layer l : layers) if (l.id == id) return l; return null; }

  void write(DataOutputStream s) throws IOException {
    // read() consumes these fields in exactly this order, so any change here must be mirrored
    // there.
    s.writeLong(id); s.writeInt(template); s.writeFloat(height); s.writeInt(pdfIndex);
    s.writeBoolean(bookmark); s.writeUTF(bookmarkName); s.writeUTF(ocr);
    s.writeInt(nextLayerId); s.writeInt(layers.size());
    for (Layer l : layers) { s.writeInt(l.id); s.writeUTF(l.name); s.writeBoolean(l.visible); s.writeBoolean(l.locked); s.writeFloat(l.opacity); }
    s.writeInt(items.size());
    for (Item it : items) it.write(s);
  }
  static Page read(DataInputStream s) throws IOException {
    // The constructor's default layer is cleared so that only stored layers remain.
    Page p = new Page(); p.layers.clear();
    p.id = s.readLong(); p.template = s.readInt(); p.height = s.readFloat(); p.pdfIndex = s.readInt();
    p.bookmark = s.readBoolean(); p.bookmarkName = s.readUTF(); p.ocr = s.readUTF();
    p.nextLayerId = s.readInt();
    int ln = s.readInt();
    for (int i = 0; i < ln; i++) { Layer l = new Layer(s.readInt(), s.readUTF()); l.visible = s.readBoolean(); l.locked = s.readBoolean(); l.opacity = s.readFloat(); p.layers.add(l); }
    int n = s.readInt(); for (int i = 0; i < n; i++) p.items.add(Item.read(s));
    // A freshly loaded page matches its stored form, so it is not dirty. A page stored with no
    // layers still gets layer 1 so items always have a layer.
    p.dirty = false; if (p.layers.isEmpty()) p.layers.add(new Layer(1, "الطبقة 1"));
    return p;
  }

  /** نسخة عميقة بعناصر جديدة بنفس الطبقات ومعرّفاتها؛ دون الإشارة المرجعية ونص OCR. */
  Page duplicate() {
    Page p = new Page(); p.template = template; p.height = height; p.pdfIndex = pdfIndex;
    p.layers.clear();
    // Layers are copied field by field with the same ids, so copied items keep pointing at
    // matching layers.
    for (Layer l : layers) { Layer copy = new Layer(l.id, l.name); copy.visible = l.visible; copy.locked = l.locked; copy.opacity = l.opacity; p.layers.add(copy); }
    p.nextLayerId = nextLayerId;
    for (Item it : items) p.items.add(it.copy());
    return p;
  }
  static final int T_BLANK = 0;
  static final int T_LINED = 1;
  static final int T_GRID = 2;
  static final int T_DOTTED = 3;
  static final int T_PLANNER = 4;

  /** عرض منطقي ثابت لكل الصفحات؛ الطول يتبع نسبة الورق. */
  static final float BASE_WIDTH = 1000f;
  /** نسبة الطول/العرض لكل ورق (A4، A5، Letter). */
  static final float[] RATIO = {1.41421f, 1.41421f, 1.29412f};
  /** ارتفاع الصفحة لفهرس ورق معطى (يُحصر في المدى الصحيح). */
  static float hFor(int paper) { paper = Math.max(0, Math.min(RATIO.length - 1, paper)); return RATIO[paper] * BASE_WIDTH; }
}
