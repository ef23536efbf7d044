/*
 * Names the on/off options; UiSettingValue pairs one with its state.
 */
package pt.tiago.bubblenight.ui

enum class UiSetting {
    SOUND, VIBRATION, SYMBOLS, PRECISE_AIM, FULL_AIM_GUIDE, LEFT_HANDED, REDUCED_MOTION
}
