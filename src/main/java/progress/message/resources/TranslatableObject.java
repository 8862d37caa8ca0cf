package progress.message.resources;

import java.awt.Checkbox;
import java.lang.reflect.Constructor;

/**
 * Holds either a ready-made object or a class name plus constructor arguments, from which an
 * object is built on each request.
 */
public class TranslatableObject {
	Object object;
	String className;
	Object[] args;
	String description;
	double maxLength;
	boolean translatable;
	// parameterTypeNames is used for overloading constructors
	String[] parameterTypeNames;
	boolean[] translatableFlags;

	/**
	 * @param obj the already created object
	 * @param descrip the description
	 * @param max the maximum length
	 * @param tran whether the object is translatable
	 */
	public TranslatableObject(
		Object obj,
		String descrip,
		double max,
		boolean tran) {

		super();
		
		object = obj;
		description = descrip;
		maxLength = max;
		// className stays null, so getString uses toString rather than a Checkbox label.
		translatable = tran;

	}
	/**
	 * @param nameOfClass the class to instantiate
	 * @param arguments the constructor arguments
	 * @param descrip the description
	 * @param max the maximum length
	 * @param tran whether the object is translatable
	 */
	public TranslatableObject(
		String nameOfClass,
		Object[] arguments,
		String descrip,
		double max,
		boolean tran) {

		super();

		className = new String(nameOfClass);
		args = arguments;
		description = new String(descrip);
		maxLength = max;
		translatable = tran;

	}

	/**
	 * @param nameOfClass the class to instantiate
	 * @param arguments the constructor arguments
	 * @param parameterTypeNames the constructor parameter type names
	 * @param descrip the description
	 * @param max the maximum length
	 * @param translatableFlags the translatable flags
	 */
	public TranslatableObject(
		String nameOfClass,
		Object[] arguments,
		String[] parameterTypeNames,
		String descrip,
		double max,
		boolean[] translatableFlags) {

		super();

		className = new String(nameOfClass);
		args = arguments;
		this.parameterTypeNames = parameterTypeNames;
		description = new String(descrip);
		maxLength = max;
		this.translatableFlags = translatableFlags;

	}

	public String getDescription() {
		return description;
	}

	public double getMaxLength() {
		return maxLength;
	}

	public Object getObject() throws CannotCreateResourceException {
		Constructor createConstructor = null;
		Class objectClass = null;
		Object newObject = null;
		
		// If the object is already instantiated, just return it.
		// Otherwise, we will have to instantiate it using the classname
		// and the initializer arguments.
		
		if (object != null) {
			// A ready-made object is returned as is. Built objects are not cached, so each call
			// without one creates a new instance.
			return object;
		}
		
		try {
			objectClass = Class.forName(className);
		} catch(ClassNotFoundException cfne) {
			throw new CannotCreateResourceException(className + ": Invalid class name for Resource");		
		}

		// Find the constructor for this object that applies to the
		// constructor arguments provided.
		
		// If parameterTypeNames were provided, use them to select the constructor;
		// otherwise use the classes of the arguments.

		Class[] constructorParamClasses = null;

		// Explicit type names take precedence over the argument classes. They are needed when the
		// constructor declares primitive or supertype parameters, since an argument's runtime
		// class is a wrapper or subclass.
		if (parameterTypeNames != null && parameterTypeNames.length > 0) {
			constructorParamClasses = new Class[parameterTypeNames.length];
			for (int i = 0; i < parameterTypeNames.length; i++) {
				try {
					// Class.forName cannot load primitive names, so the exact uppercase tokens
					// below map to primitive classes. Any other unknown name fails.
					constructorParamClasses[i] = Class.forName(parameterTypeNames[i]);
				} 
				catch (ClassNotFoundException cfne) {
					// the parameterTypeNames[i] may be "BOOLEAN," in which
					// case its Class is boolean.class.
					if (parameterTypeNames[i].equals("BOOLEAN")) {
						constructorParamClasses[i] = boolean.class;
					}
					else if (parameterTypeNames[i].equals("INT")) {
						constructorParamClasses[i] = int.class;
					}
					else if (parameterTypeNames[i].equals("SHORT")) {
						constructorParamClasses[i] = short.class;
					}
					else if (parameterTypeNames[i].equals("LONG")) {
						constructorParamClasses[i] = long.class;
					}
					else if (parameterTypeNames[i].equals("FLOAT")) {
						constructorParamClasses[i] = float.class;
					}
					else if (parameterTypeNames[i].equals("DOUBLE")) {
						constructorParamClasses[i] = double.class;
					}
					else if (parameterTypeNames[i].equals("CHAR")) {
						constructorParamClasses[i] = char.class;
					}
					else if (parameterTypeNames[i].equals("BYTE")) {
						constructorParamClasses[i] = byte.class;
					}
					else if (parameterTypeNames[i].equals("VOID")) {
						constructorParamClasses[i] = void.class;
					}
					else {
						throw new CannotCreateResourceException(parameterTypeNames[i] + ": Invalid class name for Resource initializer");
					}
				}
			}
		}
		else if (args != null && args.length > 0) {
			constructorParamClasses = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				// getConstructor matches exactly, with no widening or supertype search. Example: a
				// String argument finds only a (String) constructor, never an (Object) one.
				constructorParamClasses[i] = args[i].getClass();
			}
		}
			
