// Stand-in for the host's marker of REST resources that need a valid licence for the given subject.
package org.zennoren.plugins.license.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RequiresLicense {
    String message();

    String subject();
}
