// Stand-in for MPAndroidChart's Legend: the app only switches it off, so this keeps the enabled flag.
package com.github.mikephil.charting.components;

/**
 * Never drawn, even when enabled.
 */
public class Legend extends ComponentBase {
}
