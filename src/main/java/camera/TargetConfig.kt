/*
 * Option keys under which a target's class and its name are stored.
 */
package camera

object TargetConfig {
    const val OPTION_TARGET_CLASS = "camerax.core.target.class"
    const val OPTION_TARGET_NAME = "camerax.core.target.name"
}
