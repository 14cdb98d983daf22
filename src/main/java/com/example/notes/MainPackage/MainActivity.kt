/*
 * Hosts the toolbar and the navigation host, and carries the selected note between screens.
 * moveTOView, moveTOEdit and moveTOEditFromView store the note in noteInfo and then navigate, and
 * the destination reads it back through getToView or getToEdit. Because noteInfo is lateinit,
 * calling a getter before any move or restore throws. The delete menu item calls deleteAllNotes on
 * DB and returns to the list, with toast text chosen by checkLang.
 */
package com.example.notes.MainPackage

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.jalrovia.NoteInfo
import com.jalrovia.R
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Set just before each navigation so the next screen can read it, and left unset until the
     * first move or restore.
     */
    private lateinit var noteInfo: NoteInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        // A recreated activity reads the note that its restored screen shows back from db.
        savedInstanceState?.getInt("noteId")?.takeIf { it != 0 }?.let { noteInfo = DB(this).searchNotebyId(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard skips saving when no note was ever chosen. onCreate then reads the Bundle
        // default of 0, which it treats as no note.
        if (::noteInfo.isInitialized) outState.putInt("noteId", noteInfo.id)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {


            // Returning true from this branch marks the delete item as consumed.
            R.id.action_delete -> {

                val db = DB(this)
                try {
                    // Only a true result closes the menu, shows the toast and reloads the list.
                    // Any exception from deleting, toasting or navigating lands in the catch
                    // below.
                    if (db.deleteAllNotes()) {
                        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
                        toolbar.menu.close()

                        // For a language other than these two, checkLang returns an empty string,
                        // so neither branch runs and there is no toast and no navigation.
                        when (checkLang()) {
                            "English" -> {
                                Toast.makeText(
                                    this, "All notes have been deleted successfully", Toast.LENGTH_SHORT).show()
                                val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                                val navController = navHost.findNavController()
                                navController.navigate(R.id.listFragment)
                            }
                            "العربية" -> {
                                Toast.makeText(
                                    this, "تم حذف جميع الملاحظات بنجاح", Toast.LENGTH_SHORT).show()
                                val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                                val navController = navHost.findNavController()
                                navController.navigate(R.id.listFragment)
                            }
                        }
                    }


                } catch (e: Exception) {
                    when (checkLang()) {
                        "English" -> Toast.makeText(this, "Nothing Found !", Toast.LENGTH_SHORT).show()
                        "العربية" -> Toast.makeText(this, "لا توجد عناصر لحذفها !", Toast.LENGTH_SHORT).show()
                    }
                }

                true
            }
            R.id.action_settings -> {
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Writes straight to the toolbar that onCreate set as the action bar; ViewFragment calls it to
     * show the note title.
     */
    fun setTitle(title: String?) {
        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        toolbar.title = title
    }


    /**
     * The field must be set before navigate, because the destination's onViewCreated reads it
     * through getToView.
     */
    fun moveTOView(noteInfo: NoteInfo) {
        this.noteInfo = noteInfo
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val navController = navHost.findNavController()
        navController.navigate(R.id.action_listFragment_to_ViewFragment)

    }


    fun moveTOEdit(noteInfo: NoteInfo) {
        this.noteInfo = noteInfo
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val navController = navHost.findNavController()
        navController.navigate(R.id.action_listFragment_to_editFragment)

    }

    /**
     * This uses the view-to-edit action, so it works only while the view screen is the current
     * destination; the Navigation component throws for an action the current destination lacks.
     */
    fun moveTOEditFromView(noteInfo: NoteInfo) {
        this.noteInfo = noteInfo
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val navController = navHost.findNavController()
        navController.navigate(R.id.action_viewFragment_to_editFragment)

    }

    /**
     * displayLanguage names the language in the default locale itself, so an English locale gives
     * English and an Arabic one gives its Arabic name; any other locale yields an empty string.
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
     * findItem needs the menu from onCreateOptionsMenu. The first showDeleteItem, from the list's first
     * onResume, comes before it, when the new menu's item is visible anyway.
     */
    fun hideDeleteItem() {
        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        val menuItem: MenuItem = toolbar.menu.findItem(R.id.action_delete)
        menuItem.isVisible = false
    }

    /**
     * The ?. makes this do nothing when findItem returns null, as before the menu exists.
     */
    fun showDeleteItem() {
        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        toolbar.menu.findItem(R.id.action_delete)?.isVisible = true
    }

    /**
     * Navigating the list onto itself rebuilds the list screen.
     */
    fun moveTOList() {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val navController = navHost.findNavController()
        navController.navigate(R.id.action_listFragment_to_Self)
    }

    fun getToView(): NoteInfo {
        return noteInfo
    }

    /**
     * Returns the same field as getToView, so it also needs a prior move or restore.
     */
    fun getToEdit(): NoteInfo {
        return noteInfo
    }
}
