/*
 * Adds nothing to WidgetConfigActivity; runs its flow under another class name.
 */
package com.dorrodor.highfi;

public class DarkWidgetConfigActivity extends WidgetConfigActivity {
}
