package org.zalvotix.vault.ui

/**
 * One step of a typing sequence: plain characters go in bulk; only Tab/Enter are single
 * key events.
 */
sealed class TypeStep {
    /**
     * Text and Pause are plain classes, so two steps built from the same values are not equal.
     */
    class Text(val text: String) : TypeStep()           // type these characters
    object Tab : TypeStep()                             // move to the next field
    object Enter : TypeStep()                           // submit the form
    class Pause(val ms: Int) : TypeStep()               // wait before the next step
}
