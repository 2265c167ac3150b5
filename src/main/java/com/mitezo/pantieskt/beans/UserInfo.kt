package com.mitezo.pantieskt.beans

import java.util.Date

/**
 * Weight, height, gender and id are never null; the other profile fields may be missing.
 */
data class UserInfo(
        var telephone:String?,//手机号
        var birthday:String?,//生日
        var bodyWeight:Float,//体重
        var userHeight:Float,//身高
        var gender:Int,//性别
        var id:Long,//userId
        var nickname:String?,//用户昵称
        var icon:String?,//头像连接地址
        var minDate:Date?,//首次登录时间
        var device:DeviceListItem?//关联设备信息
)
