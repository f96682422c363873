package uk.gov.selrara.android.widget;

/**
 * The 4x1 widget.
 */
public class WidgetProvider extends BaseWidgetProvider {
}
