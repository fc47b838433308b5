/*
 * Backs a list widget of weather city choices. submitList replaces the items and the selected name
 * and triggers a redraw, and getView binds each row, highlighting the rows whose name matches the
 * selection. Each row's binding is cached in its root view's tag, so recycled views skip
 * inflation.
 */
package com.example.quadroplayer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.example.quadroplayer.databinding.ItemWeatherCityOptionBinding

class WeatherCityOptionAdapter(
    context: Context,
) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)
    private var items: List<WeatherCityOption> = emptyList()
    private var selectedCityName: String? = null

    fun submitList(items: List<WeatherCityOption>, selectedCityName: String?) {
        this.items = items
        this.selectedCityName = selectedCityName
        notifyDataSetChanged()
    }

    fun itemAt(position: Int): WeatherCityOption? = items.getOrNull(position)

    override fun getCount(): Int = items.size

    /**
     * Unlike itemAt, this throws for an out-of-range position.
     */
    override fun getItem(position: Int): Any = items[position]

    /**
     * Ids are positions, so the same id can refer to a different city after submitList.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val binding = if (convertView == null) {
            ItemWeatherCityOptionBinding.inflate(inflater, parent, false).also { created ->
                created.root.tag = created
            }
        } else {
            convertView.tag as ItemWeatherCityOptionBinding
        }
        val item = items[position]
        // Names are matched without regard to case: a null selection highlights nothing, and every
        // row sharing the selected name is highlighted.
        val isSelected = selectedCityName?.equals(item.name, ignoreCase = true) == true
        binding.weatherCityName.text = item.name
        binding.weatherCityLabel.text = item.label
        binding.root.setBackgroundResource(
            if (isSelected) R.drawable.bg_dialog_surface_focused else R.drawable.bg_dialog_surface_dense,
        )
        binding.root.alpha = if (isSelected) 1f else 0.96f
        return binding.root
    }
}
