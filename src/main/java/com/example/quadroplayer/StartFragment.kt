/*
 * Shows a start screen whose button and three links all open PlayerActivity, and gives each of
 * them a small scale-up while it holds focus during remote-control navigation. The binding is
 * created in onCreateView, used in onViewCreated and cleared in onDestroyView, so it is valid only
 * between those two callbacks.
 */
package com.example.quadroplayer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.quadroplayer.databinding.FragmentStartBinding

class StartFragment : Fragment() {

    private var _binding: FragmentStartBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView has cleared the backing field.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Gives the start button initial focus so that D-pad input has a starting point.
        binding.btnStart.requestFocus()

        // One listener is shared, since all four views lead to the same screen.
        val onMain = View.OnClickListener {
            startActivity(Intent(requireContext(), PlayerActivity::class.java))
        }

        binding.btnStart.setOnClickListener(onMain)
        binding.linkAccess.setOnClickListener(onMain)
        binding.linkPlans.setOnClickListener(onMain)
        binding.linkAbout.setOnClickListener(onMain)

        binding.btnStart.enableTvFocusScale()
        binding.linkAccess.enableTvFocusScale()
        binding.linkPlans.enableTvFocusScale()
        binding.linkAbout.enableTvFocusScale()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Replaces any focus listener already on the view; it animates from the current scale to 1.04
     * on focus and back to 1 on loss, over 120 ms.
     */
    private fun View.enableTvFocusScale() {
        setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.04f else 1f)
                .scaleY(if (hasFocus) 1.04f else 1f)
                .setDuration(120)
                .start()
        }
    }
}
