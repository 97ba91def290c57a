package com.evbevio.pcscreader.apdu

/**
 * Fields default to empty strings, so any field left unset adds nothing to mRZInfo, and without a
 * number it is empty. mRZInfo joins the number, birth date and expiry with their check digits; a
 * number shorter than 9 characters is padded with '<' as in the MRZ, and the '<' that stands in
 * the check digit's place after a longer TD1 or TD2 number, which ends with its own, is dropped.
 */
data class PassportInfo(
    var passType: String = "",//DG1  证件类型
    var passNumber: String = "",//DG1  证件编号
    var numberCheck: String = "",//DG1  校验码
    var country: String = "",//DG1  国家
    var birthday: String = "",//DG1  出生日期
    var birthdayCheck: String = "",//DG1  出生日期校验码
    var gender: String = "",//DG1  性别
    var dueDate: String = "",//DG1  到期日期
    var dueCheck: String = "",//DG1  到期日期校验码
    var optionData: String = "",//DG1  个人号码
    var checkDigit: String = "",//DG1  校验码
    var compositeCheckDigit: String = "",//DG1  组合校验码

    var fullName: String = "",//DG11  持证者全名
    var otherName: String = "",//DG11  姓名拼音
    var personalNumber: String = "",//DG11  公民身份证号
    var yearMonthDay: String = "",//DG11  日期（年月日）
    var placeBirth: String = "",//DG11  出生地
    var permanentAddress: String = "",//DG11  现住址
    var phoneNumber: String = "",//DG11  电话号码
    var job: String = "",//DG11  职业
    var jobTitle: String = "",//DG11  职业头衔
    var personalResume: String = "",//DG11  个人简历
    var issueAgency: String = "",//DG11  签证机构
    var issueDate: String = "" //DG11  发证日期
) {

    /**
     * MRZ: 证件编号+证件编号校验码+出生日+出生日校验码+有效期+有效期校验码，证件编号不足 9 位时保留填充符 <
     */
    val mRZInfo: String
        get() = if (passNumber.isEmpty()) "" else "${passNumber.padEnd(9, '<')}$numberCheck".removeSuffix("<") +
                "$birthday$birthdayCheck$dueDate$dueCheck"

}
