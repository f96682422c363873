package uk.gov.selrara.android.widget;

import android.content.Context;

/**
 * The 4x1 widget.
 */
public class WidgetProvider extends BaseWidgetProvider {

    /**
     * The system sends this when the first widget of this size is added and again after a reboot,
     * which clears the ELAPSED_REALTIME alarm, so the shared alarm is armed here as well.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        scheduleWidget(context, false);
    }
}
