/*
 * Holds the name of the shared preferences file as a single constant.
 */
package com.example.notes

const val File_Name_Preferences = "Preferences"
