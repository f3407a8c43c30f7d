/*
 * Binding wraps one nullable value; BindingKey carries no state at all.
 */
package app.bridge

class Binding(@JvmField val value: Any?)

class BindingKey
