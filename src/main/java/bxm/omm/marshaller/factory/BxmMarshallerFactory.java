package bxm.omm.marshaller.factory;

import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.support.DelimitedOmmMarshaller;
import bxm.omm.marshaller.support.FixedLengthOmmMarshaller;
import bxm.omm.marshaller.support.JaxbOmmMarshaller;

/**
 * Makes a new marshaller of the asked kind on each call.
 */
public class BxmMarshallerFactory {

	/**
	 * The kinds of marshaller.
	 */
	public enum Marshaller {
		/** XML by JAXB */
		JAXB,
		/** fixed-length fields, lengths in bytes of the encoding */
		OMM_FLD,
		/** fields joined by a delimiter */
		OMM_DELIMITER,
		/** comma separated values with quoting */
		OMM_CSV
	}

	public static BxmMarshallerFactory newInstance() {
		return new BxmMarshallerFactory();
	}

	public IBxmMarshaller getMarshaller(Marshaller kind) {
		switch (kind) {
		case JAXB:
			return new JaxbOmmMarshaller();
		case OMM_FLD:
			return new FixedLengthOmmMarshaller();
		case OMM_CSV:
			return new DelimitedOmmMarshaller(true);
		default:
			return new DelimitedOmmMarshaller(false);
		}
	}
}
