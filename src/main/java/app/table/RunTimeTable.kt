package app.table

/**
 *
 *
 * Android运行记录数据表
 *
 * @property name 名称
 * @property tag 运行记录的标签
 */
data class RunTimeTable (

    /**
     * 名称
     */
    @JvmField val name:String,

    /**
     * 运行记录的标签
     */
    @JvmField val tag:String
)
