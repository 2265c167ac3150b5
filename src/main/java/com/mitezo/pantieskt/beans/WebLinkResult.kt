package com.mitezo.pantieskt.beans

/**
 * 接收服务器上 最新更新内容等的列表
 */
data class WebLinkResult(
        val datalist:List<WebLinkItem>?
)
