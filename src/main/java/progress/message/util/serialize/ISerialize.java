package progress.message.util.serialize;

/**
 * An object that writes and reads itself through an Archive. Implementations need a public
 * constructor without arguments, which the Archive calls before reading one back.
 */
public interface ISerialize {
    /**
     * This one method serves both directions, writing and reading back through the archive.
     */
    void Serialize(Archive archive) throws EArchiveException;
}
