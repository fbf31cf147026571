// Stand-in for the remote-reference annotation of the maker's RPC layer: here Spring injects the
// field it marks with a bean of this process, when there is one.
package com.zalmevel.framework.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Autowired;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Autowired(required = false)
public @interface RpcReference {
}
