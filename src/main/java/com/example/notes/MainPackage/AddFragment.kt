/*
 * Runs the form for creating a note: title and description fields, a color tag picked through five
 * buttons, and an add button that saves to DB. Each color button writes its hex string into addTag
 * and tints the card, so the tag text is also the stored color. On add, all three fields must be
 * non-empty; the note gets its id from db.maxPlusId(), goes to db.addNote, and the form is reset.
 * Every title and toast text is chosen by checkCurrentLang. The soft keyboard is hidden when the
 * activity is created and on taps on the root view.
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
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.jalrovia.NoteInfo
import com.jalrovia.R
import java.util.Locale

class AddFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_add, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // A tap on empty space in the form closes the keyboard, because the root view gets this
        // listener.
        view.setOnClickListener {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        }


        // One DB instance is made per created view and captured by the add button's listener
        // below.
        val db: DB = DB(view.context)

        val cardView: CardView = view.findViewById(R.id.cardView)
        requireView().findViewById<Button>(R.id.btncolorRed).setOnClickListener {
            requireView().findViewById<TextView>(R.id.addTag).setText("#FFCDD2")
            cardView.setCardBackgroundColor(Color.parseColor("#FFCDD2"))
        }

        requireView().findViewById<Button>(R.id.btncolorBlue).setOnClickListener {
            requireView().findViewById<TextView>(R.id.addTag).setText("#BBDEFB")
            cardView.setCardBackgroundColor(Color.parseColor("#BBDEFB"))
        }

        requireView().findViewById<Button>(R.id.btncolorLightBlue).setOnClickListener {
            requireView().findViewById<TextView>(R.id.addTag).setText("#B2DFDB")
            cardView.setCardBackgroundColor(Color.parseColor("#B2DFDB"))
        }

        requireView().findViewById<Button>(R.id.btncolorLightBrown).setOnClickListener {
            requireView().findViewById<TextView>(R.id.addTag).setText("#FFE0B2")
            cardView.setCardBackgroundColor(Color.parseColor("#FFE0B2"))
        }

        requireView().findViewById<Button>(R.id.btncolorYellow).setOnClickListener {
            requireView().findViewById<TextView>(R.id.addTag).setText("#F0F4C3")
            cardView.setCardBackgroundColor(Color.parseColor("#F0F4C3"))
        }


        // The screen title follows the same language rule as the toasts.
        val isEnglish = checkCurrentLang()
        if (isEnglish) {
            setMyTitle("Add Notes")
        } else if (!isEnglish) {
            setMyTitle("اضافة ملاحظة")
        }


        requireView().findViewById<Button>(R.id.btnAdd).setOnClickListener {

            // Only length is checked, so a title or description made only of spaces still passes.
            if (requireView().findViewById<EditText>(R.id.addTitle).text.length > 0 && requireView().findViewById<EditText>(
                    R.id.addDescription
                ).text.length > 0 && requireView().findViewById<TextView>(R.id.addTag).text.length > 0
            ) {


                // The id is fetched at click time, before the insert, so it reflects notes saved
                // by earlier clicks.
                val noteID = db.maxPlusId()
                val title = requireView().findViewById<EditText>(R.id.addTitle).text.toString()
                val description = requireView().findViewById<EditText>(R.id.addDescription).text.toString()
                val final_colorTag = requireView().findViewById<TextView>(R.id.addTag).text.toString()
                val createdTime = ""

                val newNote = NoteInfo(noteID, title, description, final_colorTag, createdTime)


                // Fields are cleared only after addNote returns; if it throws, the catch shows a
                // toast and the typed input stays for another try.
                try {
                    db.addNote(newNote)
                    requireView().findViewById<EditText>(R.id.addDescription).text.clear()
                    requireView().findViewById<EditText>(R.id.addTitle).text.clear()
                    requireView().findViewById<TextView>(R.id.addTag).setText("")
                    // The card goes back to white after a save.
                    cardView.setCardBackgroundColor(Color.WHITE)

                    val englishOnSuccess = checkCurrentLang()
                    if (englishOnSuccess) {
                        Toast.makeText(view.context, "Added Successfully", Toast.LENGTH_SHORT)
                            .show()
                    } else if (!englishOnSuccess) {
                        Toast.makeText(view.context, "تم الحفظ بنجاح", Toast.LENGTH_SHORT).show()
                    }


                } catch (e: Exception) {


                    val englishOnError = checkCurrentLang()
                    if (englishOnError) {
                        Toast.makeText(
                            view.context,
                            "Sorry, An Internal Error Occurred !, Please Contact The Develoepr",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (!englishOnError) {
                        Toast.makeText(
                            view.context,
                            "خطا داخلي ! نرجو ابلاغ المطور في حال استمرار المشكلة",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }


            } else {
                // Nothing is written to db on this path; only a toast is shown.
                val englishOnMissing = checkCurrentLang()
                if (englishOnMissing) {
                    Toast.makeText(
                        view.context,
                        "Sorry, All Fields Are Required ! ",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (!englishOnMissing) {
                    Toast.makeText(
                        view.context,
                        "نأسف, جميع الحقول اجبارية !",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }


    }


    /**
     * Hosting this fragment in any activity other than MainActivity makes this cast throw.
     */
    private fun setMyTitle(myTitle: String) {
        (activity as MainActivity).setTitle(myTitle)
    }


    // English texts are used for every display language except Arabic
    private fun checkCurrentLang(): Boolean {
        val currentLanguage: String = Locale.getDefault().displayLanguage
        if (currentLanguage == "English") {
            return true
        } else if (currentLanguage != "العربية") {
            return true
        }
        return false
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        val callback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                // Uses the same action id that AddFragmentDirections wraps.
                findNavController().navigate(R.id.action_addFragment_to_listFragment)
            }
        }
        // The lifecycle owner is this fragment, so the callback leaves with the add screen.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            callback
        )
    }


    /**
     * By this callback onViewCreated has already run, so requireView() has a view whose window
     * token can be passed to hide the keyboard.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val imm =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
    }


}
