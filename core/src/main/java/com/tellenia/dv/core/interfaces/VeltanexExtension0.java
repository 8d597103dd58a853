/*
 * Two untyped extension operations, each taking two Objects and able to throw Exception.
 */
package com.tellenia.dv.core.interfaces;

public interface VeltanexExtension0 {
    Object run1(Object modelName, Object fileds) throws Exception;
    Object run2(Object tags, Object ip) throws Exception;
}
