/*
 * Configuration screen for the 4x1 widget, giving its analytics event name.
 */
package uk.gov.selrara.android.widget;

public class WidgetConfigurationActivity4x1 extends WidgetConfigurationActivity {

    @Override
    protected String getWidgetAddedFlurryKey() {
        return "4x1 widget added";
    }

}
