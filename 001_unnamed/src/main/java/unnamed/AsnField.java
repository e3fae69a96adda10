/*
 * Runtime-retained annotation that attaches ASN.1 encoding metadata to a field, so code using
 * reflection can read the field's position, type, optionality, element type and tagging while the
 * program runs.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for ASN.1 fields
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AsnField {
	int index() default 0;

	boolean optional() default false;

	AsnType type();

	AsnType elementType() default AsnType.ANY;

	AsnClass cls() default AsnClass.AUTOMATIC;

	int tagNumber() default -1;

	SyncMode tagging() default SyncMode.NORMAL;

}
