/*
 * Configuration screen for the 4x2 widget, giving its analytics event name.
 */
package uk.gov.selrara.android.widget;

public class WidgetConfigurationActivity4x2 extends WidgetConfigurationActivity {

    @Override
    protected String getWidgetAddedFlurryKey() {
        return "4x2 widget added";
    }

}
