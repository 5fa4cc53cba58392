/*
 * Marks fields or methods with runtime-visible flags; every element has a default.
 */
package de.cm.osm2po.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
@Documented
public @interface Reflectable {
		
	// Named value, so it can be set without a name, as in @Reflectable(false).
	public boolean value() default true;

	public String name() default "";
	
	public boolean raw() default false;
	
	public boolean nullable() default true;
	
}
