/*
 * Plain holder for one recording's id, start, duration, page id and file.
 */
package com.zalvarex.notes;

final class Recording {
    String id;
    long start;
    long dur;
    long pageId;
    String file;
}
