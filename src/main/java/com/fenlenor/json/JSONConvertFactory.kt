package com.fenlenor.json

object JSONConvertFactory {

    private val convertMap = HashMap<Class<*>, JSONConvert<*>>()

    /**
     * 注册 JSON 解析器
     * @param clazz 要解析的类
     * @param convert 对应的解析器
     * @param <T> 同实例类型一致
     */
    fun <T> addConvert(clazz: Class<T>, convert: JSONConvert<T>) {
        // Registering a class again replaces its converter; lookup matches the exact class only,
        // not supertypes.
        convertMap[clazz] = convert
    }

    /**
     * 根据 Class 对象获取对应的解析器，没有就返回 null
     * @param clazz 要寻找的实例类型
     * @return 对应类型的解析器
     */
    fun getConvert(clazz: Class<*>): JSONConvert<*>? {
        return convertMap[clazz]
    }
}
