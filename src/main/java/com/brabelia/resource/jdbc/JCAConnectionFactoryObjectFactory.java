package com.brabelia.resource.jdbc;

import com.brabelia.resource.jdbc.spi.JCAManagedConnectionFactory;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds a connection factory from the Reference that JCAUtil.createConnectionFactoryReference
 * makes: the managed connection factory class at index 0, then one address a property.
 */
public class JCAConnectionFactoryObjectFactory implements ObjectFactory {

	/**
	 * Creates the named managed connection factory, sets its properties and returns its
	 * connection factory over the default connection manager.
	 * @see javax.naming.spi.ObjectFactory#getObjectInstance(Object, Name, Context, Hashtable)
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
		Reference ref = (Reference)obj;
		// Found by its type name. The loop below skips index 0, so this address must come first.
		String className = (String)ref.get("managedConnectionFactoryClassName").getContent();
		// The class needs a no-argument constructor that this code may call.
		JCAManagedConnectionFactory mcf = (JCAManagedConnectionFactory)Class.forName(className).getDeclaredConstructor().newInstance();
		// Index 0 holds the class name, so properties start at 1.
		for(int i = 1; i < ref.size(); i++){
			setProperty(mcf, ref.get(i));
		}
		return mcf.createConnectionFactory();
	}

	/**
	 * Calls the factory's setter named by the address type, with the text converted to the
	 * setter's type through its valueOf(String).
	 */
	private void setProperty(JCAManagedConnectionFactory mcf, RefAddr addr) throws Exception {
		Method[] methods = mcf.getClass().getMethods();
		for(int i = 0; i < methods.length; i++){
			// The first public one-argument setter with that name wins. An address with no
			// matching setter is skipped silently.
			if(methods[i].getName().equals("set" + addr.getType()) && methods[i].getParameterTypes().length == 1){
				Class type = methods[i].getParameterTypes()[0];
				String text = (String)addr.getContent();
				// For example, type "LoginTimeout" with text "30" and a setter taking Integer
				// calls setLoginTimeout(Integer.valueOf("30")).
				methods[i].invoke(mcf, type == String.class ? text : type.getMethod("valueOf", String.class).invoke(null, text));
				return;
			}
		}
	}
}
