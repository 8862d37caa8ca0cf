package progress.message.resources;

/**
 * Thrown when the object of a resource entry cannot be created. Unchecked, as resource bundle
 * lookups declare nothing.
 */
public class CannotCreateResourceException extends RuntimeException {
  /**
   * Carries only a message; no cause is kept.
   */
  public CannotCreateResourceException(String message) {
    super(message);
  }
}
