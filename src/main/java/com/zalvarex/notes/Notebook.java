/*
 * Holds a notebook's content (pages, recordings, tags) and its library metadata, plus paper size
 * tables indexed by the paper field.
 */
package com.zalvarex.notes;

import java.util.ArrayList;

// ========================= MODELS =========================
/** الدفتر ــ وحدة التخزين والمكتبة. الصفحات مع طبقاتها وعناصرها + تسجيلات + PDF. */
final class Notebook {
  String id, title = "دفتر جديد", subject = "عام";
  int color = 0xFF2F5BEA;
  ArrayList<String> tags = new ArrayList<>();
  ArrayList<Page> pages = new ArrayList<>();
  ArrayList<Recording> recs = new ArrayList<>();
  String folder = "";            // مجلد ('' = بلا مجلد)
  /**
   * created is initialized first, so a new notebook starts with modified equal to created.
   */
  long created = System.currentTimeMillis(), modified = created;
  /** حقول الفهرس. */
  boolean fav, archived, hasPdf; int pageCount; int paper;
  /**
   * Initialized to -1, unlike the other index fields, which start at zero.
   */
  int inked = -1;
  String searchText = "";
  static final String[] PAPER_NAMES = {"A4", "A5", "Letter"};
  /** أبعاد الورق بالنقطة (A4، A5، Letter). */
  static final float[] PAPER_W_PT = {595.28f, 419.53f, 612f};
  static final float[] PAPER_H_PT = {841.89f, 595.28f, 792f};
}
