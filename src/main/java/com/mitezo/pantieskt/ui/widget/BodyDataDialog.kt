/*
 * Bottom-sheet picker for a user's height and weight, built on a two-wheel options picker shown
 * inside contentLayout. Both option lists are built once as labelled strings. setHeight and
 * setWeight clamp a start value and set the wheel indexes. Wheel movement updates the selected
 * numbers, and okBtn passes them to onSelectedListener. Call setHeight and setWeight before the
 * view is created, because onViewCreated reads the indexes only once.
 */
package com.mitezo.pantieskt.ui.widget

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnDismissListener
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.contrarywind.view.WheelView
import com.quadalio.sssupersense.R

class BodyDataDialog : BaseBottomDialog() {

    /**
     * Inclusive bounds. The weight list has 171 entries (30 to 200), and the height list has 201
     * entries (50 to 250).
     */
    private val minWeight = 30
    private val maxWeight = 200
    private val minHeight = 50
    private val maxHeight = 250
    var onSelectedListener: ((weight: Int, height: Int) -> Unit)? = null
    /**
     * Index 19 is "49 KG" and index 118 is "169 CM", which are the preselected values when no
     * setter is called.
     */
    private var weightIndex = 19
    private var heightIndex = 119
    /**
     * Initializers run in declaration order, so the min and max values must stay above these
     * lines. Above them, the ranges would read 0 and build lists holding only "0 KG" and "0 CM".
     */
    private val weightData = buildWeightData()
    private val heightData = buildHeightData()
    private var selectedWeight = parseKilograms(weightData[weightIndex])
    private var selectedHeight = parseCentimeters(heightData[heightIndex])

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        return layoutInflater.inflate(R.layout.dialog_body_data_picker, container, false)
    }

    private fun buildWeightData(): List<String> {
        val result = mutableListOf<String>()
        for (i in minWeight..maxWeight) {
            result.add("$i KG")
        }
        return result
    }

    private fun buildHeightData(): List<String> {
        val result = mutableListOf<String>()
        for (i in minHeight..maxHeight) {
            result.add("$i CM")
        }
        return result
    }

    /**
     * Clamps to the list range, then maps to an index. For example, 170 gives index 120 and 300
     * becomes 250 with index 200.
     */
    fun setHeight(value: Int) {
        val h = when {
            value < minHeight -> minHeight
            value > maxHeight -> maxHeight
            else -> value
        }
        this.selectedHeight = h
        heightIndex = h - minHeight
    }


    /**
     * Same clamping as setHeight. For example, 10 becomes 30 with index 0.
     */
    fun setWeight(value: Int) {
        val w = when {
            value < minWeight -> minWeight
            value > maxWeight -> maxWeight
            else -> value
        }
        this.selectedWeight = w
        weightIndex = w - minWeight
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both callbacks treat options1 as the height index and options2 as the weight index,
        // matching the order of lists passed to setNPicker().
        val builder = OptionsPickerBuilder(context, OnOptionsSelectListener { options1, options2, options3, v ->
            selectedHeight = parseCentimeters(heightData[options1])
            selectedWeight = parseKilograms(weightData[options2])
        }).apply {
            setOptionsSelectChangeListener(object : OnOptionsSelectChangeListener {
                override fun onOptionsSelectChanged(options1: Int, options2: Int, options3: Int) {
                    selectedHeight = parseCentimeters(heightData[options1])
                    selectedWeight = parseKilograms(weightData[options2])
                }
            })
            setContentTextSize(15)
            setItemVisibleCount(7)
            setDecorView(requireView().findViewById<FrameLayout>(R.id.contentLayout))
            setBgColor(Color.WHITE)
            setOutSideCancelable(false)
            // Arguments follow the order height then weight, matching the order of setNPicker
            // below.
            setSelectOptions(heightIndex, weightIndex)
            setDividerType(WheelView.DividerType.RECTANGLE)
            setLineSpacingMultiplier(3.0f)
        }
        val pickerView = builder
            .build<String>()
        // The null third list leaves only two wheels.
        pickerView.setNPicker(heightData, weightData, null)
        pickerView.show(requireView().findViewById<FrameLayout>(R.id.contentLayout), false)
        // Dismissing the embedded picker also dismisses this dialog.
        pickerView.setOnDismissListener(object : OnDismissListener {
            override fun onDismiss(o: Any?) {
                dismiss()
            }
        })
        // Safe calls leave the layout unchanged if these views are absent.
        view.findViewById<View>(R.id.tv_12cm)?.visibility = View.GONE
        view.findViewById<View>(R.id.tv_x6)?.setBackgroundResource(R.drawable.item_data_height_unselect)
        context?.let {
            pickerView.dialogContainerLayout
                ?.background = ContextCompat.getDrawable(it, R.drawable.item_data_height_unselect)
        }
        requireView().findViewById<Button>(R.id.okBtn).setOnClickListener {
            // Arguments are weight first, then height, which is the reverse of the picker's order.
            onSelectedListener?.invoke(selectedWeight, selectedHeight)
            dismiss()
        }
    }

    /**
     * Strips the unit and spaces, so "169 CM" gives 169. Only strings from the lists built above
     * are passed in.
     */
    private fun parseCentimeters(value: String): Int {
        return value.replace("CM", "").replace(" ", "").toInt()
    }

    private fun parseKilograms(value: String): Int {
        return value.replace("KG", "").replace(" ", "").toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
