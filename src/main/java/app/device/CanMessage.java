package app.device;

/**
 * Base of the messages that pass through an endpoint's inbox: received frames, queued sends,
 * open, close and stop requests.
 */
public abstract class CanMessage {}
