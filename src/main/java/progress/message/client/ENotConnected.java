package progress.message.client;

/**
 * Thrown when the connection is not connected.
 */
public class ENotConnected extends ENetworkFailure {
}
