/*
 * Holds one UiSetting together with whether it is enabled.
 */
package pt.tiago.bubblenight.ui

data class UiSettingValue(val setting: UiSetting, val enabled: Boolean)
