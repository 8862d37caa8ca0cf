package progress.message.zclient;

/**
 * Marks the classes that report the client's numeric error ids.
 */
public interface IErrorCodes
{
}
