/*
 * An empty class; CameraTest expects it as the default target class.
 */
package usecase

class TargetUseCase
