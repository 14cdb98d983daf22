/*
 * Names the database file and note table, and fixes the version at 2.
 */
package com.example.notes

const val DBNAME = "myDB"
const val NOTE_TABLE = "Note"
const val VERSION = 2
