/*
 * Wraps Java reflection in a chainable value that carries a target object, its class, a success
 * flag and an error message. Once any step fails, later steps hand back the failed instance
 * untouched. The first use of the companion runs its init, which on API 28 and later tries to
 * reach VMRuntime.setHiddenApiExemptions and exempt every hidden API. Fields and methods are
 * searched from the current class up through its superclasses. Methods are matched on boxed
 * parameter types, and a MethodHandle wraps the invocation and its result in a new Reflect.
 */
package com.fenlenor.util

import android.os.Build
import com.fenlenor.log.Logger
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.jvm.java
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

/**
 * 反射工具：链式调用中任一步失败后，后续操作直接返回失败结果
 */
class Reflect private constructor(val value: Any?, val clazz: Class<*>, val success: Boolean, val errorMsg: String) {
    companion object {
        /**
         * Property initializers and init blocks run in textual order, so this is still false while
         * init runs; errors raised there are never logged.
         */
        private var isDebug = false

        private var sVmRuntime: Any? = null
        private var setHiddenApiExemptions: Method? = null

        init {
            // 解决 hidden api 报错问题
            initHiddenApiExemption()
            // 默认允许反射所有隐藏api，可调用hiddenApiExemptions修改
            allHiddenApiExemptions()
        }

        private fun printThrowable(e: Exception) {
            if (isDebug) {
                Logger.printThrowable(e)
            }
        }

        private fun initHiddenApiExemption() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // 通过反射调用 getDeclaredMethod 获取 VMRuntime 的隐藏方法
                    val getDeclaredMethod = Class::class.java.getDeclaredMethod(
                        "getDeclaredMethod", String::class.java, emptyArray<Class<*>>().javaClass
                    )
                    val vmRuntimeClass = Class.forName("dalvik.system.VMRuntime")
                    // The third argument is a Class[] holding String[]::class, which is the
                    // signature of setHiddenApiExemptions(String[]).
                    setHiddenApiExemptions = getDeclaredMethod.invoke(
                        vmRuntimeClass, "setHiddenApiExemptions", arrayOf(Array<String>::class.java)
                    ) as Method
                    // Passing null as the parameter-type array looks up the no-argument
                    // getRuntime.
                    val getVMRuntime = getDeclaredMethod.invoke(
                        vmRuntimeClass, "getRuntime", null
                    ) as Method
                    // getRuntime is static, so it is invoked with a null receiver; the returned
                    // runtime object is the receiver needed later by setHiddenApiExemptions.
                    sVmRuntime = getVMRuntime.invoke(null)
                } catch (e: Exception) {
                    printThrowable(e)
                }
            }
        }

        /**
         * Returns true only when both reflected members were obtained and the call did not throw;
         * the vararg arrives as a single Array<String> and is passed unspread, so it fills the one
         * String[] parameter.
         */
        fun hiddenApiExemptions(vararg apiPrefix: String): Boolean {
            try {
                if (sVmRuntime != null && setHiddenApiExemptions != null) {
                    setHiddenApiExemptions!!.invoke(sVmRuntime, apiPrefix)
                    return true
                }
            } catch (e: Exception) {
                printThrowable(e)
            }
            return false
        }

        fun allHiddenApiExemptions(): Boolean {
            // Hidden API signatures of class members start with L, so this one prefix exempts them
            // all.
            return hiddenApiExemptions("L")
        }

        fun isDebug(debug: Boolean) {
            isDebug = debug
        }

        fun on(value: Any): Reflect = Reflect(value, value.javaClass, true, "")

        /**
         * A class-only handle has a null value, so later field reads and method calls act
         * statically.
         */
        fun on(clazz: Class<*>): Reflect = Reflect(null, clazz, true, "")

        fun on(clazz: KClass<*>): Reflect = on(clazz.java)

        fun forName(name: String): Reflect {
            return try {
                on(Class.forName(name))
            } catch (e: Exception) {
                printThrowable(e)
                // Void is only a placeholder class for the failed state.
                Reflect(null, Void::class.java, false, "$name no find")
            }
        }
    }

    private fun fail(msg: String): Reflect {
        return Reflect(null, clazz, false, msg)
    }

    /**
     * Skips body entirely when the chain has already failed; if body throws, the receiver is
     * returned as it was.
     */
    private fun map(body: () -> Reflect): Reflect {
        if (!success) return this
        return try {
            body()
        } catch (e: Exception) {
            printThrowable(e)
            this
        }
    }

    /**
     * Calls find on clazz, and on each exception moves to the superclass, so find must throw
     * rather than return null to continue the search. It returns the first non-throwing result, or
     * null after the hierarchy is exhausted. For example, a field declared only in the parent
     * makes getDeclaredField throw in the child and succeed one level up. Interfaces are not
     * searched.
     */
    private fun <T: Any?> findProperty(find: (Class<*>) -> T?): T? {
        return try {
            var clazz: Class<*>? = clazz
            while (clazz != null) {
                try {
                    return find(clazz)
                } catch (e: Exception) {
                    printThrowable(e)
                    clazz = clazz.superclass
                }
            }
            null
        } catch (e: Exception) {
            printThrowable(e)
            null
        }
    }

    private fun findField(name: String): Field? {
        return findProperty { clazz ->
            clazz.getDeclaredField(name).also { it.isAccessible = true }
        }
    }

    private fun fieldHandle(name: String, handle: (Field) -> Reflect): Reflect {
        return map {
            findField(name)?.let { field ->
                handle(field)
            } ?: fail("field not find: $name")
        }
    }

    /**
     * The parameter clazz shadows the property. It selects the first declared field whose type is
     * assignable to it; for example, List matches an ArrayList-typed field. declaredFields has no
     * guaranteed order, so when several fields match, which one is chosen is not fixed.
     */
    private fun fieldHandle(clazz: Class<*>, handle: (Field) -> Reflect): Reflect {
        return map {
            findProperty { currentClass ->
                currentClass.declaredFields.find {
                    clazz.isAssignableFrom(it.type)
                }!!
            }?.apply {
                isAccessible = true
            }?.let { field ->
                handle(field)
            } ?: fail("field not find: $clazz")
        }
    }

    fun field(mClass: Class<*>): Reflect {
        return fieldHandle(mClass) { field ->
            try {
                // The chain moves onto the field value, typed by the field's declared type rather
                // than the value's runtime class.
                Reflect(field.get(value), field.type, true, "")
            } catch (e: Exception) {
                printThrowable(e)
                this.fail("get field value fail: $mClass")
            }
        }
    }

    fun field(mClass: Class<*>, newValue: (Any?) -> Any?): Reflect {
        return fieldHandle(mClass) { field ->
            try {
                // The lambda receives the current value; the setter returns this, so the chain
                // stays on the owning object.
                field.set(value, newValue(field.get(value)))
                this
            } catch (e: Exception) {
                printThrowable(e)
                this.fail("set field value fail: $mClass")
            }
        }
    }

    fun field(mClass: Class<*>, newValue: Any?) = field(mClass) { newValue }

    fun field(name: String): Reflect {
        return fieldHandle(name) { field ->
            try {
                Reflect(field.get(value), field.type, true, "")
            } catch (e: Exception) {
                printThrowable(e)
                this.fail("get field value fail: $name")
            }
        }
    }

    fun field(name: String, newValue: (Any?) -> Any?): Reflect {
        return fieldHandle(name) { field ->
            try {
                field.set(value, newValue(field.get(value)))
                this
            } catch (e: Exception) {
                printThrowable(e)
                this.fail("set field value fail: $name")
            }
        }
    }

    fun field(name: String, newValue: Any?) = field(name) { newValue }

    private fun match(declTypes: Array<out Class<*>>, actTypes: Array<out Class<*>>, strict: Boolean): Boolean {
        if (declTypes.isEmpty() && actTypes.isEmpty()) {
            return true
        }
        if (declTypes.size == actTypes.size) {
            // 基本类型统一按包装类型比较
            val declObjectTypes = declTypes.map { it.kotlin.javaObjectType }
            val actObjectTypes = actTypes.map { it.kotlin.javaObjectType }
            return declObjectTypes.zip(actObjectTypes).let {
                // Strict mode needs identical types; otherwise each declared type must accept the
                // actual one. Lists of different lengths never match.
                it.isEmpty() || it.all { (decl, act) ->
                    if (strict) { decl == act }
                    else { decl.isAssignableFrom(act) }
                }
            }
        }
        return false
    }
    private fun findMethod(name: String, vararg parameterTypes: Class<*>): Pair<((value: Any?, parameters: Array<out Any?>) -> Any?)?, Class<*>> {
        // 先严格匹配参数类型，再按可赋值关系匹配
        fun getMethod(
            methods: List<Triple<(value: Any?, parameters: Array<out Any?>) -> Any?, Array<out Class<*>>, Class<*>>>
        ): Pair<((value: Any?, parameters: Array<out Any?>) -> Any?)?, Class<*>> {
            // Exact matches win over assignable ones, so for an overloaded name an exact overload
            // is chosen before a broader one.
            methods.find {
                match(it.second, parameterTypes, true)
            }?.let {
                return Pair(it.first, it.third)
            }
            methods.find {
                match(it.second, parameterTypes, false)
            }?.let {
                return Pair(it.first, it.third)
            }
            return Pair(null, clazz)
        }
        if (name == "<init>") {
            // Only constructors declared on clazz itself are considered; superclasses are not
            // searched, and the result type is clazz.
            val methods = clazz.declaredConstructors.map { ctr ->
                var handle: (value: Any?, parameters: Array<out Any?>) -> Any? = { _, parameters ->
                    ctr.isAccessible = true
                    (if (parameters.isEmpty()) ctr.newInstance() else ctr.newInstance(*parameters))
                }
                Triple(handle, ctr.parameterTypes, clazz)
            }
            return getMethod(methods)
        } else {
            // 当前类找不到时抛出异常，由 findProperty 继续在父类中查找
            return findProperty {
                val methods = it.declaredMethods.filter { m -> m.name == name }.map { m ->
                    var handle: (value: Any?, parameters: Array<out Any?>) -> Any? = { value, parameters ->
                        m.isAccessible = true
                        if (parameters.isEmpty()) m.invoke(value) else m.invoke(value, *parameters)
                    }
                    Triple(handle, m.parameterTypes, m.returnType)
                }
                // A null handle is forced into an exception so findProperty continues in the
                // superclass.
                getMethod(methods).let { p ->
                    if (p.first != null) p else null
                }!!
            } ?: Pair(null, clazz)
        }
    }
    /**
     * Bundles the receiver, a description used in error messages, the resolved invoker and the
     * declared return type.
     */
    class MethodHandle(private val reflect: Reflect, private val describe: String, private val handle: ((value: Any?, parameters: Array<out Any?>) -> Any?)?, private val returnType: Class<*>?) {
        fun call(vararg parameters: Any?): Reflect {
            // Going through map means a call on a failed chain returns that chain unchanged.
            return reflect.map {
                if (handle == null) {
                    return@map reflect.fail("$describe no find")
                }
                try {
                    (handle(reflect.value, parameters)).let {
                        // Void methods keep the chain on the receiver; any other result starts a
                        // new Reflect typed by the declared return type, even when the returned
                        // value is null.
                        if (it == Unit || returnType == Void.TYPE) reflect else Reflect(it, returnType ?: Any::class.java, true, "")
                    }
                } catch (e: Exception) {
                    printThrowable(e)
                    reflect.fail("$describe invoke fail")
                }
            }
        }
    }

    fun methodOf(name: String, vararg parameterTypes: Class<*>): MethodHandle {
        // For example, bar on Foo with a String parameter gives Foo.bar(java.lang.String).
        val desc = "${clazz.simpleName}.${name}${parameterTypes.joinToString(prefix = "(", postfix = ")") { it.name }}"
        try {
            if (success) {
                val (handle, returnType) = findMethod(name, *parameterTypes)
                return MethodHandle(this, desc, handle, returnType)
            }
            return MethodHandle(this, desc, null, clazz)
        } catch (e: Exception) {
            printThrowable(e)
            // A null return type here is replaced with Any when a result is wrapped, but with a
            // null handle call produces a failure first.
            return MethodHandle(this, desc, null, null)
        }
    }

    fun constructorOf(vararg parameterTypes: Class<*>) = methodOf("<init>", *parameterTypes)

    fun call(name: String, vararg parameters: Any): Reflect {
        // Types come from the runtime classes of the arguments, boxed. For example, call("setX",
        // 5) looks up setX(Integer), which strictly matches a declared int parameter. Arguments
        // are non-null Any, so passing null requires methodOf with explicit types.
        val types = parameters.map {
            it.javaClass.kotlin.javaObjectType
        }.toTypedArray()
        return methodOf(name, *types).call(*parameters)
    }

    fun new(vararg parameters: Any): Reflect {
        // Uses the same type derivation as call, applied to constructors.
        val types = parameters.map {
            it.javaClass.kotlin.javaObjectType
        }.toTypedArray()
        return constructorOf(*types).call(*parameters)
    }
}
