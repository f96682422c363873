package uk.gov.selrara.android.widget;

/**
 * The 4x2 widget.
 */
public class WidgetProvider4x2 extends BaseWidgetProvider {
}
