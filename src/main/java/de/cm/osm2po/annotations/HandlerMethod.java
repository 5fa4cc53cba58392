/*
 * Marks methods with handler settings kept at runtime for reflection, each with a default.
 */
package de.cm.osm2po.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface HandlerMethod {
		
	public String cmd() default "";
	
	/**
	 * Defaults to an empty array, not null.
	 */
	public String[] mapping() default {};

	public boolean heavy() default false;
		
	public boolean ignore() default false;

}