		// With no type names and no arguments, the array is null and the public no-arg constructor
		// is selected.
		createConstructor = findConstructor(objectClass, constructorParamClasses);

		try {
			if (createConstructor != null) {
				// args must line up with the chosen parameter types. A mismatch, or an exception
				// thrown by the constructor, becomes CannotCreateResourceException.
				newObject = createConstructor.newInstance(args);
			}
			// In case no constructors can be found, but the Class has an empty constructor,
			// just try to instantiate the Class.
			else {
				newObject = objectClass.newInstance();
			}
		} catch(Exception e) {
			throw new CannotCreateResourceException(className + ": Couldn't create instance of this resource");		
		}

		return newObject;
	}
	
	/**
	 * @param objectClass the class to look in
	 * @param constructorParamClasses the constructor parameter types
	 * @exception CannotCreateResourceException if no such constructor exists
	 */
	Constructor findConstructor(Class objectClass, Class[] constructorParamClasses) throws CannotCreateResourceException
	{
		Constructor createConstructor = null;
		
		try {
			// Only public constructors are found.
			createConstructor = objectClass.getConstructor(constructorParamClasses);
		} catch(NoSuchMethodException nsme) {
			throw new CannotCreateResourceException(className + ": Valid constructor could not be found for this class and its initializers");		
		}
		
		return createConstructor;
	}

	public String getString() throws CannotCreateResourceException {
			
		Object translatable;
		
		if (object == null) {
			translatable = getObject();
		}
	    else
			translatable = object;

		// A Checkbox yields its label; anything else yields its toString.
		if ("java.awt.Checkbox".equals(className)) {
			return ((Checkbox) translatable).getLabel();
		}

		return translatable.toString();
		
	}

	public boolean[] getTranslatable() {
		return translatableFlags;
	}

	public void setDescription(String descrip) {
		description = descrip;
	}

	public void setMaxLength(double num) {
		maxLength = num;
	}

	/**
	 * object is left unchanged, so while it is set, getObject keeps returning it instead of
	 * building from this class.
	 */
	public void setObject(String nameOfClass, Object[] arguments) throws ClassNotFoundException {
		className = nameOfClass;
		args = arguments;
	}

	public void setTranslatable(boolean[] flags) {
		// The array is allocated on the first call and whenever flags has another length; other
		// calls copy into that same array.
		if (translatableFlags == null || translatableFlags.length != flags.length)
			translatableFlags = new boolean[flags.length];
		for (int i = 0; i < translatableFlags.length; i++)
			translatableFlags[i] = flags[i];

	}
}
