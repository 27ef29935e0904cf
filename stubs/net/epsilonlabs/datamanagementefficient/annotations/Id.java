/* Stand-in for DataManagementEfficient's @Id (not served by any reachable registry): marks the field that holds a stored object's row id. */
package net.epsilonlabs.datamanagementefficient.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
