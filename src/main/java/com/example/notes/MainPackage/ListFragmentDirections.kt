/*
 * Builds NavDirections for the list screen's four navigation actions, none of which take
 * arguments; the private constructor leaves only the companion functions for use.
 */
package com.example.notes.MainPackage

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.jalrovia.R

class ListFragmentDirections private constructor() {
  companion object {
    fun actionListFragmentToAddFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_listFragment_to_addFragment)

    fun actionListFragmentToEditFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_listFragment_to_editFragment)

    fun actionListFragmentToViewFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_listFragment_to_ViewFragment)

    /**
     * The self action lets the list navigate to a fresh copy of itself.
     */
    fun actionListFragmentToSelf(): NavDirections =
        ActionOnlyNavDirections(R.id.action_listFragment_to_Self)
  }
}
