/*
 * Helpers that build TypeInfo values and test objects against a KClass.
 */
package app.typeinfo

import java.lang.reflect.Type
import kotlin.jvm.java
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
public val KType.platformType: Type
    get() = this.javaType

public fun Any.instanceOf(type: KClass<*>): Boolean =
    type.java.isInstance(this)

/**
 * typeOf keeps generic arguments, so typeInfo<List<String>>() records a parameterized Java type;
 * the KType itself is passed as null and not stored.
 */
@OptIn(ExperimentalStdlibApi::class)
public inline fun <reified T : Any> typeInfo(): TypeInfo =
    typeInfoImpl(typeOf<T>().javaType, T::class, null)

public fun typeInfoImpl(reifiedType: Type, kClass: KClass<*>, kType: KType?): TypeInfo = TypeInfo(
    type = kClass,
    reifiedType = reifiedType,
    kotlinType = kType
)
