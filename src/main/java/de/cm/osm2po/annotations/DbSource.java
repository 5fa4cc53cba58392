/*
 * Marks types with runtime-readable source data; only sql lacks a default.
 */
package de.cm.osm2po.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface DbSource {

	/**
	 * Having no default, every use of the annotation must supply it.
	 */
	public String sql();
	
	public String index() default "id";
	
	public String alias() default "";
	
}
