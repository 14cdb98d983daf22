/*
 * Key for a stored note position, where -1 means not set.
 */
package com.example.notes

const val Note_Position = "Note_Position"
const val Note_Position_Not_Set = -1
