/*
 * Language names that Adapter.checkLang compares with the default locale's display language.
 */
package com.example.notes

const val en = "English"
const val ar = "العربية"
