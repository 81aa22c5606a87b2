// Stand-in for Capacitor's @PluginMethod (com.capacitorjs:core is not served): marks the plugin
// methods that the page may call through Bridge.callPluginMethod.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
