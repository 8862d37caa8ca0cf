package progress.message.zclient;

/**
 * A principal that stands for a set of other principals.
 */
public interface Group extends Principal
{
}
