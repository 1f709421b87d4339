/*
 * Extends Source with resolveInstance, which ignores its receiver and returns
 * Instance.getInstance().
 */
package app.instances

fun Source.resolveInstance(): Instance = Instance.getInstance()
