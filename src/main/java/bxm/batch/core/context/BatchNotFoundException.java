/*
 * A checked exception for a batch that cannot be found, with a message naming the domain id and
 * job id.
 */
package bxm.batch.core.context;

import bxm.instance.NestedCheckedException;

public class BatchNotFoundException extends NestedCheckedException {
	private static final long serialVersionUID = -6792238427671471393L;

	public BatchNotFoundException(String domainId, String batName) {
		// Passes a null cause, so both constructors build the same message.
		this(domainId, batName, null);
	}
	
	public BatchNotFoundException(String domainId, String batName, Throwable th) {
		super("Domain Id ["+domainId+"], Job Id ["+batName+"] parameter is Not Found.", th);
	}
}
