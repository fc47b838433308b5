/*
 * Shows three plan tiles, gives the first one initial focus, and opens PlayerActivity when any
 * tile is clicked.
 */
package com.example.quadroplayer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

class PlansFragment : Fragment(R.layout.fragment_plans) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val planLite: LinearLayout = view.findViewById(R.id.planLite)
        val planPremium: LinearLayout = view.findViewById(R.id.planPremium)
        val planPremiumYear: LinearLayout = view.findViewById(R.id.planPremiumYear)

        planLite.requestFocus()

        // All three tiles run the same handler, and no plan choice is put into the Intent.
        planLite.setOnClickListener { startPlayer() }
        planPremium.setOnClickListener { startPlayer() }
        planPremiumYear.setOnClickListener { startPlayer() }
    }

    private fun startPlayer() {
        // requireContext throws if the fragment is detached, but these clicks only arrive while
        // its view exists.
        startActivity(Intent(requireContext(), PlayerActivity::class.java))
    }
}
