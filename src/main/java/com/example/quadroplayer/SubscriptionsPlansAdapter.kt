/*
 * Shows subscription plans as focusable cards and marks the one whose code matches the current
 * plan code. The adapter owns the plan list and the current code, and submitPlans replaces both
 * together. For each row, onBindViewHolder passes the plan and its isCurrent flag to
 * PlanViewHolder.bind. bind fills in the texts, badge and prices, wires the click and focus
 * listeners, then draws the unfocused style. After that, each focus change restyles the card
 * through styleFocused. getInitialFocusPosition picks which row should take focus first.
 */
package com.example.quadroplayer

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.example.quadroplayer.databinding.ItemSubscriptionPlanBinding

/**
 * menuLeftId is the view id that left-key focus moves to from every card; onPlanClick gets the
 * bound plan object itself.
 */
class SubscriptionsPlansAdapter(
    private val menuLeftId: Int,
    private val onPlanClick: (SubscriptionPlanUi) -> Unit
) : RecyclerView.Adapter<SubscriptionsPlansAdapter.PlanViewHolder>() {

    /**
     * Only submitPlans changes this list, so row positions always index into the last submitted
     * items.
     */
    private val plans = mutableListOf<SubscriptionPlanUi>()
    private var currentPlanCode: String? = null

    class PlanViewHolder(
        private val binding: ItemSubscriptionPlanBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
            plan: SubscriptionPlanUi,
            isCurrent: Boolean,
            leftMenuId: Int,
            onPlanClick: (SubscriptionPlanUi) -> Unit
        ) {
            val accent = plan.accentColor ?: Color.parseColor("#FDDD00")
            val neutralAccent = Color.parseColor("#00CC00")

            // Order of precedence: the current-plan label beats the plan's own badge text, which
            // beats the recommended label; with none of these the badge is hidden.
            val badgeText = when {
                isCurrent -> "Активен"
                !plan.badgeText.isNullOrBlank() -> plan.badgeText
                plan.isRecommended -> "Рекомендуем"
                else -> null
            }

            // Up and down point at the card itself, so those keys leave focus where it is, while
            // left goes to the menu view.
            binding.planCardRoot.nextFocusLeftId = leftMenuId
            binding.planCardRoot.nextFocusUpId = binding.planCardRoot.id
            binding.planCardRoot.nextFocusDownId = binding.planCardRoot.id

            binding.planTitle.text = plan.title
            binding.planDescription.text = plan.description
            binding.planPrice.text = plan.priceShort
            binding.planPrice.setTextColor(accent)

            // The second price line is hidden when both prices normalize to the same text, e.g.
            // "199 ₽ / месяц" and "199₽/30 дней" both become "199₽/мес".
            val showSub = !isDuplicatePrice(plan.priceShort, plan.priceFull)
            binding.planSubPrice.text = plan.priceFull
            binding.planSubPrice.isVisible = showSub

            val actionText = if (isCurrent) "Продлить" else "Оформить"
            binding.planAction.text = actionText

            // The current plan's badge uses the fixed neutral colour instead of the plan accent.
            renderBadge(binding.planBadge, badgeText, if (isCurrent) neutralAccent else accent)

            // Holders are reused, so each bind installs a new listener capturing this plan's
            // accent and isCurrent, replacing the one from the previous plan.
            bindFocus(
                accentColor = accent,
                isCurrent = isCurrent
            )

            binding.planCardRoot.setOnClickListener { onPlanClick(plan) }

            // Resets the stroke, scale, alpha and glow, which a recycled card may still carry from
            // an earlier focused state.
            styleFocused(
                hasFocus = false,
                accentColor = accent,
                isCurrent = isCurrent
            )
        }

        private fun bindFocus(accentColor: Int, isCurrent: Boolean) {
            binding.planCardRoot.setOnFocusChangeListener { _, hasFocus ->
                styleFocused(hasFocus, accentColor, isCurrent)
            }
        }

        private fun styleFocused(hasFocus: Boolean, accentColor: Int, isCurrent: Boolean) {
            val neutralAccent = Color.parseColor("#00CC00")

            binding.planFocusStroke.isVisible = hasFocus
            binding.planCardRoot.alpha = if (hasFocus) 1f else 0.97f
            binding.planCardRoot.animate()
                .scaleX(if (hasFocus) 1.02f else 1.0f)
                .scaleY(if (hasFocus) 1.02f else 1.0f)
                .setDuration(120L)
                .start()

            binding.planAction.setBackgroundResource(
                if (hasFocus) R.drawable.bg_focus_soft else R.drawable.bg_catalog_chip
            )
            // Focused cards get one fixed action colour; unfocused cards get a light colour, or
            // the neutral accent when the plan is current.
            binding.planAction.setTextColor(
                when {
                    hasFocus -> 0xFFFDDD00.toInt()
                    !isCurrent -> 0xFFF4F7FB.toInt()
                    else -> neutralAccent
                }
            )

            binding.planBadge.alpha = if (hasFocus) 1f else 0.94f
            binding.planTint.alpha = if (hasFocus) 0.72f else 0.88f
            // The glow keeps the accent's RGB but scales its alpha, e.g. an opaque accent gives
            // alpha 56 when focused and 30 when not.
            binding.planAmbientGlow.backgroundTintList = ColorStateList.valueOf(
                adjustAlpha(
                    color = accentColor,
                    factor = if (hasFocus) 0.22f else 0.12f
                )
            )
        }

        private fun renderBadge(badgeView: TextView, badgeText: String?, accentColor: Int) {
            if (badgeText.isNullOrBlank()) {
                badgeView.isVisible = false
                return
            }

            badgeView.isVisible = true
            badgeView.text = badgeText
            badgeView.setTextColor(accentColor)
        }

        private fun adjustAlpha(color: Int, factor: Float): Int {
            // The alpha is truncated, not rounded: 255 × 0.12 = 30.6 gives 30.
            val alpha = (Color.alpha(color) * factor).toInt().coerceIn(0, 255)
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        }

        private fun isDuplicatePrice(priceShort: String, priceFull: String): Boolean {
            val normalizedShort = normalizePrice(priceShort)
            val normalizedFull = normalizePrice(priceFull)
            // If either price normalizes to blank, it never counts as a duplicate, so the second
            // price line stays visible.
            if (normalizedShort.isBlank() || normalizedFull.isBlank()) return false
            return normalizedShort == normalizedFull
        }

        // Longer word forms go first so they are not cut short by the shorter ones.
        private fun normalizePrice(value: String): String {
            // The order matters: "месяцев" must go before "месяц", or it would become "месев".
            // Spaces are removed last, after the "/ " and " ₽" joins.
            return value.lowercase()
                .replace("месяцев", "мес")
                .replace("месяца", "мес")
                .replace("месяц", "мес")
                .replace("30 дней", "мес")
                .replace("/ ", "/")
                .replace(" ₽", "₽")
                .replace(" ", "")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val binding = ItemSubscriptionPlanBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // attachToParent is false because RecyclerView attaches the row itself.
        return PlanViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        holder.bind(
            plan = plans[position],
            isCurrent = plans[position].code == currentPlanCode,
            leftMenuId = menuLeftId,
            onPlanClick = onPlanClick
        )
    }

    override fun getItemCount(): Int = plans.size

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list do
     * not reach it; every row is redrawn because no diff is computed.
     */
    fun submitPlans(items: List<SubscriptionPlanUi>, currentPlanCode: String?) {
        plans.clear()
        plans.addAll(items)
        this.currentPlanCode = currentPlanCode
        notifyDataSetChanged()
    }

    /**
     * Returns 0 even for an empty list, so callers must check the item count before moving focus.
     */
    fun getInitialFocusPosition(): Int {
        val currentIndex = plans.indexOfFirst { it.code == currentPlanCode }
        if (currentIndex >= 0) return currentIndex

        val recommendedIndex = plans.indexOfFirst { it.isRecommended }
        if (recommendedIndex >= 0) return recommendedIndex

        return 0
    }
}
