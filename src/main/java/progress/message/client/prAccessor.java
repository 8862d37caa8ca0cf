package progress.message.client;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/** 
 * The prAccessor class gets translated strings from the
 * ProgressResources resource bundle of the client package.
 * If the bundle cannot be loaded the key itself is returned.
 */
public class prAccessor 
{

    static ProgressResources resource = null;
    static boolean resourceFailed = false;

    public static ProgressResources getResource(String name)
    {

	Object result = null;
	// Falls back to instantiating the named class when bundle lookup fails. If both attempts fail,
	// null is returned and resourceFailed is set.
	try
	{
	    // Catching Throwable sends a missing bundle and any class-loading error alike to the
	    // fallback.
	    result = 
		ResourceBundle.getBundle(name);
	}
	catch (Throwable ex) 
	{
	    try
	    {
		// Class.forName loads the bundle as a plain class by its full name when bundle lookup
		// failed.
		result = 
					 Class.forName(name).newInstance();
	    }
	    catch (Exception e) 
	    {
		resourceFailed = true;
	    }
	}

	// Returns null when both loads failed; getString checks resourceFailed before using the
	// result.
	return((ProgressResources)result);

    }

    public static final String getString(String key)
    {
	// After one failure, every later call returns the key without retrying the load.
	if (resourceFailed)
	{
	    return(key);
	}
	if (resource == null)
	{
	    // Loaded on the first call only, then reused.
	    resource = 
		getResource("progress.message.client.prBundle");
	    // resource stays null after a failed load, so returning here keeps getTranString from
	    // being called on null.
	    if (resourceFailed)
	    {
		return(key);
	    }
	}

	try
	{
	    return(resource.getTranString(key));
	}
	catch (Exception e)
	{
	    // Any lookup error also returns the key itself.
	    return(key);
	}
    }
}
