package com.welvitro.virtserver.security.roles;

import com.welvitro.virtserver.db.Role;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Binds AuthorizationFilter to the annotated resource method or class. The roles that may call
 * it; none means any authenticated user.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AllowedUsers {
    Role[] value() default {};
}
