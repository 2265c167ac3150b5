package com.mitezo.pantieskt.beans

/**
 * 设置中 拓展链接的实体（版本更新内容等）
 */
data class WebLinkItem(
        val title:String?,
        val webUrl:String?
)
