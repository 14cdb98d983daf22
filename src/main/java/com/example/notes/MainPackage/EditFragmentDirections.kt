/*
 * Supplies the one argument-free NavDirections for moving from the edit screen to the list screen.
 */
package com.example.notes.MainPackage

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.jalrovia.R

class EditFragmentDirections private constructor() {
    companion object {
        fun actionEditFragmentToListFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_editFragment_to_listFragment)
    }
}
