/*
 * Exposes the add-to-list navigation action as NavDirections through a companion factory; the
 * private constructor blocks instances.
 */
package com.example.notes.MainPackage

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.jalrovia.R

class AddFragmentDirections private constructor() {
    companion object {
        fun actionAddFragmentToListFragment(): NavDirections = ActionOnlyNavDirections(
                R.id.action_addFragment_to_listFragment)
    }
}
