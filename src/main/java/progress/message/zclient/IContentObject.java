package progress.message.zclient;

import java.io.IOException;

/**
 * An object that writes itself to and reads itself from the content object streams.
 */
public interface IContentObject
{
    public void writeToStream(ContentObjectOutputStream out) throws IOException;

    /**
     * Must read back exactly what writeToStream wrote, in the same order.
     */
    public void readFromStream(ContentObjectInputStream in) throws IOException;
}
