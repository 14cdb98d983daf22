/*
 * Column names for the note table; created_at alone is lower case.
 */
package com.example.notes

const val NOTE_ID = "Note_ID"
const val Note_TITLE = "Note_Title"
const val NOTE_Text = "Note_Text"
const val NOTE_Tag = "Note_Tag"
const val created_at = "created_at"
