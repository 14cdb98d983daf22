/*
 * Shows one note for editing and saves the changed copy back to the database. When the view is
 * created, the note comes from the hosting MainActivity. It fills the title, description and tag
 * fields and tints the card with the tag colour, and the screen title and every message follow
 * checkLang. The Edit button checks the fields, confirms with db.hasNote that the note's id still
 * exists, then calls db.updateNote and clears the form. A back callback added in onAttach sends
 * the user to the list, and the keyboard is hidden when the activity is created and on taps on the
 * root view.
 */
package com.example.notes.MainPackage

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.android.material.snackbar.Snackbar
import com.jalrovia.NoteInfo
import com.jalrovia.R

import java.util.Locale

/**
 * Edits the note held in MainActivity (getToEdit) and writes it back through db. The color buttons put
 * a hex string into editTag, and that text becomes the saved tag.
 */
class EditFragment : Fragment() {

    /**
     * Set from MainActivity in onViewCreated; the save handler reads only its id, so the saved row
     * is the one that was opened even if every text field changed.
     */
    private lateinit var noteInfo: NoteInfo
    /**
     * Holds the note's tag as loaded; the colour buttons never change it, so it only supplies the
     * starting text of editTag and the first card tint.
     */
    private lateinit var colorTag: String
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Passing false returns the root unattached, leaving the fragment manager to add it to
        // container.
        return inflater.inflate(R.layout.fragment_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // A tap on any bare part of the screen hides the soft keyboard, using the window token of
        // the fragment's root view.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    requireView().getWindowToken(),
                    0
                )
            }

        })

        // The cast requires this fragment to be hosted by MainActivity; any other host throws
        // ClassCastException here.
        val mainActivity : MainActivity = activity as MainActivity
        noteInfo = mainActivity.getToEdit()


        requireView().findViewById<EditText>(R.id.editTitle).setText(noteInfo.title)
        requireView().findViewById<EditText>(R.id.editDescription).setText(noteInfo.text)
        colorTag = noteInfo.tag
        requireView().findViewById<TextView>(R.id.editTag).setText(colorTag)
        val cardView: CardView = requireView().findViewById<CardView>(R.id.cardView)
        // Color.parseColor needs the tag in a form such as #RRGGBB and throws
        // IllegalArgumentException on anything else, so a stored tag must be a colour string.
        cardView.setCardBackgroundColor(Color.parseColor(colorTag))


        val db = DB(view.context)

        // checkLang returns false only for the Arabic display name, so a device set to French, for
        // instance, still gets the English title.
        val isEnglish = checkLang()

        if (isEnglish)
        {
            setMyTitle("Edit Notes")
        }
        if (!isEnglish)
        {
            setMyTitle("تعديل ملاحظة")
        }


        // Each color button writes its hex into editTag and previews it on the card. Saving reads
        // the editTag text, which starts as the note's own colour.
        requireView().findViewById<Button>(R.id.btncolorRed).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only the editTag text changes here; that text, not colorTag, is what the Edit
                // button saves, and the card preview is tinted to match.
                requireView().findViewById<TextView>(R.id.editTag).setText("#FFCDD2")
                cardView.setCardBackgroundColor(Color.parseColor("#FFCDD2"))
            }

        })
        requireView().findViewById<Button>(R.id.btncolorBlue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<TextView>(R.id.editTag).setText("#BBDEFB")
                cardView.setCardBackgroundColor(Color.parseColor("#BBDEFB"))
            }

        })
        requireView().findViewById<Button>(R.id.btncolorLightBlue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<TextView>(R.id.editTag).setText("#B2DFDB")
                cardView.setCardBackgroundColor(Color.parseColor("#B2DFDB"))
            }

        })
        requireView().findViewById<Button>(R.id.btncolorLightBrown).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<TextView>(R.id.editTag).setText("#FFE0B2")
                cardView.setCardBackgroundColor(Color.parseColor("#FFE0B2"))
            }

        })
        requireView().findViewById<Button>(R.id.btncolorYellow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<TextView>(R.id.editTag).setText("#F0F4C3")
                cardView.setCardBackgroundColor(Color.parseColor("#F0F4C3"))
            }

        })

        requireView().findViewById<Button>(R.id.btnEdit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {


                // All three fields must be non-empty.
                if (requireView().findViewById<EditText>(R.id.editTitle).text.length > 0
                    && requireView().findViewById<EditText>(R.id.editDescription).text.length > 0
                    && requireView().findViewById<TextView>(R.id.editTag).text.length > 0
                ) {




                    // The id comes from the loaded note rather than from any field, so the update
                    // targets that note; title, description and tag are the current text of the
                    // three fields.
                    val editData = NoteInfo(noteInfo.id,requireView().findViewById<EditText>(R.id.editTitle).text.toString() , requireView().findViewById<EditText>(R.id.editDescription).text.toString(),requireView().findViewById<TextView>(R.id.editTag).text.toString(),"")


                    try {
                        // The existence check comes first, so a missing id shows the not-found
                        // message instead of calling updateNote.
                        val found = db.hasNote(editData.id)
                        if (found) {
                            db.updateNote(editData)
                            // After a successful update the form is emptied and the card turned
                            // white; pressing Edit again then fails the non-empty check and shows
                            // the all-fields-required message instead of saving blank text.
                            requireView().findViewById<EditText>(R.id.editTitle).text.clear()
                            requireView().findViewById<EditText>(R.id.editDescription).text.clear()
                            requireView().findViewById<TextView>(R.id.editTag).text = ""
                            cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"))

                            // The held note is replaced by one with id 0, so the loaded note's id
                            // is not kept after the save.
                            noteInfo = NoteInfo(0,"","","","")

                            val isEnglish = checkLang()

                            if (isEnglish)
                            {
                                Snackbar.make(
                                    view, "Edited Successfully",
                                    Snackbar.LENGTH_SHORT
                                ).show()
                            }
                            else if (!isEnglish)
                            {
                                Snackbar.make(
                                    view, "تم التعديل بنجاح",
                                    Snackbar.LENGTH_SHORT
                                ).show()
                            }
                        } else if (!found) {
                            val isEnglish = checkLang()


                            if (isEnglish)
                            {
                                Snackbar.make(
                                    view,
                                    "Not Found, Need To Be Added First!",
                                    Snackbar.LENGTH_SHORT
                                ).show()
                            }
                            else if (!isEnglish)
                            {
                                Snackbar.make(
                                    view,
                                    "لا توجد بيانات مطابقة! لابد الاضافة اولا قبل التعديل",
                                    Snackbar.LENGTH_SHORT
                                ).show()
                            }

                        }

                    } catch (e: Exception) {
                        // Any exception from hasNote, updateNote or the clearing steps lands here;
                        // if it is thrown before the fields are cleared, the user's edits stay on
                        // screen.
                        val isEnglish = checkLang()

                        if (isEnglish)
                        {
                            Snackbar.make(
                                view,
                                "Sorry, An Internal Error Occurred !, Please Contact The Develoepr",
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                        else if (!isEnglish)
                        {
                            Snackbar.make(
                                view,
                                "خطا داخلي ! نرجو ابلاغ المطور في حال استمرار المشكلة",
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }


                    }


                } else {

                    val isEnglish = checkLang()

                    if (isEnglish)
                    {
                        Snackbar.make(view, "Sorry, All Fields Are Required ! ", Snackbar.LENGTH_SHORT)
                            .show()
                    }
                    else if (!isEnglish)
                    {
                        Snackbar.make(view, "نأسف, جميع الحقول اجبارية !", Snackbar.LENGTH_SHORT)
                            .show()
                    }

                }


            }

        })

    }

    /**
     * This function set the main activity title
     */
    private fun setMyTitle(myTitle: String) {
        (activity as MainActivity).setTitle(myTitle)
    }

    /**
     * This function checks the device language, returning false only for Arabic
     */
    private fun checkLang (): Boolean  {

        // getDisplayLanguage() names the language in the default locale's own language, so an
        // English locale yields "English" and an Arabic one the Arabic name matched below; a
        // German locale yields "Deutsch", which falls through to true.
        val locale: Locale = Locale.getDefault()
        val language: String = locale.getDisplayLanguage()

        if (language.equals("English")) {
            return true
        }
        else if(language.equals("العربية")) {
            return false
        }
        else
        {
            return true
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // onViewCreated has already run by this callback, so requireView() has a view and the
        // keyboard is hidden as the screen first appears.
        super.onActivityCreated(savedInstanceState)
        (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            requireView().getWindowToken(),
            0
        )

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Passing true enables the callback at once, so it takes the back press in place of the
        // default pop and navigates with the edit-to-list action that EditFragmentDirections also
        // builds.
        val callback = object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                findNavController().navigate(R.id.action_editFragment_to_listFragment)
            }
        }

        // The lifecycle owner is this fragment, so the callback leaves with the edit screen.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)

    }

    fun setNoteInfo(tempNoteInfo: NoteInfo)
    {
        // onViewCreated overwrites noteInfo from getToEdit, so a note set here before the view is
        // created is replaced when the view is built.
        noteInfo = tempNoteInfo
    }

}
