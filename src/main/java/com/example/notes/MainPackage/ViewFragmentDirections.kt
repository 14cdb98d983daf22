/*
 * Builds argument-free NavDirections for the view screen's two actions, back to the list and on to
 * edit; only the companion functions can be used.
 */
package com.example.notes.MainPackage

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.jalrovia.R

class ViewFragmentDirections private constructor() {
  companion object {
    fun actionViewFragmentToListFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_viewFragment_to_listFragment)

    fun actionViewFragmentToEditFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_viewFragment_to_editFragment)
  }
}
