/*
 * Holds one record of the sample chunk step; the OmmField lengths size each field, the XmlType
 * propOrder fixes their order, and MemberProcessor rewrites name and amount through the accessors.
 */
package sample;

import javax.xml.bind.annotation.XmlType;

import bxm.omm.root.AbstractOmmObject;
import bxm.omm.root.OmmField;

/**
 * One fixed-length record of the example input: id (5 bytes), name (10), amount (10).
 */
@XmlType(propOrder = { "id", "name", "amount" })
public class Member extends AbstractOmmObject {

	@OmmField(length = 5)
	private String id;

	@OmmField(length = 10)
	private String name;

	@OmmField(length = 10)
	private Long amount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getAmount() {
		return amount;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}
}
