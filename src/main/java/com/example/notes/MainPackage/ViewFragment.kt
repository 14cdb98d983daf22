/*
 * Shows one note in a coloured card and lets the user step through notes by id. onViewCreated
 * takes the note chosen in MainActivity and fills the title, text, toolbar title and card colour.
 * It then wires next and previous buttons that replace noteInfo with a neighbour from findNextNote
 * or findPreviousNote and redraw the same views. Both buttons share mLastClickTime as a debounce,
 * and when the lookup throws they fall back to the highest or the lowest note. The edit button
 * hands the current noteInfo back to MainActivity, so an edit applies to whichever note was last
 * stepped to.
 */
package com.example.notes.MainPackage

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.jalrovia.NoteInfo
import com.jalrovia.R
import java.util.Locale

class ViewFragment : Fragment() {
    /**
     * Time of the last accepted click on either button, taken from SystemClock.elapsedRealtime,
     * which does not jump when the wall clock is changed.
     */
    private var mLastClickTime = 0L

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run after MainActivity has stored a note; otherwise its lateinit field throws.
        noteInfo = (activity as MainActivity).getToView()
        val cardView = view.findViewById<CardView>(R.id.cardView)
        val mTitle = requireView().findViewById<TextView>(R.id.viewTitle)
        mTitle.text = noteInfo.title
        val viewDescription = requireView().findViewById<TextView>(R.id.viewDescription)
        viewDescription.text = noteInfo.text
        setMyTitle(noteInfo.title)
        colorTag = noteInfo.tag
        // Color.parseColor throws IllegalArgumentException for a tag it cannot parse, and here
        // that exception would escape onViewCreated.
        cardView.setCardBackgroundColor(Color.parseColor(colorTag))
        val editButtonV = requireView().findViewById<Button>(R.id.editButtonV)
        // The lambda reads noteInfo when the button is clicked, not now, so it passes whichever
        // note the buttons last moved to.
        editButtonV.setOnClickListener { (activity as MainActivity).moveTOEditFromView(noteInfo) }
        // Only the fallback paths use this instance; the lookup functions open their own DB.
        val db = DB(view.context)
        val nextButton = requireView().findViewById<Button>(R.id.nextButton)
        nextButton.setOnClickListener(View.OnClickListener {
            // Debounce example: if a click was accepted at 1000 ms, a tap at 1030 ms is dropped
            // and one at 1060 ms is accepted, because the stamp moves only on accepted clicks.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 50) {
                return@OnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            try {
                // Next is the nearest existing id above, so 7 becomes 8, or 9 when 8 was deleted. Any
                // exception in this block falls back to the note with the highest id and shows
                // "nothing found".
                noteInfo = findNextNote()
                val title = requireView().findViewById<TextView>(R.id.viewTitle)
                title.text = noteInfo.title
                val description = requireView().findViewById<TextView>(R.id.viewDescription)
                description.text = noteInfo.text
                setMyTitle(noteInfo.title)
                cardView.setCardBackgroundColor(Color.parseColor(noteInfo.tag))
            } catch (e: Exception) {
                noteInfo = db.searchNotebyId(db.getmaxId())
                val title = requireView().findViewById<TextView>(R.id.viewTitle)
                title.text = noteInfo.title
                val description = requireView().findViewById<TextView>(R.id.viewDescription)
                description.text = noteInfo.text
                setMyTitle(noteInfo.title)
                // No snackbar shows when checkLang returns an empty string.
                when (checkLang()) {
                    "English" -> Snackbar.make(view, "Nothing Found", Snackbar.LENGTH_SHORT).show()
                    "العربية" -> Snackbar.make(view, "لا توجد بيانات", Snackbar.LENGTH_SHORT).show()
                }
            }
        })
        val previousButton = requireView().findViewById<Button>(R.id.previousButton)
        previousButton.setOnClickListener(View.OnClickListener {
            // This shares the stamp with the next button, so a previous tap within 50 ms of an
            // accepted next tap is dropped too.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 50) {
                return@OnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            try {
                // Mirror of next: the nearest existing id below, so 7 becomes 6. On any exception
                // it falls back to the note with the lowest id.
                noteInfo = findPreviousNote()
                val title = requireView().findViewById<TextView>(R.id.viewTitle)
                title.text = noteInfo.title
                val description = requireView().findViewById<TextView>(R.id.viewDescription)
                description.text = noteInfo.text
                setMyTitle(noteInfo.title)
                cardView.setCardBackgroundColor(Color.parseColor(noteInfo.tag))
            } catch (e: Exception) {
                // The fallback is the note with the lowest id, mirroring the next button's use of
                // the highest.
                noteInfo = db.searchNotebyId(db.getminId())
                val title = requireView().findViewById<TextView>(R.id.viewTitle)
                title.text = noteInfo.title
                val description = requireView().findViewById<TextView>(R.id.viewDescription)
                description.text = noteInfo.text
                setMyTitle(noteInfo.title)
                when (checkLang()) {
                    "English" -> Snackbar.make(view, "Nothing Found", Snackbar.LENGTH_SHORT).show()
                    "العربية" -> Snackbar.make(view, "لا توجد بيانات", Snackbar.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Relies on the host being MainActivity; under any other activity the cast throws
     * ClassCastException.
     */
    private fun setMyTitle(myTitle: String?) {
        (activity as MainActivity).setTitle(myTitle)
    }

    /**
     * Looks up the neighbour by id, skipping over deleted ids in between.
     */
    private fun findNextNote(): NoteInfo {
        // Trace with notes 7, 9 and 10, so max is 10, starting from 7: id starts at 8, hasNote(8)
        // is false so id becomes 9, hasNote(9) ends the loop, and note 9 is returned.
        val db = DB(requireContext())
        var id = noteInfo.id + 1
        val max = db.getmaxId()
        // The loop stops at max without checking it. When noteInfo already has the highest id, id
        // starts past max, the loop does not run, and searchNotebyId receives that id as it is.
        while (id < max && !db.hasNote(id)) id++
        return db.searchNotebyId(id)
    }

    private fun findPreviousNote(): NoteInfo {
        val db = DB(requireContext())
        var id = noteInfo.id - 1
        val min = db.getminId()
        // Mirror of findNextNote: starting from 7 with 6 deleted, id goes to 6 and then 5. The
        // loop stops at min without checking it.
        while (id > min && !db.hasNote(id)) id--
        return db.searchNotebyId(id)
    }

    /**
     * Starts as the note from MainActivity and is replaced on each next or previous press.
     */
    private lateinit var noteInfo: NoteInfo
    /**
     * Holds only the first note's tag; later presses colour the card from noteInfo.tag directly.
     */
    private lateinit var colorTag: String
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Created disabled, so it only runs once something enables it.
        val callback = object : OnBackPressedCallback(false) {
            // When enabled, back goes to the list through this action instead of popping the back
            // stack.
            override fun handleOnBackPressed() {
                // Handle the back button event
                this@ViewFragment.findNavController().navigate(R.id.action_viewFragment_to_listFragment)

            }
        }
        // The lifecycle owner is this fragment, so the callback leaves with the view screen.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }


    /**
     * Same mapping as in MainActivity: English or the Arabic name, otherwise an empty string.
     */
    private fun checkLang(): String {
        val locale = Locale.getDefault()
        val language = locale.displayLanguage
        var myLang = ""
        if (language == "English") {
            myLang = "English"
        }
        if (language == "العربية") {
            myLang = "العربية"
        }

        return myLang
    }

    /**
     * onViewCreated overwrites the field from MainActivity, so a note set before the view exists
     * is replaced. Set later, it changes where the next or previous press starts but not the text
     * already shown.
     */
    fun setNoteInfo(tempNoteInfo: NoteInfo) {
        noteInfo = tempNoteInfo
    }
}
