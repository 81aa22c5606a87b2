// Stand-in for Capacitor's @PermissionCallback (com.capacitorjs:core is not served): marks the
// plugin method that Plugin.requestAllPermissions calls with the call when the result comes.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionCallback {}
