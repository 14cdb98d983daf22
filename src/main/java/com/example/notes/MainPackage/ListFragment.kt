/*
 * Shows all stored notes in a RecyclerView and lets the user search them or go to the add screen.
 * The note list is read from DB once when the view is created and kept in notes. A submitted
 * search swaps in an adapter built from db.searchBaseText, and closing the search swaps back to
 * one built from notes. The add button hides itself and MainActivity's delete item before
 * navigating, and onResume shows both again and sets the title from the device language.
 */
package com.example.notes.MainPackage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jalrovia.NoteInfo
import com.jalrovia.R

import java.util.Locale

class ListFragment : Fragment() {
    private lateinit var rvNotes: RecyclerView
    private lateinit var notes: ArrayList<NoteInfo>
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val db = DB(view.context)
        rvNotes = view.findViewById(R.id.recyclerView)
        rvNotes.setLayoutManager(LinearLayoutManager(view.context))
        // The full list is loaded once here and kept in notes, so closing the search restores
        // it without another query.
        notes = db.viewNotes()
        rvNotes.setAdapter(Adapter(notes, view.context))


        //Floating action button
        val fab: FloatingActionButton = view.findViewById(R.id.fab)

        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findNavController().navigate(R.id.action_listFragment_to_addFragment)
                // The button and delete item stay hidden on the add screen; onResume on this
                // fragment shows them again.
                fab.hide()

                (activity as MainActivity).hideDeleteItem()

            }

        })


        // Search runs when the query is submitted from the keyboard or the search button.
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                val searchView = requireView().findViewById<SearchView>(R.id.searchView)
                val text = searchView.query

                // An empty submit leaves the current list in place and only sets the hint.
                if(text.length != 0)
                {
                    requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
                    // Each search builds a new adapter from the matches, leaving notes untouched
                    // for the close listener.
                    val matches = db.searchBaseText(searchView.query.toString())
                    rvNotes.setAdapter(Adapter(matches,view.context))
                }
                else{
                    searchView.setQueryHint("Enter Something")
                }
                // Returning true marks the query as handled, so SearchView does not run its
                // default submit action.
                return true
            }

            // Returning false leaves typing to SearchView's default handling; nothing is filtered
            // until submit.
            override fun onQueryTextChange(newText: String?): Boolean = false

        })
        requireView().findViewById<SearchView>(R.id.searchView).setOnCloseListener(object : SearchView.OnCloseListener{
            override fun onClose(): Boolean {
                requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
                rvNotes.setAdapter(Adapter(notes,view.context))
                // Returning true overrides SearchView's default close, so the query text is kept
                // and the view is not collapsed.
                return true
            }

        })
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<FloatingActionButton>(R.id.fab).show()
        (activity as MainActivity).showDeleteItem()

        // checkLang gives an empty string for any language besides the two names, and this when
        // has no else branch, so on a French device the title is left as it was.
        when (checkLang()) {
            "English" -> (getActivity() as MainActivity).setTitle("Notes")
            "العربية" -> (getActivity() as MainActivity).setTitle("الملاحظات")
        }

    }

    /**
     * Returns the matched display name, or an empty string when the language is neither one.
     */
    private fun checkLang (): String {

        val locale: Locale = Locale.getDefault()
        val language: String = locale.getDisplayLanguage()
        var l = ""

        if (language.equals("English")) {
            l = "English"
        }
        if (language.equals("العربية")) {
            l = "العربية"
        }

        return l
    }
}
