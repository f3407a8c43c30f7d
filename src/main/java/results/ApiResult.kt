/*
 * An empty result class that carries no fields or methods.
 */
package results

class ApiResult
