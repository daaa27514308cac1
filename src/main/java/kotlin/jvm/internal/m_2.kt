/*
 * Declares a single member, j, which returns a java.lang.reflect.Type.
 */
package kotlin.jvm.internal

import java.lang.reflect.Type

interface m_2 : f2.m_2 {

    fun j(): Type
}
