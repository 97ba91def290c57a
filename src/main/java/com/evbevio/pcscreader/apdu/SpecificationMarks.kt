package com.evbevio.pcscreader.apdu

/**
 * 常用标签
 */
object SpecificationMarks {

    /**
     * 中间层使用的标记
     */
    object Middle {
        /**
         * 应用标识
         */
        const val SELECT_DATA = "53"

        /**
         * 有效期至
         */
        const val DUE_DATE = "59"

        /**
         * 证件编号
         */
        const val CERTIFICATE_NUMBER = "5A"

        /**
         * 校验位
         */
        const val CHECK_DIGIT = "5F02"

        /**
         * 证件类型
         */
        const val CERTIFICATE_TYPE = "5F03"

        /**
         * 证件编号校验数字
         */
        const val CHECK_DIGIT_CERTIFICATE_NUMBER = "5F04"

        /**
         * 生日校验数字
         */
        const val CHECK_DIGIT_BIRTHDAY = "5F05"

        /**
         * 有效期至校验数字
         */
        const val CHECK_DIGIT_DUE_DATE = "5F06"

        /**
         * 复合校验数字
         */
        const val CHECK_DIGIT_COMPOSITE = "5F07"

        /**
         * 姓名
         */
        const val NAME = "5B"

        /**
         * 签发机关
         */
        const val ISSUING_AGENCY = "5F28"

        /**
         * 出生日期
         */
        const val BIRTHDAY = "5F2B"

        /**
         * 国籍码
         */
        const val NATIONALITY = "5F2C"

        /**
         * 性别
         */
        const val GENDER = "5F35"

        /**
         * 出生日期子串
         */
        const val BIRTHDAY_SUBSTRING = "5F57"
    }

    /**
     * 整数
     */
    const val WHOLE_NUMBER = "02"

    /**
     * 标志列表
     */
    const val FLAG_LIST = "5C"

    /**
     * LDS 版本
     */
    const val LDS_VERSION = "5F01"

    /**
     * 地址
     */
    const val ADDRESS = "5F42"

    /**
     * 压缩图像
     */
    const val COMPRESSED_IMAGE = "5F09"

    /**
     * 安全特征编码数据
     */
    const val SAFETY_FEATURES_ENCODED_DATA = "5F0A"

    /**
     * 安全特征结构
     */
    const val SAFETY_FEATURES_STRUCTURE = "5F0B"

    /**
     * 安全特征
     */
    const val SAFETY_FEATURES = "5F0C"

    /**
     * 本国文字全名
     */
    const val FULL_NAME_NATIONAL_CHARACTER = "5F0E"

    /**
     * 其它名字
     */
    const val OTHER_NAME = "5F0F"

    /**
     * 个人编号
     */
    const val PERSONAL_NUMBER = "5F10"

    /**
     * 出生地
     *
     */
    const val PLACE_BIRTH = "5F11"

    /**
     * 电话号码
     *
     */
    const val PHONE_NUMBER = "5F12"

    /**
     * 职业
     *
     */
    const val JOB = "5F13"

    /**
     * 职务
     *
     */
    const val JOB_TITLE = "5F14"

    /**
     * 个人履历
     *
     */
    const val PERSONAL_RESUME = "5F15"

    /**
     * 公民资质
     *
     */
    const val CITIZEN_QUALIFICATION = "5F16"

    /**
     * 其它有效旅行证件
     *
     */
    const val OTHER_VALID_TRAVEL_DOCUMENTS = "5F17"

    /**
     * 监控信息
     *
     */
    const val MONITORING_INFORMATION = "5F18"

    /**
     * 签发机关
     */
    const val ISSUING_AGENCY = "5F19"

    /**
     * 关于他人的文件
     *
     */
    const val PAPERS_ON_OTHERS = "5F1A"

    /**
     * 批示
     *
     */
    const val NOTATION = "5F1B"

    /**
     * 出境请求
     *
     */
    const val OUTBOUND_REQUEST = "5F1C"

    /**
     * 证件正面图像
     *
     */
    const val CERTIFICATE_POSITIVE_FIGURE = "5F1D"

    /**
     * 证件背面图像
     *
     */
    const val CERTIFICATE_BACK_FIGURE = "5F1E"

