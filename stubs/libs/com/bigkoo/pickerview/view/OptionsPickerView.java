// Stand-in for Android-PickerView's OptionsPickerView: up to three independent wheels of options.
package com.bigkoo.pickerview.view;

import com.bigkoo.pickerview.configure.PickerOptions;

import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final WheelView[] wheels = new WheelView[3];

    public OptionsPickerView(PickerOptions options) {
        super(options);
    }

    /** Non-linked options: one wheel per non-null list. */
    public void setNPicker(List<T> options1Items, List<T> options2Items, List<T> options3Items) {
        contentContainer.removeAllViews();
        List<List<T>> lists = new ArrayList<>();
        lists.add(options1Items);
        lists.add(options2Items);
        lists.add(options3Items);
        int[] selected = {mPickerOptions.option1, mPickerOptions.option2, mPickerOptions.option3};
        for (int i = 0; i < 3; i++) {
            wheels[i] = null;
            if (lists.get(i) == null) continue;
            List<String> texts = new ArrayList<>();
            // Each item is shown by String.valueOf here; the library shows getPickerViewText() for
            // items that implement its IPickerViewData.
            for (T item : lists.get(i)) texts.add(String.valueOf(item));
            WheelView wheel = newWheel();
            wheel.setItems(texts);
            wheel.setCurrentItem(Math.max(0, Math.min(selected[i], texts.size() - 1)));
            wheel.setOnItemSelectedListener(index -> {
                if (mPickerOptions.optionsSelectChangeListener != null) {
                    mPickerOptions.optionsSelectChangeListener.onOptionsSelectChanged(current(0), current(1), current(2));
                }
            });
            wheels[i] = wheel;
        }
    }

    private int current(int i) {
        return wheels[i] == null ? 0 : wheels[i].getCurrentItem();
    }

    /** Hands the current options to the select listener. */
    public void returnData() {
        if (mPickerOptions.optionsSelectListener != null) mPickerOptions.optionsSelectListener.onOptionsSelect(current(0), current(1), current(2), clickView);
    }
}
