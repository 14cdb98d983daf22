/*
 * Holds user-facing messages as English and Arabic pairs, grouped under adding, editing, deleting,
 * dialog buttons and general failures or empty results. The suffixes vary between En, EN, Ar, AR
 * and none, as in reachedLimit, so names must be matched exactly.
 */
package com.example.notes

//Add Note
const val AddMessage = "Added Successfully"
const val AddMessageAR = "تم الحفظ بنجاح"

//Edit Messages
const val EditMessageNullAr = "نأسف, جميع الحقول اجبارية !"
const val EditMessageNullEn = "Sorry, All Fields Are Required ! "
const val EditedMessageEn = "Edited Successfully"
const val EditMessageAR = "تم التعديل بنجاح"
const val NotExistedEn = "Not Found, Need To Be Added First!"
const val NotExistedAr = "لا توجد بيانات مطابقة! لابد الاضافة اولا قبل التعديل"

//Delete Messages
const val DeleteFailEn = "Nothing Found !"
const val DeleteFailAr = "لا توجد عناصر لحذفها !"
const val DeleteSuccessEN = "All notes have been deleted successfully"
const val DeleteSuccessAR = "تم حذف جميع الملاحظات بنجاح"

//Dialog Buttons
const val Dialog_EditEn = "Edit"
const val Dialog_EditAr = "تعديل"
const val Dialog_DeleteEn = "Delete"
const val Dialog_DeleteAr = "حذف"
const val Dialog_CancelAr = "إالغاء"
const val Dialog_CancelEn = "Cancel"


//Other Messages
const val FailedEn = "Sorry, An Internal Error Occurred !, Please Contact The Develoepr"
const val FailedAr = "خطا داخلي ! نرجو ابلاغ المطور في حال استمرار المشكلة"
const val reachedLimitAr = "لا توجد بيانات"
const val reachedLimit = "Nothing Found"