    /**
     * 机读区数据
     *
     */
    const val MACHINE_READABLE_ZONE_DATA = "5F1F"

    /**
     * 签发日期
     *
     */
    const val ISSUE_DATE = "5F26"

    /**
     * 具体年月日格式
     *
     */
    const val YEAR_MONTH_DAY = "5F2B"

    /**
     * 生物特征数据分组
     *
     */
    const val BIOMETRIC_DATA_GROUPING = "5F2E"

    /**
     * Unicode 版本号
     */
    const val UNICODE_VERSION = "5F36"

    /**
     * 压缩图像模板（肖像）
     *
     */
    const val COMPRESSED_IMAGE_TEMPLATE_PORTRAIT = "5F40"

    /**
     * 压缩图像模板（签名）
     *
     */
    const val COMPRESSED_IMAGE_TEMPLATE_SIGNATURE = "5F43"

    /**
     * 记录日期数据
     *
     */
    const val RECORD_DATE_DATA = "5F50"

    /**
     * 通知人员姓名
     *
     */
    const val NOTIFIED_PERSONNEL_NAME = "5F51"

    /**
     * 通知人员电话
     *
     */
    const val NOTIFIED_PERSONNEL_PHONE = "5F52"

    /**
     * 通知人员地址
     *
     */
    const val NOTIFIED_PERSONNEL_ADDRESS = "5F53"

    /**
     * 个人化日期时间
     *
     */
    const val PERSONAL_ID_DATE_TIME = "5F55"

    /**
     * 个人化系统序列号信息
     *
     */
    const val SERIAL_NUMBER_PERSONALIZED_SYSTEM = "5F56"

    /**
     * 通用数据元素
     */
    const val COMMON_DATA_ELEMENTS = "60"

    /**
     * 机读区数据模板
     *
     */
    const val MACHINE_READABLE_ZONE_DATA_TEMPLATES = "61"

    /**
     * 指纹数据模板
     *
     */
    const val FINGER_DATA_TEMPLATES = "63"

    /**
     * 人脸数据模板
     *
     */
    const val FACE_DATA_TEMPLATES = "65"

    /**
     * 签名数据模板
     *
     */
    const val SIGNATURE_DATA_TEMPLATES = "67"

    /**
     * 机器辅助安全模板加密数据
     *
     */
    const val MACHINE_AUXILIARY_SECURITY_TEMPLATE_ENCODE_DATA = "68"

    /**
     * 机器辅助安全模板结构定义
     *
     */
    const val MACHINE_AUXILIARY_SECURITY_TEMPLATE_STRUCTURE = "69"

    /**
     * 机器辅助安全模板物理数据
     *
     */
    const val MACHINE_AUXILIARY_SECURITY_TEMPLATE_MATERIAL = "6A"

    /**
     * 附加个人信息
     *
     */
    const val ADDITIONAL_PERSONAL_INFORMATION = "6B"

    /**
     * 附加证件信息
     *
     */
    const val ADDITIONAL_DOCUMENTS_INFORMATION = "6C"

    /**
     * 有选择的细节
     *
     */
    const val SELECTIVE_DETAILS = "6D"

    /**
     * 需要被通知人员数据组
     *
     */
    const val BE_INFORMED_PEOPLE = "70"

    /**
     * 面部生物特征数据模板
     *
     */
    const val FACIAL_BIOMETRIC_DATA_TEMPLATES = "75"

    /**
     * 眼睛数据模板
     *
     */
    const val EYES_BIOMETRIC_DATA_TEMPLATES = "76"

    /**
     * 文件标识安全对象
     */
    const val BASIC_FILE_ID_SECURITY_OBJECT = "77"

    /**
     * 生物特征数据分组（加密）
     */
    const val BIOMETRIC_DATA_GROUPING_ENCRYPTION = "7F2E"

    /**
     * 生物信息模板
     */
    const val BIOMETRIC_INFORMATION_TEMPLATE = "7F60"

    /**
     * 生物信息组模板
     */
    const val BIOMETRIC_INFORMATION_GROUP_TEMPLATE = "7F61"

    /**
     * 加密哈希值
     */
    const val CRYPTOGRAPHIC_HASH_VALUE = "90"

    /**
     * 用来构建数据对象
     */
    const val SPECIFIC_SITUATION_BUILD_DATA_OBJECT = "A0"
}
