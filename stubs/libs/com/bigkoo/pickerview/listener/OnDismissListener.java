// Stand-in for Android-PickerView's OnDismissListener: called when the picker is dismissed.
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {
    void onDismiss(Object o);
}
