/*
 * English and Arabic screen titles for listing, adding and editing notes.
 */
package com.example.notes

const val myTitleNotesEn = "Notes"
const val myTitleNotesAr = "الملاحظات"
const val myTitleAddEn = "Add Notes"
const val myTitleAddAr = "اضافة ملاحظة"
const val myTitleEditEn = "Edit Notes"
const val myTitleEditAr = "تعديل ملاحظة"
