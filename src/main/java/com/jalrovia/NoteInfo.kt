/*
 * Holds one note's id, title, text, tag and date as mutable fields.
 */
package com.jalrovia

/**
 * Generated equals and hashCode compare all five properties.
 */
data class NoteInfo(var id: Int, var title: String, var text: String, var tag: String, var date: String)
