/*
 * A member-less interface; implementing it adds no methods to a class.
 */
package callbacks

interface ResultHandler
