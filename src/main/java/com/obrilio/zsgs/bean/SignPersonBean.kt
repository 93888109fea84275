/*
 * Mutable holder for one signing person's details, with cerType defaulting to "10".
 */
package com.obrilio.zsgs.bean

class SignPersonBean(
    var name: String,
    var cerNo: String,
    var cerType: String = "10",
    var phone: String?,
    var mobtel: String?,
    var keyword: String,
    var replaceInfo: SignPersonReplaceBean?
)
