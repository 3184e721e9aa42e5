package com.brabelia.resource.jdbc.spi;

import java.util.Iterator;
import java.util.Set;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.resource.ResourceException;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Static helper methods for the JCA resource adapter.
 */
public class JCAUtil {
	
	/**  Reserved for CVS Keyword Substitution */
	private static String footprint = "$Revision:   3.0.7.0  $";

	/**
	 * Compares two objects for equality.  These objects may be null
	 * pointers or the objects themselves provide the necessary equals
	 * operation.
	 * @param obj1 The first object to compare
	 * @param obj2 The second object to compare
	 * @return True if the objects are equal, false if not
	 */
	public static boolean isEqual(Object obj1, Object obj2){
		// Two nulls are equal. Otherwise the result is whatever obj1's equals returns.
		if(obj1 == null){
			return obj2 == null;
		}else{
			return obj1.equals(obj2);
		}
	}

	/**
	 * Creates the connection factory reference that contains the proper set of RefAddrs for the ConnectionFactoryObjectFactory.
	 * The reference holds the ManagedConnectionFactory class name followed by all the RefAddrs of the
	 * factory's data source reference.
	 * @param mcf object who's classname and attributes to extract into a Reference object
	 * @return Reference object containing connection factory info
	 */
	public static Reference createConnectionFactoryReference(JCAManagedConnectionFactory mcf) {
		// A Reference with a null factory location. The object factory named here rebuilds the
		// connection factory from the addresses added below.
		Reference ref = new Reference("com.brabelia.resource.jdbc.JCAConnectionFactory","com.brabelia.resource.jdbc.JCAConnectionFactoryObjectFactory",null);

		// The class name is built from the connector name. For example, connectorName "Foo" gives
		// com.brabelia.resource.jdbc.spi.FooManagedConnectionFactory.
		String className = "com.brabelia.resource.jdbc.spi." + mcf.connectorName + "ManagedConnectionFactory";
		
		ref.add(new StringRefAddr("managedConnectionFactoryClassName",className));

		// The data source addresses are copied in their original order, after the class name
		// entry, and the class name always stays at index 0.
		Reference reference = mcf.getDataSourceReference();
		int size = reference.size();
		for(int i = 0; i < size; i++){
			ref.add(reference.get(i));
		}
	
		return ref;
	}
	
	/**
	 * Finds the <code>PasswordCredential</code> in the <code>Subject</code> that belongs to the
	 * given <code>ManagedConnectionFactory</code>:
	 * <OL>
	 * <LI>get all the private credentials from the Subject that are of type PasswordCredential</LI>
	 * <LI>return the first one whose ManagedConnectionFactory equals the given one</LI>
	 * </OL>
	 * @param subject subject which should contain the user/password credential
	 * @param mcf the factory which our connection is wrapping
	 * @return PasswordCredential the password credential if one is found for the mcf, null other wise
	 */	 
	public static PasswordCredential getPasswordCredential(Subject subject, JCAManagedConnectionFactory mcf) throws ResourceException{
		//if the user does not use connection security then Subject will be null
		if(subject == null) return null;

		// Only private credentials of type PasswordCredential are returned. An empty set gives a
		// null result.
		Set passwordCredentialSet = subject.getPrivateCredentials(PasswordCredential.class);	
	
		if(! passwordCredentialSet.isEmpty()){
			//if there are sme credentials in the subject set, they should be PasswordCredentials.
			
			Iterator i = passwordCredentialSet.iterator();
			while(i.hasNext()){
				PasswordCredential aPasswordCredential = (PasswordCredential)i.next();			
				// Credentials are matched by factory equality, so a subject holding credentials
				// for several factories yields only this factory's credential.
				if(mcf.equals(aPasswordCredential.getManagedConnectionFactory())){ 
					//we found the credential at matches the ManagedConnectionFactory, so pass it back to the caller
					return aPasswordCredential;
				}
			}//end of while
		}
		return null;
	}

	

}
