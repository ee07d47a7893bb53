/*
 * A message with no data that the inbox worker hands to handleControl.
 */
package app.device;

public final class ControlMessage extends CanMessage {}
