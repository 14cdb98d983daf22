/*
 * Shows notes in a RecyclerView, with each row giving the title, text and date on a card colored
 * from the note's tag. A tap hands the note to MainActivity for viewing. A long press opens an
 * edit, delete or cancel dialog, worded in English or Arabic according to checkLang. All
 * navigation casts the adapter's context to MainActivity, so that context must be one, and deletes
 * go through a DB built from the same context.
 */
package com.example.notes.MainPackage

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.notes.ar
import com.example.notes.en
import com.jalrovia.NoteInfo
import com.jalrovia.R

import java.util.Locale

/**
 * notes is only read by position and is never changed here; context serves both the DB and every
 * MainActivity cast.
 */
class Adapter(
  private val notes: List<NoteInfo>, val context: Context
) : RecyclerView.Adapter<Adapter.ViewHolder>() {

    /**
     * Inflates note_items without attaching it to parent, since RecyclerView attaches rows itself;
     * the local context shadows the constructor's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        // Inflate the custom layout
        val noteView: View  = inflater.inflate(R.layout.note_items, parent, false)

        // Return a new holder instance
        return ViewHolder(noteView)
    }

    /**
     * Finds the three text views once per holder, so each bind only sets their text.
     */
    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val title: TextView = itemView.findViewById<TextView>(R.id.txtTitle)
        val desc: TextView = itemView.findViewById<TextView>(R.id.txtDescription)
        val date: TextView = itemView.findViewById<TextView>(R.id.txtDate)
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val note: NoteInfo = notes.get(position)
        // A new DB is built on every bind, though only the two delete buttons use it.
        val db =DB(context)
        viewHolder.title.setText(note.title)
        viewHolder.desc.setText(note.text)
        viewHolder.date.setText(note.date)
        try {
            // note.tag is parsed as a color string such as "#FF5722", and Color.parseColor throws
            // on text it cannot read.
            viewHolder.itemView.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(note.tag))
        }catch (e: java.lang.Exception){
            viewHolder.itemView.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(Color.parseColor(note.tag))
        }
        // A tap opens the note for viewing first, then asks MainActivity to hide its delete item.
        viewHolder.itemView.setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(v: View) {
                    (context as MainActivity).moveTOView(note)
                    (context as MainActivity).hideDeleteItem()
                }
            }
        )

        viewHolder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            // Builds the dialog in one language and shows it; returning true marks the long press
            // as handled, so the tap listener does not also run.
            override fun onLongClick(v: View): Boolean {
                val builder = AlertDialog.Builder(v.context)
                val status =checkLang()
                // status is a non-null Boolean, so exactly one branch runs: true gives English
                // labels and false gives Arabic ones, with the same actions behind them.
                if(status==true){
                builder.setTitle("Options")
                builder.setMessage("Do You Want To Edit/Delete this note ?")
                builder.setPositiveButton("Edit", object: DialogInterface.OnClickListener{
                    override fun onClick(d: DialogInterface, p1: Int) {
                        (context as MainActivity).moveTOEdit(note)
                        (context as MainActivity).hideDeleteItem()
                    }
                })

                builder.setNegativeButton("Delete",object: DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        // The delete goes by note id, and then moveTOList is called. notes itself
                        // is never changed here.
                        db.deleteSingleNote(note.id)
                        (context as MainActivity).moveTOList()
                    }

                } )
                // Cancel calls moveTOList rather than only dismissing the dialog.
                builder.setNeutralButton("Cancel", object: DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        (context as MainActivity).moveTOList()
                    }

                } )
                    }
                else if(status==false){
                builder.setTitle("خيارات")
                builder.setMessage("هل تريد تعديل/حذف هذه الملاحظة ؟")
                builder.setPositiveButton("تعديل", object: DialogInterface.OnClickListener{
                    override fun onClick(d: DialogInterface, p1: Int) {
                        (context as MainActivity).moveTOEdit(note)
                        (context as MainActivity).hideDeleteItem()
                    }
                })

                builder.setNegativeButton("حذف",object: DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        db.deleteSingleNote(note.id)
                        (context as MainActivity).moveTOList()
                    }
                } )
                builder.setNeutralButton("إالغاء", object: DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        (context as MainActivity).moveTOList()
                    }

                } )
                    }
                builder.show()


                return true
            }
        }
        )
    }
    // True for every language except Arabic
    fun checkLang() :Boolean {
        // displayLanguage names the default locale's language in that language, so an Arabic
        // locale gives "العربية" and an English one gives "English".
        val lang = Locale.getDefault().displayLanguage
        // Starting at true means a name such as "Français" matches neither check and still gets
        // the English dialog.
        var languageStatus = true
        if (lang.equals(en)) {
            languageStatus = true

        } else if (lang.equals(ar)) {
            languageStatus = false

        }
        return languageStatus
    }

}
